package com.pelverix.core;

/**
 * 阅读视图的用户操作与翻页结果
 */
public interface ReaderListener {

	/**
	 * 翻到了新的一页
	 */
	void onPageReady();

	/**
	 * 页面加载结束：-1 稍后隐藏加载层，2 立即隐藏
	 */
	void onLoadFinished(long pageIndex);

	/**
	 * 请求翻页（true 为下一页）
	 */
	void onPageTurnRequest(boolean isNext);

	/**
	 * 点击屏幕中间：显示或隐藏菜单
	 */
	void onMenuToggled();

	/**
	 * 当前页重新绘制了（位置不变）
	 */
	void onPageRefresh();
}
