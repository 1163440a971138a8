/*
 * Empty serializable type declaring only its serialization version.
 */
package com.pelverix.model;

import java.io.Serializable;

/**
 * 标签结果
 */
public class TagResult implements Serializable {

	private static final long serialVersionUID = 1L;
}
