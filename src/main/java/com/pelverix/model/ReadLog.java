/*
 * Record of seconds read for a book and when, set once by the constructor; it has no getters, and
 * ReadLogSender turns it into JSON through Gson.
 */
package com.pelverix.model;

import java.io.Serializable;

/**
 * 阅读日志：某本书读了多少秒
 */
public class ReadLog implements Serializable {

	private static final long serialVersionUID = 1L;

	private String bookId;

	private int seconds;

	/**
	 * 记录时间，"yyyy-MM-dd HH:mm:ss"
	 */
	private String time;

	public ReadLog(String bookId, int seconds, String time) {
		this.bookId = bookId;
		this.seconds = seconds;
		this.time = time;
	}
}
