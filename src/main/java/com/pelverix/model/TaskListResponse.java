/*
 * Response holding a list of IntegralTask items, read through its getter.
 */
package com.pelverix.model;

import java.util.List;

public class TaskListResponse {

	private List<IntegralTask> items;

	public List<IntegralTask> getItems() {
		return items;
	}
}
