package reader.page;

/**
 * 页面上的一项：正文的一行（或一段），图片块，广告。
 * 位置以章节序号、段（showable）序号和段内字符区间表示
 */
public class PageItem {

	protected String content;

	/**
	 * 特殊内容：1 章节尾，2 操作行（如“重新获取”），3 章节标题；0 为普通正文
	 */
	private int ct = 0;

	private int chapterIndex;

	private int showableIndex;

	private int startIndexOfShowable;

	private int endIndexOfShowable;

	private float rawStartY;

	private float rowEndY;

	/**
	 * 两端对齐时每个字之间加的宽度
	 */
	private float avgWordPadding;

	public PageItem() {
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	/**
	 * @return 1 文字，2 图片或其它块，3 广告消息，4 广告占位
	 */
	public int getContentType() {
		return 1;
	}

	public int getCt() {
		return ct;
	}

	public void setCt(int ct) {
		this.ct = ct;
	}

	public int getChapterIndex() {
		return chapterIndex;
	}

	public void setChapterIndex(int chapterIndex) {
		this.chapterIndex = chapterIndex;
	}

	public int getShowableIndex() {
		return showableIndex;
	}

	public void setShowableIndex(int showableIndex) {
		this.showableIndex = showableIndex;
	}

	public int getStartIndexOfShowable() {
		return startIndexOfShowable;
	}

	public void setStartIndexOfShowable(int startIndexOfShowable) {
		this.startIndexOfShowable = startIndexOfShowable;
	}

	public int getEndIndexOfShowable() {
		return endIndexOfShowable;
	}

	public void setEndIndexOfShowable(int endIndexOfShowable) {
		this.endIndexOfShowable = endIndexOfShowable;
	}

	public float getRawStartY() {
		return rawStartY;
	}

	public void setRawStartY(float rawStartY) {
		this.rawStartY = rawStartY;
	}

	public float getRowEndY() {
		return rowEndY;
	}

	public void setRowEndY(float rowEndY) {
		this.rowEndY = rowEndY;
	}

	public float getAvgWordPadding() {
		return avgWordPadding;
	}

	public void setAvgWordPadding(float avgWordPadding) {
		this.avgWordPadding = avgWordPadding;
	}
}
