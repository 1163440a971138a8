/*
 * Empty serializable type; only the serialization version is declared.
 */
package com.pelverix.model;

import java.io.Serializable;

/**
 * 礼物
 */
public class GiftItem implements Serializable {

	private static final long serialVersionUID = 1L;
}
