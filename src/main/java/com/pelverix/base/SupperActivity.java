/*
 * Base activity that calls setupActivity before super.onCreate and then sets the layout from
 * getContentView, plus static helpers used when opening screens. Callers write source data into
 * the outgoing Intent: opener class, page name, page history as a JSON array, URL params, a source
 * record and push data. The opened screen reads these back through getPageName, getPageFrom,
 * getPageHistory and getBookSF. Dialog helpers build AlertDialogs that hand a bundle back to a
 * result listener, and window helpers cover the title bar, the translucent status bar and the bar
 * sizes.
 */
package com.pelverix.base;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;

import com.core.sdk.core.BaseActivity;
import com.core.sdk.core.BaseApplication;
import com.core.sdk.core.Event;
import com.core.sdk.core.EventType;
import com.pelverix.R;
import com.pelverix.service.SettingService;

import dialog.DialogDismissListener;
import dialog.DialogDismissListener.OnDialogCloseListener;
import android.content.DialogInterface;
import android.widget.EditText;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.json.JSONArray;
import org.json.JSONException;
import app.data.model.ErrorRecord;
import dialog.DialogHelper;

/**
 * 应用界面的基类：布局由 getContentView 给出；界面间传递来源与页面历史
 */
public abstract class SupperActivity extends BaseActivity {

    public static final String KEY_FROM_CLASS = "KEY_FROM_CLASS";

    public static final String KEY_FROM_PAGE_HISTORY = "KEY_FROM_PAGE_HISTORY";

    public static final String KEY_PUSH_CUSTOM = "KEY_PUSH_CUSTOM";

    private ProgressDialog progressDialog;

