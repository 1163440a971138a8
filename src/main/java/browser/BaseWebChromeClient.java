/*
 * Forwards page progress and title to the WebView's context when that context implements
 * WebPageHost. A request to choose a file is refused for guests, who get the tip and the guest
 * screen; a logged-in user's request goes to the host, and otherwise to the default handling.
 */
package browser;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.pelverix.model.User;
import com.pelverix.util.AccountUtils;

import common.ToastUtil;

/**
 * 网页的 WebChromeClient：加载进度与网页标题交给承载的界面（{@link WebPageHost}）；
 * 网页选择文件（上传）要求已登录，游客（没有用户或临时用户）看到 tipInGuest 并被带到 clsInGuest（登录界面）
 */
public class BaseWebChromeClient extends WebChromeClient {

    private final String tipInGuest;

    private final Class<?> clsInGuest;

    public BaseWebChromeClient(String tipInGuest, Class<?> clsInGuest) {
        this.tipInGuest = tipInGuest;
        this.clsInGuest = clsInGuest;
    }

    @Override
    public void onProgressChanged(WebView view, int newProgress) {
        super.onProgressChanged(view, newProgress);
        // If the context is not a WebPageHost, the update is simply dropped.
        if (view.getContext() instanceof WebPageHost) {
            ((WebPageHost) view.getContext()).onPageProgress(newProgress);
        }
    }

    @Override
    public void onReceivedTitle(WebView view, String title) {
        super.onReceivedTitle(view, title);
        if (view.getContext() instanceof WebPageHost) {
            ((WebPageHost) view.getContext()).onPageTitle(title);
        }
    }

    @Override
    public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> filePathCallback,
                                     FileChooserParams fileChooserParams) {
        Context context = view.getContext();
        if (isGuest()) {
            // Answering with null ends the page's pending file request as cancelled. Returning
            // true below tells the WebView the request has been handled.
            filePathCallback.onReceiveValue(null);
            if (tipInGuest != null) {
                ToastUtil.show(context, tipInGuest);
            }
            if (clsInGuest != null) {
                Intent intent = new Intent(context, clsInGuest);
                context.startActivity(intent);
            }
            return true;
        }
        // The host now owns the callback and must answer it, with null on cancel, as
        // WebPageHost.pickFiles requires.
        if (context instanceof WebPageHost) {
            ((WebPageHost) context).pickFiles(filePathCallback);
            return true;
        }
        // The default WebChromeClient returns false, so with no host the WebView cancels the
        // request itself.
        return super.onShowFileChooser(view, filePathCallback, fileChooserParams);
    }

    /**
     * @return 没有登录的用户，或是临时用户
     */
    protected boolean isGuest() {
        // Both a missing user and a temporary user count as guests. Subclasses can override this
        // check.
        User user = AccountUtils.getUser();
        return user == null || user.isTempUser();
    }
}
