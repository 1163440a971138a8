/*
 * Prepares and launches text or image shares for reading screens. In one path, shareBook and
 * showShareDialog send the book's title, author and description through the system chooser. In the
 * other, content is stored with setShareContent, setShareContentWithPanel, setBook or setShareData
 * plus prepare. show then lists the chosen platforms in a dialog, and shareTo sends an ACTION_SEND
 * intent to the picked platform's app and reports to the ShareCallback. All state lives in one
 * instance tied to an activity; reset clears the content, and after destroy the show and share
 * methods return early.
 */
package com.pelverix.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;

import com.pelverix.common.ShareCallback;
import com.pelverix.model.Book;
import com.umeng.socialize.UMShareAPI;
import com.umeng.socialize.bean.SHARE_MEDIA;

import java.util.ArrayList;
import java.util.List;

import common.ToastUtil;

/**
 * 阅读相关的分享配置
 */
public class ReadingHelper {

    public static String getWeixinAppId() {
        return "YOUR_WEIXIN_APP_ID";
    }

    public static String getWeixinAppSecret() {
        return "YOUR_WEIXIN_APP_SECRET";
    }

    private Activity activity;

    /**
     * 分享来自哪里（如书架为5）
     */
    private int type;

    private Book shareBook;

    public ReadingHelper(Activity activity) {
        this.activity = activity;
    }

    public void setType(int type) {
        this.type = type;
    }

    /**
     * 要分享的书
     */
    public void shareBook(Book book) {
        this.shareBook = book;
    }

    /**
     * 用系统的分享选择分享 shareBook 给出的书（书名、作者、简介）
     */
    public void showShareDialog() {
        if (activity == null || shareBook == null) {
            return;
        }
        // For example title T, author A and description D give "《T》 A\nD". Author and description
        // are added only when non-null.
        StringBuilder text = new StringBuilder("《").append(shareBook.getBookTitle()).append("》");
        if (shareBook.getBookAuthor() != null) {
            text.append(" ").append(shareBook.getBookAuthor());
        }
        if (shareBook.getBookDesc() != null) {
            text.append("\n").append(shareBook.getBookDesc());
        }
        Intent send = new Intent(Intent.ACTION_SEND);
        send.setType("text/plain");
        send.putExtra(Intent.EXTRA_SUBJECT, shareBook.getBookTitle());
        send.putExtra(Intent.EXTRA_TEXT, text.toString());
        // The source type travels in the intent as the extra "share_type".
        send.putExtra("share_type", type);
        // The chooser offers any app that handles text/plain and uses the book title as its
        // heading.
        activity.startActivity(Intent.createChooser(send, shareBook.getBookTitle()));
    }

    public void destroy() {
        // After this, showShareDialog, show and shareTo return early.
        activity = null;
        shareBook = null;
    }

    private String shareTitle;

    private String shareContent;

    private String shareUrl;

    private String shareImage;

    private String panelTitle;

    private List<SHARE_MEDIA> panelPlatforms;

    private ShareCallback shareCallback;

    private AlertDialog sharePanel;

    /**
     * 分享的内容（网页给出）；分享面板列出所有平台
     *
     * @param custom 分享面板的标题
     */
    public void setShareContent(String title, String content, String targetUrl, String imgUrl, String custom,
                                ShareCallback callback) {
        // Arguments are reordered here: content becomes the description, targetUrl becomes the
        // url, and null platforms means all platforms.
        setShareContentWithPanel(title, targetUrl, content, imgUrl, null, custom, callback);
    }

