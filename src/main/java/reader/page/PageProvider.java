package reader.page;

import com.pelverix.core.PageInfo;
import com.pelverix.core.ReadRecord;

/**
 * 按阅读位置给出当前页、上一页、下一页
 */
public interface PageProvider {

	void setReadCursor(ReadRecord readCursor);

	/**
	 * @return 下一页，书已读完时为 null
	 */
	PageInfo getNextPageInfo() throws Exception;

	/**
	 * @return 上一页，已在书首时为 null
	 */
	PageInfo getPrePageInfo() throws Exception;

	PageInfo getCurPageInfo() throws Exception;
}
