package com.pelverix.model;

import java.io.Serializable;

/**
 * 运营广告位
 */
public class BannerItem2 implements Serializable {

	private static final long serialVersionUID = 1L;
}
