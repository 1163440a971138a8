package reader.page;

import android.content.Context;

import com.core.sdk.core.Logger;
import com.pelverix.core.ChapterInfo;
import com.pelverix.core.ReadRecord;
import com.pelverix.core.ReadStyle;
import com.pelverix.model.Book;
import com.pelverix.model.Chapter;
import com.pelverix.model.FeatureFlags;
import com.pelverix.model.User;
import com.pelverix.model.VipInfo;
import com.pelverix.util.AccountUtils;
import com.pelverix.util.AnalyticsUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import common.FileUtil;
import exceptions.ChapterNeedBuyException;
import exceptions.PaginationException;
import exceptions.ServiceException;
import services.PayService;

/**
 * 在线书的排版：章节正文先读本地下载的，没有时向服务器取（取到后存到本地）。
 * 没买的付费章节抛出 ChapterNeedBuyException（预取的别的章包在 PaginationException 里）；网络不通时这一章排成“重新获取”页
 */
public class OnlinePageBuilder extends PageBuilder {

    /**
     * 章节尾的打赏、讨论行（评论数取到后改写）
     */
    static final String CHAPTER_TAIL = "打赏#讨论";

    /**
     * 网络不通时这一章显示的操作行
     */
    static final String RETRY = "重新获取";

    public OnlinePageBuilder(Context context, ReadStyle readerConfig, ReadRecord readCursor, Book bookSource, List<Chapter> onlineChapters) {
        super(context, readerConfig, readCursor, bookSource);
        List<ChapterInfo> list = new ArrayList<ChapterInfo>();
        for (int i = 0; i < onlineChapters.size(); i++) {
            Chapter c = onlineChapters.get(i);
            list.add(new ChapterInfo(i, c.getTitle(), c.getId(), c));
        }
        this.chapters = list;
    }

    @Override
    protected String getChapterContent(int chapterIndex) throws Exception {
        ChapterInfo info = chapters.get(chapterIndex);
        Chapter chapter = info.getOnlineChapter();
        String bookId = bookSource.getBookID();
        String path = AnalyticsUtil.getChapterFilePath(bookId, chapter.getId());
        File file = new File(path);
        if (file.isFile() && file.length() > 0) {
            return new String(java.nio.file.Files.readAllBytes(file.toPath()), "UTF-8");
        }
        try {
            String content = new PayService().loadChapterContent(bookId, chapter.getId());
            try {
                FileUtil.saveFileForText(path, content);
            } catch (IOException e) {
                Logger.e(tag, "save chapter " + chapter.getId(), e);
            }
            return content;
        } catch (ServiceException e) {
            String serverMsg = e.getExtras().get("server_msg");
            if (serverMsg != null && serverMsg.contains("not bought")) {
                if (chapterIndex != getReadCursor().getChapterIndex()) {
                    // 预取的下一章没买：同别的章排版出错，不报给阅读界面；翻进这一章时再开购买页
                    throw new PaginationException(chapterIndex, "chapter " + chapter.getId() + " not bought", new ChapterNeedBuyException(chapter));
                }
                throw new ChapterNeedBuyException(chapter);
            }
            throw new PaginationException(chapterIndex, "chapter " + chapter.getId() + ": " + serverMsg, e);
        } catch (exceptions.RequestException e) {
            // 网络不通：排成“重新获取”页
            Logger.e(tag, "chapter " + chapter.getId() + " not loaded: " + e);
            return null;
        }
    }

    /**
     * 在线书的广告：-1024 为这本书各章都放广告（页间广告、章节尾卡片、底部横幅），0 为不放。
     * 广告总开关关着、VIP（全站无广告）和付费用户（金币多于1，同开屏）不放
     */
    @Override
    public int getPageOffset(Book book, ChapterInfo chapter) {
        if (!FeatureFlags.adv_is_opened()) {
            return 0;
        }
        VipInfo vipInfo = AccountUtils.getVipInfo();
        if (vipInfo != null && vipInfo.getVipFreeTime() > 0) {
            return 0;
        }
        User user = AccountUtils.getUser();
        if (user != null && user.getAndroidGoldNum() > 1) {
            return 0;
        }
        return -1024;
    }

    @Override
    protected ArrayList<PageItem> parseShowables(String content, int chapterIndex) throws Exception {
        ArrayList<PageItem> items = new ArrayList<PageItem>();
        appendIndentedParagraph(items, getChapterTitle(chapterIndex), 3);
        if (content == null) {
            appendIndentedParagraph(items, RETRY, 2);
            return items;
        }
        for (String line : content.split("\n")) {
            appendParagraph(items, line);
        }
        appendIndentedParagraph(items, CHAPTER_TAIL, 1);
        return items;
    }
}
