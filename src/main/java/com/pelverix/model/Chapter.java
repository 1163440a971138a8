package com.pelverix.model;

import java.io.Serializable;

/**
 * 章节
 */
public class Chapter implements Serializable {

	private static final long serialVersionUID = 1L;
}
