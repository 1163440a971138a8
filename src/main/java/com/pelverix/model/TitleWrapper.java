/*
 * Serializable wrapper around a list of PrimaryTitle entries, returned as held without copying.
 */
package com.pelverix.model;

import java.io.Serializable;
import java.util.List;

public class TitleWrapper implements Serializable{

	private static final long serialVersionUID = 1L;

	private List<PrimaryTitle> primaryTitle;

	public List<PrimaryTitle> getPrimaryTitle() {
		return primaryTitle;
	}
}
