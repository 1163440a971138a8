/*
 * Empty serializable type that declares only its serialization version.
 */
package com.pelverix.model;

import java.io.Serializable;

/**
 * 书架项
 */
public class ShelfItem implements Serializable {

	private static final long serialVersionUID = 1L;
}
