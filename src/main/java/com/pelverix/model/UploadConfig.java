package com.pelverix.model;

import java.io.Serializable;

/**
 * 服务器下发的配置（编号项），未下发时用默认值
 */
public class UploadConfig implements Serializable {

	private static final long serialVersionUID = 1L;

	/** 每批上报的记录数 */
	private int a16 = 20;

	/** 上报表最多保留的记录数 */
	private int a17 = 5000;

	/** 1：保存上报记录 */
	private int a18 = 1;

	/** 切到后台多少秒后，回到前台时再显示开屏 */
	private int a26 = 300;

	/** 开屏显示的秒数 */
	private int a27a = 5;

	public int getA16() {
		return a16;
	}

	public int getA17() {
		return a17;
	}

	public int getA18() {
		return a18;
	}

	public int getA26() {
		return a26;
	}

	public int getA27a() {
		return a27a;
	}
}
