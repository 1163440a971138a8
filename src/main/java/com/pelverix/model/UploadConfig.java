/*
 * Server-sent settings whose field initializers serve as defaults. There is no explicit
 * constructor, so a deserializer that runs the default constructor keeps these values for any key
 * the payload omits. Every field is read through a getter only.
 */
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

	/** 关闭SDK广告 */
	private boolean advDisabled;

	/** 1：书架打开书时播放开书动画（否则先进书籍详情） */
	private int a4 = 1;

	/** 书的内容缓存时长（毫秒）：判断在线书有无更新时，加入书架的时间减去它 */
	private long bookCacheTime = 0L;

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

	public boolean isAdvDisabled() {
		return advDisabled;
	}

	public int getA4() {
		return a4;
	}

	/**
	 * 0 by default, so nothing is subtracted from the shelf time unless the server sends a value.
	 */
	public long getBookCacheTime() {
		return bookCacheTime;
	}

	/** 阅读页插入整页广告的间隔：每隔多少页一次 */
	private int a23 = 5;

	/** 阅读页插入视频广告的间隔（以整页广告的次数计） */
	private int a24 = 3;

	/** 阅读页底部广告关闭后多少秒再出 */
	private int a25 = 15;

	/** 阅读页底部广告的刷新间隔（秒） */
	private int a29 = 30;

	/** 1：单章购买打开新的购买页 */
	private int purchasePage = 0;

	public int getA23() {
		return a23;
	}

	public int getA24() {
		return a24;
	}

	public int getA25() {
		return a25;
	}

	public int getA29() {
		return a29;
	}

	/**
	 * 0 by default, so the new purchase page stays off unless the server sends 1.
	 */
	public int getPurchasePage() {
		return purchasePage;
	}
}
