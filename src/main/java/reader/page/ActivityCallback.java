package reader.page;

import com.pelverix.model.Book;
import com.pelverix.model.Chapter;

/**
 * 阅读界面向阅读视图提供的书和章节信息
 */
public interface ActivityCallback {

	/**
	 * @return 当前所在章节的序号
	 */
	int getCurrentPageIndex();

	Chapter getChapter(int chapterIndex);

	Book getBook();

	int getChapterCount();
}
