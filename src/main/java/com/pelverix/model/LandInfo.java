package com.pelverix.model;

import java.io.Serializable;

/**
 * 落地页信息
 */
public class LandInfo implements Serializable {

	private static final long serialVersionUID = 1L;
}
