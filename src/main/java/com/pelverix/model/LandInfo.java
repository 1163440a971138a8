/*
 * Mutable serializable target that HotTag, PushPayload and SplashConfig each hold as the place a
 * tap should lead, with a plain getter and setter for every field.
 */
package com.pelverix.model;

import java.io.Serializable;
import java.util.Map;

import app.data.model.ErrorRecord;

/**
 * 落地页信息：落地类型及其参数，打开时带上的来源
 */
public class LandInfo implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Selects how param1 is read; this class defines no values for it.
	 */
	private int landType;

	/** 落地目标：书的id或网页地址 */
	private String param1;

	/** 从哪里打开：1推送 2开屏 */
	private int from;

	/** 来源记录 */
	private ErrorRecord sf;

	/** 打开落地页时放进Intent的数据 */
	private Map<String, String> tempIntentData;

	public int getLandType() {
		return landType;
	}

	public void setLandType(int landType) {
		this.landType = landType;
	}

	public String getParam1() {
		return param1;
	}

	public void setParam1(String param1) {
		this.param1 = param1;
	}

	public int getFrom() {
		return from;
	}

	public void setFrom(int from) {
		this.from = from;
	}

	public ErrorRecord getSf() {
		return sf;
	}

	public void setSf(ErrorRecord sf) {
		this.sf = sf;
	}

	/**
	 * Returns the stored map itself, so changes the caller makes alter this object's data.
	 */
	public Map<String, String> getTempIntentData() {
		return tempIntentData;
	}

	public void setTempIntentData(Map<String, String> tempIntentData) {
		this.tempIntentData = tempIntentData;
	}
}
