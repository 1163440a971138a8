package reader.page;

/**
 * 非文字的块（如图片），content 为图片的路径
 */
public class ParagraphItem extends PageItem {

	public ParagraphItem(String content) {
		this.content = content;
	}

	@Override
	public int getContentType() {
		return 2;
	}
}
