/*
 * Empty serializable type carrying only its serialization version.
 */
package com.pelverix.model;

import java.io.Serializable;

/**
 * 一级标题
 */
public class PrimaryTitle implements Serializable {

	private static final long serialVersionUID = 1L;
}
