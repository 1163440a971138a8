package reader.page;

import java.util.Map;

/**
 * 一行（或一段）文字
 */
public class TextItem extends PageItem {

	/**
	 * 标题区的行：1 页眉（章节名小字），2 章节标题大字；0 为正文
	 */
	private int lineType = 0;

	/**
	 * 特殊行所属的书和章节（book_id、book_title、chapter_id……）
	 */
	private Map<String, String> ctMap;

	public TextItem(String content) {
		this.content = content;
	}

	public int getLineType() {
		return lineType;
	}

	public void setLineType(int lineType) {
		this.lineType = lineType;
	}

	public void setCtMap(Map<String, String> ctMap) {
		this.ctMap = ctMap;
	}
}
