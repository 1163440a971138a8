/*
 * Carries a topic and an arbitrary data object from poster to subscriber; EventBus creates one,
 * chains setData onto it, and reads both back when dispatching.
 */
package app.event;

import android.os.Bundle;

/**
 * 消息 信封，包含消息授课目的地
 * 
 *
 */
public class EventEnvelope implements Cloneable{
	
	/**
	 * 标识位, 目前没用到
	 */
	private int flags = 0x0000;
	
	/**
	 * 原始数据源
	 */
	private EventTopic origin = null;
	
	/**
	 * 消息数据来源主题
	 */
	private EventTopic topic = null;
	
	/**
	 * 消息数据
	 */
	private Object data = null;
	
	/**
	 * 可扩展数据
	 */
	private Bundle extras = null;
	
	/**
	 * 任务执行方法
	 */
	private Priority priority = Priority.IO;
	
	
	/**
	 * 构造方法, 消息主题
	 */
	public EventEnvelope(EventTopic topic){
		this.topic = topic;
	}

	/**
	 * 消息数据来源主题
	 * 
	 * @return
	 */
	public EventTopic getTopic() {
		return topic;
	}

	/**
	 * 消息数据
	 * 
	 * @return
	 */
	public Object getData() {
		return data;
	}

	/**
	 * 设置消息数据
	 * 
	 * @param data
	 */
	public EventEnvelope setData(Object data) {
		// Returns this, so the constructor and the setter can be chained.
		this.data = data;
		return this;
	}
	
	/**
	 * 克隆一个信封
	 */
	@Override
	public Object clone() {
		try{
			// Object.clone makes a shallow copy: the new envelope shares its topic, data and
			// extras with the original.
			EventEnvelope result = (EventEnvelope) super.clone();
			return result;
		}catch (CloneNotSupportedException e) {
			e.printStackTrace();
		}
		return null;
	}
	
	
	
}
