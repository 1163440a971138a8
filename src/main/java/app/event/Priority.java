/*
 * Three modes for running a task; new envelopes default to IO.
 */
package app.event;

/**
 * 任务执行方法
 * 
 *
 */
public enum Priority {
	
	IO,
	
	UI,
	
	/**
	 * 新开一个线程
	 */
	NEW,
	
}