    /**
     * @return 界面的布局
     */
    protected abstract int getContentView();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // requestWindowFeature must run before any content is added, so setupActivity comes before
        // super.onCreate and setContentView.
        setupActivity(this);
        super.onCreate(savedInstanceState);
        setContentView(getContentView());
    }

    /**
     * 不能侧滑关闭界面。本版的界面都不支持侧滑关闭，无需处理。
     */
    public void setDisableSwipe() {
    }

    public void showProgressDialog(String message) {
        // Created once and reused; later calls only replace the message.
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(this);
            progressDialog.setCancelable(false);
        }
        progressDialog.setMessage(message);
        progressDialog.show();
    }

    public void closeProgressDialog() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    /**
     * 界面的窗口设置，在setContentView之前调用
     */
    public static void setupActivity(Activity activity) {
        // Must run before setContentView, or requestWindowFeature throws.
        activity.requestWindowFeature(Window.FEATURE_NO_TITLE);
    }

    /**
     * 记下打开者的类，并带上打开者收到的来源数据
     */
    public static void putSourceExtras(Intent intent, String fromClass, Intent source) {
        intent.putExtra(KEY_FROM_CLASS, fromClass);
        // Only the page-name extra is carried over from the source intent; its other extras are
        // not copied.
        if (source != null && source.hasExtra("_s_from_m_address_e_")) {
            intent.putExtra("_s_from_m_address_e_", source.getStringExtra("_s_from_m_address_e_"));
        }
    }

    public static void putPageHistory(Intent intent, String pageHistoryJson) {
        // Stored as given; getIntentList parses it as a JSON array and keeps any other text as a
        // single entry.
        intent.putExtra(KEY_FROM_PAGE_HISTORY, pageHistoryJson);
    }

    public static String getPageHistory(Intent intent, String defaultValue) {
        // A null intent and a missing extra both give defaultValue.
        String value = intent == null ? null : intent.getStringExtra(KEY_FROM_PAGE_HISTORY);
        return value != null ? value : defaultValue;
    }

    /**
     * 推送消息的自定义内容，交给被打开的界面
     */
    public static void putCustomData(Intent intent, String customJson) {
        intent.putExtra(KEY_PUSH_CUSTOM, customJson);
    }

    /**
     * 书所在的分组变了，通知书架刷新
     */
    public static void notifyGroupChanged(int groupId) {
        // The group id travels as the event data under SettingService's refresh-group code.
        Event event = new Event(EventType.any, SettingService.eventCodeRefreshGroup);
        event.setData(groupId);
        BaseApplication.getDefaultMessageSender().sendEvent(event);
    }

    /**
     * 说明对话框（文字取自bundle的"message"，没有时为权限说明），关闭时回调listener
     */
    public static Dialog showDialog(Activity activity, OnDialogCloseListener listener, Bundle bundle) {
        // A null bundle, or one without "message", falls back to the permission explanation
        // string.
        String message = bundle != null ? bundle.getString("message") : null;
        return showMessageDialog(activity, activity.getString(R.string.perm_dialog_title),
                message != null ? message : activity.getString(R.string.perm_dialog_message),
                activity.getString(R.string.dialog_ok), listener, bundle);
    }

    public static Dialog showMessageDialog(Activity activity, String title, String message, String button,
                                           OnDialogCloseListener listener, Bundle bundle) {
        // The positive button has no click listener, so it only dismisses; the dismiss listener
        // set below runs however the dialog closes, whether by the button or by back press.
        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(button, null)
                .create();
        dialog.setOnDismissListener(new DialogDismissListener(activity, listener, bundle));
        dialog.show();
        return dialog;
    }

    public static final String KEY_FROM_TAG = "KEY_FROM_TAG";

    public static final String KEY_SOURCE_RECORD = "KEY_SOURCE_RECORD";

    /**
     * 记下打开者给的标记
     */
    public static void attachTag(Intent intent, String tag) {
        intent.putExtra(KEY_FROM_TAG, tag);
    }

    /**
     * 带上书的来源记录
     */
    public static void attachRecord(ErrorRecord record, Intent intent) {
        // Read back by getBookSF through getSerializableExtra.
        intent.putExtra(KEY_SOURCE_RECORD, record);
    }

    /**
     * @return 打开者带来的页面历史（JSON数组）加上 page
     */
    public static ArrayList<String> getIntentList(Intent intent, String page) {
        ArrayList<String> pages = new ArrayList<String>();
        String history = getPageHistory(intent, null);
        if (history != null) {
            try {
                // Example: history ["Home","Shelf"] with page "Detail" gives [Home, Shelf,
                // Detail]; history text that is not a JSON array is kept as one entry.
                JSONArray array = new JSONArray(history);
                for (int i = 0; i < array.length(); i++) {
                    // optString returns each element as text without throwing on elements that are
                    // not strings.
                    pages.add(array.optString(i));
                }
            } catch (JSONException e) {
                pages.add(history);
            }
        }
        // page is appended even when null; getPageFrom relies on that trailing entry and removes
        // it.
        pages.add(page);
        return pages;
    }

    /**
     * 确认对话框：确定、取消时回调 listener，带回 bundle
     */
    public static Dialog showConfirmDialog(Activity activity, String title, String message, Bundle bundle,
                                           DialogHelper.DialogResultListener listener) {
        // Cancel and OK labels come from string resources; the longer overload takes custom
        // labels.
        return showConfirmDialog(activity, title, message, bundle, listener,
                activity.getString(R.string.shelf_dialog_cancel), activity.getString(R.string.dialog_ok));
    }

    public static Dialog showConfirmDialog(Activity activity, String title, String message, final Bundle bundle,
                                           final DialogHelper.DialogResultListener listener, String cancel, String ok) {
        // A null bundle is replaced by an empty one, so both buttons hand listeners a non-null
        // Bundle.
        final Bundle data = bundle != null ? bundle : new Bundle();
        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int which) {
                        // With no listener the buttons still close the dialog, just without a
                        // callback.
                        if (listener != null) {
                            listener.onOK(data);
                        }
                    }
                })
                .setNegativeButton(cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int which) {
                        if (listener != null) {
                            listener.onCancel(data);
                        }
                    }
                })
                .create();
        dialog.show();
        return dialog;
    }

    /**
     * 输入对话框：确定时把输入的文字放进 bundle 的 "et_content" 交给 listener
     *
     * @param hint 输入框的提示
     * @param text 输入框原有的文字
     */
    public static Dialog showEditDialog(Activity activity, String title, String hint, String text, Bundle bundle,
                                        final DialogHelper.DialogResultListener listener) {
        final Bundle data = bundle != null ? bundle : new Bundle();
        // The EditText is built in code and is the dialog's whole content view.
        final EditText editText = new EditText(activity);
        editText.setSingleLine(true);
        editText.setHint(hint);
        if (text != null) {
            editText.setText(text);
            // Puts the cursor after the existing text.
            editText.setSelection(text.length());
        }
        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle(title)
                .setView(editText)
                .setPositiveButton(activity.getString(R.string.dialog_ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int which) {
                        // The trimmed text overwrites any "et_content" already in the bundle,
                        // which is the caller's own object when one was passed.
                        data.putString("et_content", editText.getText().toString().trim());
                        if (listener != null) {
                            listener.onOK(data);
                        }
                    }
                })
                .setNegativeButton(activity.getString(R.string.shelf_dialog_cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int which) {
                        if (listener != null) {
                            listener.onCancel(data);
                        }
                    }
                })
                .create();
        dialog.show();
        return dialog;
    }
    // ---- 窗口、状态栏 ----

    /**
     * 窗口准备，在 super.onCreate 之前调用：无标题，状态栏透明（内容从屏幕顶端起排，见 isFullScreenLayout）
     */
    public static void prepareWindow(Activity activity) {
        activity.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Translucent status lets content draw under the status bar, so layouts then pad by
        // getStatusBarHeight.
        activity.getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
    }

    /**
     * @return 内容排到状态栏下面（全屏布局），需要自己留出状态栏的高度
     */
    protected boolean isFullScreenLayout() {
        return false;
    }

    /**
     * 状态栏：全屏布局时透明，否则保持系统的样式
     */
    protected void initStatusBar() {
        // Only adds the flag and never clears it.
        if (isFullScreenLayout()) {
            getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }
    }

    public int getStatusBarHeight() {
        return common.DensityUtil.getStatusBarHeight(this);
    }

    /**
     * @return 界面最外层的控件（DecorView）
     */
    public android.view.View getGlobalView() {
        return getWindow().getDecorView();
    }

    /**
     * @return 有虚拟导航栏，需要隐藏
     */
    public boolean shouldHideNavigation(android.content.Context context) {
        // Reports only whether a navigation bar exists; any hiding is left to the caller.
        return common.DensityUtil.hasNavBar(context);
    }

    /**
     * 网络提示对话框
     */
    public AlertDialog showNetWorkDialog(String title, String message) {
        // The factory may return null, in which case nothing is shown and null is returned.
        AlertDialog networkDialog = dialog.NetworkDialogFactory.create(this, title, message);
        if (networkDialog != null) {
            networkDialog.show();
        }
        return networkDialog;
    }

    // ---- 统计：来源页面 ----

    public static final String KEY_PARENT_PAGE = "KEY_PARENT_PAGE";

    /**
     * 记下打开者的页面名，被打开的界面以 getParentPage 取
     */
    public static void putParentPage(String parentPage, Intent intent) {
        intent.putExtra(KEY_PARENT_PAGE, parentPage);
    }

    /**
     * @return 打开者的页面名，没有时为null
     */
    public String getParentPage() {
        return getIntent() == null ? null : getIntent().getStringExtra(KEY_PARENT_PAGE);
    }

    /**
     * @return 统计用的来源参数：打开者的页面名与页面历史
     */
    public java.util.Map<String, Object> getParentPageParams() {
        // Example: parent "Home" and history ["Shelf"] give {parent_page=Home,
        // page_history=["Shelf"]}, with the history kept as raw JSON text.
        java.util.Map<String, Object> map = new java.util.HashMap<String, Object>();
        String parent = getParentPage();
        if (parent != null) {
            map.put("parent_page", parent);
        }
        String history = getPageHistory(getIntent(), null);
        if (history != null) {
            map.put("page_history", history);
        }
        return map;
    }

    /**
     * @return 打开者带来的书的来源记录（attachRecord），没有时为null
     */
    public ErrorRecord getBookSF() {
        // instanceof turns both a missing extra and a value of another Serializable type into
        // null.
        java.io.Serializable sf = getIntent() == null ? null : getIntent().getSerializableExtra(KEY_SOURCE_RECORD);
        return sf instanceof ErrorRecord ? (ErrorRecord) sf : null;
    }

    /**
     * 打开者的页面（统计用）
     */
    public static final String KEY_FROM_ADDRESS = "_s_from_m_address_e_";

    /**
     * 打开者给的页面参数（JSON）
     */
    public static final String KEY_FROM_URL_PARAMS = "KEY_FROM_URL_PARAMS";

    /**
     * 带上来源记录（同 {@link #attachRecord}）
     */
    public static void putStatFrom(ErrorRecord record, Intent intent) {
        attachRecord(record, intent);
    }

    /**
     * 记下打开者的页面
     */
    public static void putPageName(Intent intent, String pageName) {
        // Same extra key that putSourceExtras and SuperFragment.getTempIntentData write, so
        // getPageName reads a value written by any of them.
        intent.putExtra(KEY_FROM_ADDRESS, pageName);
    }

    /**
     * @return 打开者的页面，没有时为 null
     */
    public static String getPageName(Intent intent) {
        return intent == null ? null : intent.getStringExtra(KEY_FROM_ADDRESS);
    }

    /**
     * 记下来到打开者之前经过的页面（存为页面历史的JSON数组）
     */
    public static void putPageFrom(Intent intent, ArrayList<String> pageFrom) {
        // A null list stores a null extra; otherwise ["Home","Shelf"] is stored as the JSON text
        // ["Home","Shelf"].
        putPageHistory(intent, pageFrom == null ? null : new JSONArray(pageFrom).toString());
    }

    /**
     * 打开者给的页面参数（JSON）
     */
    public static void putPageParams(Intent intent, String paramsJson) {
        intent.putExtra(KEY_FROM_URL_PARAMS, paramsJson);
    }

    /**
     * @return 页面历史（putPageFrom 所记），新的列表，可修改；没有时为空列表
     */
    public static ArrayList<String> getPageFrom(Intent intent) {
        // Passing null adds a trailing null entry that is removed right away, leaving only the
        // stored history; the list always has that entry, so size() - 1 is at least 0.
        ArrayList<String> pages = getIntentList(intent, null);
        pages.remove(pages.size() - 1);
        return pages;
    }

    /**
     * @return 页面历史，后面接上 tag（如网页所在的页面）
     */
    public static ArrayList<String> getPageFromWithTag(Intent intent, String tag) {
        // Unlike getPageFrom, the trailing tag stays in the list, even when tag is null.
        return getIntentList(intent, tag);
    }

    /**
     * @return 上报记录的页面参数：打开者的页面（from_page）、页面历史（page_from）与打开者给的参数（page_params）
     */
    public static Map<String, Object> getPageHistory(Intent intent) {
        Map<String, Object> history = new HashMap<String, Object>();
        String pageName = getPageName(intent);
        if (pageName != null) {
            history.put("from_page", pageName);
        }
        // page_from is always present, possibly as an empty list, while from_page and page_params
        // appear only when their extras exist.
        history.put("page_from", getPageFrom(intent));
        String params = intent == null ? null : intent.getStringExtra(KEY_FROM_URL_PARAMS);
        if (params != null) {
            history.put("page_params", params);
        }
        return history;
    }

    /**
     * 把 pageFrom 接在页面参数（getPageHistory 所得）的页面历史后面
     */
    @SuppressWarnings("unchecked")
    public static void appendPageFrom(Map<String, Object> pageHistory, List<String> pageFrom) {
        if (pageHistory == null || pageFrom == null || pageFrom.isEmpty()) {
            return;
        }
        Object old = pageHistory.get("page_from");
        ArrayList<String> pages = new ArrayList<String>();
        // An existing page_from that is not a List is dropped and replaced.
        if (old instanceof List) {
            pages.addAll((List<String>) old);
        }
        pages.addAll(pageFrom);
        // A new list is put back, so the list stored before is left unchanged.
        pageHistory.put("page_from", pages);
    }
}
