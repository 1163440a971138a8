/*
 * Serializable type with no fields beyond its version id.
 */
package app.data.model;

import java.io.Serializable;

public class EmptyResult implements Serializable{

	private static final long serialVersionUID = 1L;

}