    /**
     * @param platforms 面板列出的平台（SHARE_MEDIA 的名称），为空时列出所有平台
     */
    public void setShareContentWithPanel(String title, String url, String description, String icon,
                                         List<String> platforms, String panelTitle, ShareCallback callback) {
        this.shareTitle = title;
        this.shareContent = description;
        this.shareUrl = url;
        this.shareImage = icon;
        this.panelTitle = panelTitle;
        this.shareCallback = callback;
        // Rebuilt on every call, so platforms chosen earlier do not carry over.
        this.panelPlatforms = new ArrayList<SHARE_MEDIA>();
        if (platforms != null) {
            for (String name : platforms) {
                for (SHARE_MEDIA m : SHARE_MEDIA.values()) {
                    // Names match case-insensitively after trimming, and a null name counts as
                    // empty. Each platform is added once, so a name given twice in different case
                    // yields one entry.
                    if (m.name().equalsIgnoreCase(name == null ? "" : name.trim()) && !panelPlatforms.contains(m)) {
                        panelPlatforms.add(m);
                    }
                }
            }
        }
        // Also covers a list in which no name matched, so the panel is never empty.
        if (panelPlatforms.isEmpty()) {
            for (SHARE_MEDIA m : SHARE_MEDIA.values()) {
                panelPlatforms.add(m);
            }
        }
    }

