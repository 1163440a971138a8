/*
 * Serializable book-city channel that holds only its name, fixed at construction.
 */
package com.pelverix.model;

import java.io.Serializable;

/**
 * 书城的频道
 */
public class CityChannel implements Serializable {

	private static final long serialVersionUID = 1L;

	private String name;

	public CityChannel(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}
}
