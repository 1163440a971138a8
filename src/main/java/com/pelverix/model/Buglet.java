package com.pelverix.model;

import java.io.Serializable;

/**
 * 小喇叭
 */
public class Buglet implements Serializable {

	/**
	 * Serializable type that declares no fields besides serialVersionUID.
	 */
	private static final long serialVersionUID = 1L;
}
