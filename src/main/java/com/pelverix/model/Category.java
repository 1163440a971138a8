package com.pelverix.model;

import java.io.Serializable;

/**
 * 分类
 */
public class Category implements Serializable {

	/**
	 * Serializable type that declares no state besides serialVersionUID.
	 */
	private static final long serialVersionUID = 1L;
}
