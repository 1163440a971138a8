/*
 * Serializable bean counts for a user, current and total, with a master flag, all read-only.
 */
package com.pelverix.model;

import java.io.Serializable;

public class UserBeanInfo implements Serializable {

	private static final long serialVersionUID = 1L;

	private int bean;

	private boolean isMaster;

	private int totalBean;

	public int getBean() {
		return bean;
	}

	public int getTotalBean() {
		return totalBean;
	}

	public boolean isMaster() {
		return isMaster;
	}
}
