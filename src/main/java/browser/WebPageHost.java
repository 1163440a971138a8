/*
 * Implemented by the Context that hosts the WebView. BaseWebChromeClient calls it with progress,
 * title and file-picking requests.
 */
package browser;

import android.net.Uri;
import android.webkit.ValueCallback;

/**
 * 承载网页的界面：接收网页的加载进度、标题，替网页选择文件
 */
public interface WebPageHost {

    /**
     * @param progress 0-100
     */
    void onPageProgress(int progress);

    void onPageTitle(String title);

    /**
     * 网页要选择文件（input type=file）：选好后把地址交给 callback，取消时交 null
     */
    void pickFiles(ValueCallback<Uri[]> callback);
}