    /**
     * 显示分享面板：选了平台后经平台的应用分享；面板取消时算作没有分享
     */
    public void show() {
        // panelPlatforms is null until content is set, and again after reset.
        if (activity == null || panelPlatforms == null) {
            return;
        }
        String[] labels = new String[panelPlatforms.size()];
        for (int i = 0; i < labels.length; i++) {
            labels[i] = platformLabel(panelPlatforms.get(i));
        }
        // A blank panel title falls back to "分享到".
        sharePanel = new AlertDialog.Builder(activity)
                .setTitle(isBlank(panelTitle) ? "分享到" : panelTitle)
                .setItems(labels, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // which indexes panelPlatforms in the same order as labels.
                        shareTo(panelPlatforms.get(which));
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Only cancelling, by back or an outside tap, reports failure here;
                        // picking an item dismisses the dialog without cancelling it.
                        if (shareCallback != null) {
                            shareCallback.onFailed(ReadingHelper.this);
                        }
                    }
                })
                .create();
        sharePanel.show();
    }

    public void dismiss() {
        if (sharePanel != null && sharePanel.isShowing()) {
            sharePanel.dismiss();
        }
        // Cleared even when the panel was not showing, so setShareCallback then sees no panel.
        sharePanel = null;
    }

    /**
     * 经平台的应用分享：没有安装时提示并算作失败
     */
    private void shareTo(SHARE_MEDIA platform) {
        if (activity == null) {
            return;
        }
        // The installed check comes first: a toast names the platform, the callback gets onFailed,
        // and nothing is sent.
        if (!UMShareAPI.get(activity).isInstall(activity, platform)) {
            ToastUtil.show(activity, "未安装" + platformLabel(platform) + "客户端");
            if (shareCallback != null) {
                shareCallback.onFailed(this);
            }
            return;
        }
        StringBuilder text = new StringBuilder();
        // Builds up to three lines from the title, the content, and the url, or the image address
        // when the url is blank. Blank parts are skipped and the rest are trimmed; for example
        // title "T", blank content and url "u" give "T\nu".
        for (String part : new String[]{shareTitle, shareContent, isBlank(shareUrl) ? shareImage : shareUrl}) {
            if (!isBlank(part)) {
                if (text.length() > 0) {
                    text.append("\n");
                }
                text.append(part.trim());
            }
        }
        Intent send = new Intent(Intent.ACTION_SEND);
        send.setType("text/plain");
        // Restricting the intent to the platform's package sends it straight to that app with no
        // chooser.
        send.setPackage(platform.getAppPackage());
        send.putExtra(Intent.EXTRA_SUBJECT, shareTitle);
        send.putExtra(Intent.EXTRA_TEXT, text.toString());
        if (shareBitmap != null) {
            // The bitmap is written to the media store to get a content URI. If that returns null,
            // the share goes ahead as text only.
            String image = android.provider.MediaStore.Images.Media.insertImage(activity.getContentResolver(),
                    shareBitmap, shareTitle, shareContent);
            if (image != null) {
                send.setType("image/*");
                send.putExtra(Intent.EXTRA_STREAM, android.net.Uri.parse(image));
            }
        }
        // If launching fails, for example because no activity matches, onFailed is reported and
        // onSuccess is skipped.
        try {
            activity.startActivity(send);
        } catch (Exception e) {
            if (shareCallback != null) {
                shareCallback.onFailed(this);
            }
            return;
        }
        // Success here means only that the target app was launched.
        if (shareCallback != null) {
            shareCallback.onSuccess(platform, this);
        }
    }

    private static String platformLabel(SHARE_MEDIA platform) {
        switch (platform) {
            case WEIXIN:
                return "微信";
            case WEIXIN_CIRCLE:
                return "朋友圈";
            default:
                // Platforms other than the two mapped here show their enum name.
                return platform.name();
        }
    }

    private static boolean isBlank(String s) {
        return s == null || s.trim().length() == 0;
    }

    // ---- 阅读界面的分享 ----

    private android.graphics.Bitmap shareBitmap;

    private String shareBookId;

    /**
     * @param type 分享来自哪里（阅读界面为5）
     */
    public void init(int type) {
        setType(type);
    }

    /**
     * 清掉上一次要分享的内容
     */
    public void reset() {
        // The panel is dismissed before the content fields are cleared. activity and type stay
        // set, so the helper can be reused.
        dismiss();
        shareBook = null;
        shareTitle = null;
        shareContent = null;
        shareUrl = null;
        shareImage = null;
        panelTitle = null;
        panelPlatforms = null;
        shareCallback = null;
        shareBitmap = null;
        shareBookId = null;
    }

    /**
     * 分享一本书：书名、简介、封面和书的网页
     */
    public void setBook(Book book) {
        shareBook(book);
        // shareBook is always replaced, even with null, but panel content is built only for a
        // non-null book, with the panel title and callback left null.
        if (book != null) {
            shareBookId = book.getBookID();
            setShareContentWithPanel(book.getBookTitle(), getShareUrl(book.getBookID()), book.getBookDesc(),
                    book.getGenericBookCoverURL(), null, null, null);
        }
    }

    /**
     * 分享一张图（如摘抄的卡片）
     */
    public void setShareData(String title, String content, android.graphics.Bitmap bitmap) {
        this.shareTitle = title;
        this.shareContent = content;
        // Only title, content and bitmap change here; prepare must run afterwards to rebuild the
        // panel list.
        this.shareBitmap = bitmap;
    }

    public void setBookId(String bookId) {
        this.shareBookId = bookId;
    }

    /**
     * 按已给的内容准备分享面板
     */
    public void prepare() {
        // Rebuilds the panel from the current fields; a null shareBookId makes the url the
        // download page.
        setShareContentWithPanel(shareTitle, getShareUrl(shareBookId), shareContent, shareImage, null, panelTitle, shareCallback);
    }

    /**
     * 分享面板已显示时记下这次分享
     */
    public void setShareCallback(Runnable callback) {
        // Runs the callback at once, and only while the panel is showing; otherwise it does
        // nothing.
        if (callback != null && sharePanel != null && sharePanel.isShowing()) {
            callback.run();
        }
    }

    /**
     * @return 书的网页地址，没有书时为应用的下载页
     */
    private static String getShareUrl(String bookId) {
        // A null id gives the download page, and otherwise "/book/<id>" is resolved through
        // AdParams.resolveUrl.
        return bookId == null ? getDefaultQrContent() : ad.AdParams.resolveUrl("/book/" + bookId);
    }

    /**
     * @return 没有书页可分享时（导入的书）的分享链接：应用的下载页
     */
    public static String getShareUrl() {
        return getDefaultQrContent();
    }

    /**
     * @return 二维码的默认内容：应用的下载页
     */
    public static String getDefaultQrContent() {
        return ad.AdParams.resolveUrl("/app/download");
    }
}
