/*
 * Base for RoboGuice background tasks that wraps a subclass's run() with an optional one-at-a-time
 * guard, an optional network check and a retry loop, then turns failures into logs, analytics
 * events, toasts or dialogs. call() runs the work; onPreExecute, onSuccess, onException and
 * onFinally forward each stage to an optional TaskResultHandler. The superclass gets the
 * application context, while the caller's context is held only weakly, so dialogs can use an
 * Activity without keeping it alive. A static map shared by every subclass and guarded by one lock
 * records which single tasks are running. Account and user helpers at the end serve login-related
 * subclasses through AccountManager and UserDao.
 */
package com.pelverix.base;

import exceptions.DataConvertException;
import exceptions.HttpException;
import exceptions.RequestException;

import dialog.AlertDialogFactory;
import dialog.NetworkDialogFactory;

import dialog.DialogDismissListener;

import common.LogUtils;
import common.NetworkUtil;
import common.StringUtil;
import common.ToastUtil;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountsException;
import android.accounts.OperationCanceledException;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;

import exceptions.FatalException;
import exceptions.SkipRetryException;
import exceptions.NetworkDisconnectedException;
import exceptions.ServiceException;
import exceptions.NetworkException;

import com.core.sdk.core.Logger;
import com.pelverix.account.AccountUtil;
import com.pelverix.activity.LoginActivityNew;
import com.pelverix.db.UserDao;
import com.pelverix.model.AppConfig;
import com.pelverix.model.Book;
import com.pelverix.model.User;
import com.pelverix.task.BookSyncUtil;
import com.umeng.analytics.MobclickAgent;

import java.lang.ref.WeakReference;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLException;

import org.apache.http.conn.ConnectTimeoutException;

import roboguice.util.RoboAsyncTask;

/**
 * Robo异步任务基类<br/>
 * <p>
 * 添加了全局异常捕获以记录未处理的异常<br/>
 * 增加了默认统计数据上传
 * </p>
 */
public abstract class BaseRoboAsyncTask<ResultT> extends RoboAsyncTask<ResultT> {
    /**
     * Durations in milliseconds: one minute is 1000 * 60 = 60,000.
     */
    public static final long MINUTES_1 = 1000L * 60;
    public static final long MINUTES_30 = MINUTES_1 * 30;
    public static final long HOUER_1 = MINUTES_1 * 60;
    public static final long HOURS_4 = HOUER_1 * 4;
    /**
     * Six four-hour blocks make 24 hours, which is 86,400,000 ms.
     */
    public static final long DAY_1 = HOURS_4 * 6;
    private static final String TAG = "BaseRoboAsyncTask";
    protected final String tag = getClass().getSimpleName();
    /**
     * Keys are the full class names of single tasks that are inside call(); the values are unused
     * empty strings. The map is static, so it is shared across all subclasses, and it is read and
     * written only while holding OBJECT.
     */
    private static volatile Map<String, String> runningMap = new HashMap<String, String>();
    private static final Object OBJECT = new Object();
    private volatile Book book;
    private WeakReference<Context> contextRef;
    /**
     * Holds the dialog last opened by showNetWorkDialog so that a later call closes it before
     * opening a new one.
     */
    AlertDialog networkDialog = null;
    private Bundle mExtraParam = null;
    /**
     * Optional listener that gets start, success, error and finally callbacks from the lifecycle
     * methods below.
     */
    private TaskResultHandler<ResultT> taskResultTempHandler = null;

    public BaseRoboAsyncTask(Context context) {
        // Only the application context reaches the superclass; the given context is kept weakly by
        // initWfContext.
        super(context.getApplicationContext());
        initWfContext(context);
    }

    public BaseRoboAsyncTask(Context context, Handler handler) {
        super(context.getApplicationContext(), handler);
        initWfContext(context);
    }

    public BaseRoboAsyncTask(Context context, Handler handler, Executor executor) {
        super(context.getApplicationContext(), handler, executor);
        initWfContext(context);
    }

    public BaseRoboAsyncTask(Context context, Executor executor) {
        super(context.getApplicationContext(), executor);
        initWfContext(context);
    }

    private void initWfContext(Context context) {
        this.contextRef = new WeakReference<Context>(context);
    }

    /**
     * 返回与任务相关的上下文
     */
    @Override
    public Context getContext() {
        // When no weak reference was set or its context has been collected, this falls back to the
        // context handed to the superclass, which is the application context.
        if (this.contextRef == null || this.contextRef.get() == null) {
            return super.getContext();
        }
        return this.contextRef.get();
    }

    public Book getMBook() {
        return this.book;
    }

    protected String getBook_id() {
        return (this.book != null) ? this.book.getBookID() : null;
    }

    public BaseRoboAsyncTask<ResultT> setMBook(Book book) {
        this.book = book;
        return this;
    }

    /**
     * Independent of the context given to the constructor; it always comes from the application
     * singleton.
     */
    public final Context getAppContext() {
        return SupperApplication.getInstance();
    }

    /**
     * 是否是不需要重试的异常
     */
    public static boolean isDontNeedRetryException(Exception e) {
        // Null input fails every instanceof check and gives false. Any exception matching one of
        // these types or FatalException is thrown at once by call() instead of being retried.
        boolean result = (e instanceof NetworkException) || (e instanceof OperationCanceledException) || (e instanceof AccountsException);
        if (!result) {
            if (e instanceof FatalException) {
                return true;
            }
        }
        return result;
    }

    private static boolean addToRunningMap(String className) {
        boolean result;
        synchronized (OBJECT) {
            // The check and the put happen under one lock, so two tasks of the same class cannot
            // both see the key as missing; the second gets false.
            result = !runningMap.containsKey(className);
            if (result) {
                runningMap.put(className, "");
            }
        }
        return result;
    }

    private static void removeFromRunningMap(String className) {
        synchronized (OBJECT) {
            runningMap.remove(className);
        }
    }

    /**
     * 返回任务是否是单一任务,如果不重写此方法，则始终返回false...
     * 如果是单一任务，则同时只运行一个。
     */
    public boolean isSingleTask() {
        // Subclasses return true to let call() skip run() while another task of the same class is
        // already inside it.
        return false;
    }

    @Override
    public final ResultT call() throws Exception {
        ResultT result = null;
        // When this is a single task and another of its class is running, run() is skipped and
        // call() returns null as a normal result, not an error.
        if (!this.isSingleTask() || addToRunningMap(getClass().getName())) {
            // When needCheckNetWork() is true and the network is unavailable, run() is also
            // skipped and null is returned without an exception.
            if (!needCheckNetWork() || NetworkUtil.isAvailable(getContext())) {
                Exception ex = null;
                try {
                    result = run();
                } catch (Exception e) {
                    ex = e;
                } finally {
                    // The guard entry is released as soon as the first attempt ends, whatever its
                    // outcome; the retry loop below runs after that release.
                    if (this.isSingleTask()) {
                        removeFromRunningMap(getClass().getName());
                    }
                }
                if (ex != null) {
                    if (isDontNeedRetryException(ex)) {
                        throw ex;
                    } else {
                        // A negative retry count is treated as zero, so run() executes at most 1 +
                        // retryCount times. Example: with a count of 2, if the first run and the
                        // first retry throw ordinary exceptions and the second retry returns a
                        // value, that value becomes the result.
                        int retryCount = getRetryCount();
                        retryCount = Math.max(retryCount, 0);
                        ResultT result2 = null;
                        for (int i = 1; i <= retryCount; i++) {
                            try {
                                result2 = run();
                                ex = null;
                            } catch (Exception e2) {
                                ex = e2;
                            }
                            if (ex != null) {
                                // A no-retry exception thrown by a retry ends the loop early and
                                // is the one thrown below.
                                if (isDontNeedRetryException(ex)) {
                                    break;
                                }
                            } else {
                                break;
                            }
                        }
                        // When every attempt failed, the exception from the last attempt is
                        // thrown, so onException sees that one and not the first.
                        if (ex != null) {
                            throw ex;
                        } else {
                            result = result2;
                        }
                    }
                }
            }
        }
        return result;
    }

    /**
     * Subclasses override this to enable retries after an exception that isDontNeedRetryException
     * does not match.
     */
    protected int getRetryCount() {
        // 默认不需要重试
        return 0;
    }

    /**
     * 当任务执行时候
     */
    protected abstract ResultT run() throws Exception;

    protected AlertDialog showNetWorkDialog(String title, String message) {
        // Closing the old dialog first keeps only one network dialog open per task.
        if (this.networkDialog != null) {
            closeNetWorkDialog();
        }
        this.networkDialog = NetworkDialogFactory.create(getContext(), title, message);
        if (this.networkDialog != null) {
            this.networkDialog.show();
        }
        return this.networkDialog;
    }

    protected void closeNetWorkDialog() {
        if (this.networkDialog != null) {
            this.networkDialog.dismiss();
            this.networkDialog = null;
        }
    }

    /**
     * Only ServiceException is reported; other types are ignored. err_msg is added to the extras
     * map, or to a new map when there are none, and the event is sent with a value of 1.
     */
    public static void handServerException(Exception e) {
        if (e instanceof ServiceException) {
            ServiceException se = (ServiceException) e;
            String eventId = se.getEventId();
            Map<String, String> extras = se.getExtras();
            if (extras == null)
                extras = new HashMap<String, String>();
            extras.put("err_msg", se.getErrMsg());
            MobclickAgent.onEventValue(SupperApplication.getInstance(), eventId, extras, 1);
        }
    }

    @Override
    protected void onException(Exception e) throws RuntimeException {
        // In error-display mode the full stack trace is logged and shown in a dialog, and nothing
        // else runs: no analytics and no handler onError.
        if (AppConfig.isShowErrMsg()) {
            String error = LogUtils.getStackTrace(e);
            Logger.e(TAG, "onException(),clsName=" + getClass().getName() + ",msg=" + error);
            this.showErrorDialog("clsName=" + getClass().getName() + ",msg=" + error);
        } else {
            String errMsg = StringUtil.toLowerCase(e.getMessage());
            // Messages containing "permission denied" stop all handling, including the handler's
            // onError; empty messages continue.
            if (!StringUtil.isNotEmpty(errMsg) || !errMsg.contains("permission denied")) {
                boolean isNetWorkValiable = NetworkUtil.isAvailable(SupperApplication.getInstance());
                ServiceException se = null;
                if (e instanceof ServiceException) {
                    se = (ServiceException) e;
                    String eventId = se.getEventId();
                    Map<String, String> extras = se.getExtras();
                    if (extras == null)
                        extras = new HashMap<String, String>();
                    // The analytics event for a ServiceException is sent only while the network is
                    // available.
                    if (isNetWorkValiable) {
                        extras.put("err_msg", se.getErrMsg());
                        MobclickAgent.onEventValue(SupperApplication.getInstance(), eventId, extras, 1);
                    }
                }
                // The handler hears about the error before any toast or dialog, and for every type
                // handled past the permission check.
                if (taskResultTempHandler != null)
                    taskResultTempHandler.onError(e);
                // NetworkException and SkipRetryException get no log and no UI here beyond the
                // handler call above.
                if ((e instanceof NetworkException) || (e instanceof SkipRetryException)) {

                } else if (e instanceof DataConvertException) {
                    DataConvertException dataConvertException = (DataConvertException) e;
                    Logger.e(tag, "数据转换失败,requestUrl=" + dataConvertException.getSourceText());
                } else {
                    Logger.e(tag, "ExceptionInfo:", e);
                    // isOpened() defaults to true; subclasses return false to keep the error
                    // logged but show nothing.
                    if (this.isOpened()) {
                        if (e instanceof NetworkDisconnectedException) {
                            showNetWorkDialog("提示", "网络已断开,请设置网络");
                        } else if (e instanceof HttpException) {
                            // 给出状态码提示
                            HttpException ce = (HttpException) e;
                            showErrorDialog("url:" + ce.getMessage() + "\nrespCode:" + ce.getResponseCode());
                        } else {
                            // The exception is unwrapped before choosing a message. A
                            // ServiceException with a wrapped cause is replaced by that cause and
                            // errorCode becomes "-" plus its event id; a RequestException is
                            // replaced by its inner error and errorCode becomes its URL.
                            String errorCode = "";
                            if (se != null && se.getException() != null) {
                                e = se.getException();
                                errorCode = "-" + se.getEventId();
                            } else {
                                if (e instanceof RequestException) {
                                    RequestException re = (RequestException) e;
                                    errorCode = re.getUrl();
                                    e = re.getErr();
                                }
                            }
                            Logger.e("BaseRoboAsyncTask", "err_msg=" + e.getMessage());
                            // Timeout, unknown-host and SSL checks run on the unwrapped exception.
                            // Example: a ServiceException wrapping a SocketTimeoutException shows
                            // the processing-timeout toast, not a server-busy code.
                            if (e instanceof ConnectTimeoutException) {
                                ToastUtil.show(SupperApplication.getInstance(), "连接超时,请稍后再试");
                            } else if (e instanceof SocketTimeoutException) {
                                ToastUtil.show(SupperApplication.getInstance(), "处理超时,请稍后再试");
                            } else if (e instanceof UnknownHostException) {
                                // An unknown host with no network is reported as a network
                                // problem; with a network it is treated as a server-side problem.
                                if (!isNetWorkValiable) {
                                    ToastUtil.show(SupperApplication.getInstance(), "网络异常");
                                } else {
                                    ToastUtil.show(SupperApplication.getInstance(), "服务器繁忙,请稍后再试[E001]");
                                }
                            } else if (e instanceof SSLException) {
                                ToastUtil.show(SupperApplication.getInstance(), "服务器繁忙,请稍后再试[E002]");
                            } else if (se != null) {
                                String errMsg2 = se.getErrMsg();
                                if (se.getException() != null) {
                                    if (AppConfig.isShowErrMsg()) {
                                        String msg = LogUtils.getStackTrace(e);
                                        showErrorDialog(msg);
                                    } else {
                                        if (isNetWorkValiable) {
                                            ToastUtil.show(SupperApplication.getInstance(), "服务器繁忙,请稍后再试[E003" + errorCode + "]");
                                        } else {
                                            ToastUtil.show(SupperApplication.getInstance(), "网络已断开,请设置网络");
                                        }
                                    }
                                } else if (StringUtil.isNotEmpty(errMsg2)) {
                                    // Each known server message maps to its own code from E004 to
                                    // E007; any other non-empty message gets E008.
                                    if ("data convert exception".equals(errMsg2)) {
                                        ToastUtil.show(SupperApplication.getInstance(), "服务器繁忙,请稍后再试[E004" + errorCode + "]");
                                    } else if ("data empty".equals(errMsg2)) {
                                        ToastUtil.show(SupperApplication.getInstance(), "服务器繁忙,请稍后再试[E005" + errorCode + "]");
                                    } else if ("respStr is empty".equals(errMsg2)) {
                                        ToastUtil.show(SupperApplication.getInstance(), "服务器繁忙,请稍后再试[E006" + errorCode + "]");
                                    } else if ("status invalid".equals(errMsg2)) {
                                        ToastUtil.show(SupperApplication.getInstance(), "服务器繁忙,请稍后再试[E007" + errorCode + "]");
                                    } else {
                                        ToastUtil.show(SupperApplication.getInstance(), "服务器繁忙,请稍后再试[E008" + errorCode + "]");
                                    }
                                }
                            } else {
                                // Last fallback for exceptions not matched above. A null stack
                                // trace ends handling silently.
                                String stackStr = LogUtils.getStackTrace(e);
                                if (stackStr == null) {
                                    return;
                                }
                                // Stack traces mentioning "ssl=" or "system call" are treated as
                                // SSL-level failures and get the E009 toast rather than a dialog.
                                boolean isSSLError = stackStr.contains("ssl=") || stackStr.contains("system call");
                                if (isSSLError) {
                                    ToastUtil.show(SupperApplication.getInstance(), "服务器繁忙,请稍后再试[E009]");
                                } else {
                                    if (AppConfig.isShowErrMsg()) {
                                        String msg = LogUtils.getStackTrace(e);
                                        showErrorDialog(msg);
                                    } else {
                                        // Outside error-display mode the dialog shows the short
                                        // text from getErrorMessage.
                                        showErrorDialog(getErrorMessage(e));
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Maps known network types to fixed texts. SSLException gives null; any other type gives its
     * message, or its stack trace when the message is blank.
     */
    public static String getErrorMessage(Exception error) {
        String errorMessage = null;
        if (error instanceof ConnectTimeoutException) {
            errorMessage = "网络超时";
        } else if (error instanceof SocketTimeoutException) {
            errorMessage = "服务器处理超时";
        } else if (error instanceof UnknownHostException) {
            errorMessage = "网络不稳定,请重试[103]";
        } else if (error instanceof SSLException) {
            return null;
        } else if (error instanceof NetworkException) {
            errorMessage = "用户未登录";
        } else {
            errorMessage = getErrorMsgStr(error);
        }
        return errorMessage;
    }

    public static String getErrorMsgStr(Exception error) {
        String errorMessage = error.getMessage();
        if ((errorMessage == null) || (errorMessage.trim().length() == 0))
            errorMessage = LogUtils.getStackTrace(error);
        return errorMessage;
    }

    /**
     * Gate for all user-facing error UI in onException; subclasses override it to stay quiet.
     */
    protected boolean isOpened() {
        return true;
    }

    protected void showErrorDialog(String msg) {
        String title;
        // Dialogs need an Activity; with any other context the message is only logged, and only in
        // error-display mode.
        Activity host = getContext() instanceof Activity ? (Activity) getContext() : null;
        if (host == null) {
            if (AppConfig.isShowErrMsg()) {
                Logger
                        .e(TAG, "class " + getContext().getClass().getSimpleName() + " is not instanceof Activity,errMsg=" + msg);
            }
        } else {
            Logger.e(TAG, "class " + host.getClass().getSimpleName() + " errMsg=" + msg);
            AlertDialog dialog = AlertDialogFactory.create(host);
            dialog.setTitle("提示");
            String extraTitle = getExceptionTitle();
            // An empty extra title adds nothing; otherwise it is joined with "#". Example:
            // getExceptionTitle() returning "Sync" gives the message "Sync#" followed by msg.
            if (StringUtil.isEmpty(extraTitle))
                title = extraTitle;
            else
                title = extraTitle + "#";
            dialog.setMessage(title + msg);
            dialog.setButton(AlertDialog.BUTTON_POSITIVE, "确定", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface paramDialogInterface, int paramInt) {
                    paramDialogInterface.dismiss();
                }
            });
            // The subclass's close listener, null by default, is passed to the dismiss listener
            // together with the current context.
            dialog.setOnDismissListener(new DialogDismissListener(getContext(), getOnDialogCloseListener(), null));
            dialog.show();
        }
    }

    /**
     * 通过子类进行扩展
     */
    protected String getExceptionTitle() {
        return "";
    }

    /**
     * Null or blank input gives ""; otherwise the trimmed text is lower-cased using the default
     * locale.
     */
    public String toLowerCase(String s) {
        if (s == null || s.trim().length() == 0)
            return "";
        return s.trim().toLowerCase();
    }

    protected DialogDismissListener.OnDialogCloseListener getOnDialogCloseListener() {
        return null;
    }

    public Bundle getExtraParam() {
        return mExtraParam;
    }

    public void setExtraParam(Bundle mExtraParam) {
        this.mExtraParam = mExtraParam;
    }

    /**
     * 设置返回结果处理器
     */
    public BaseRoboAsyncTask<ResultT> setTaskResultTempHandler(TaskResultHandler taskResultTempHandler) {
        this.taskResultTempHandler = taskResultTempHandler;
        return this;
    }

    @Override
    protected void onPreExecute() throws Exception {
        // The superclass step runs first, then the handler's onStart.
        super.onPreExecute();
        if (taskResultTempHandler != null) {
            taskResultTempHandler.onStart();
        }
    }

    @Override
    protected void onSuccess(ResultT resultT) throws Exception {
        super.onSuccess(resultT);
        if (this.taskResultTempHandler != null) {
            this.taskResultTempHandler.onSuccess(resultT);
        }
    }

    @Override
    protected void onFinally() throws RuntimeException {
        super.onFinally();
        if (this.taskResultTempHandler != null) {
            this.taskResultTempHandler.onFinally();
        }
    }

    protected boolean removeOldAccount(AccountManager accountManager, Account account, UserDao userDao) {
        String un = "";
        boolean result = true;
        if (account != null && accountManager != null) {
            try {
                un = account.name;
                // From API 22 the account is removed directly; older systems wait up to 20 seconds
                // on the removal future.
                if (Build.VERSION.SDK_INT >= 22) {
                    result = accountManager.removeAccountExplicitly(account);
                } else {
                    result = accountManager.removeAccount(account, null, null).getResult(20, TimeUnit.SECONDS);
                }
            } catch (Exception e) {
                // Any failure, including a timeout, reports false.
                result = false;
                e.printStackTrace();
            }
        }
        // The book sync state is reset on every call, even when the account or the manager is
        // null.
        BookSyncUtil.reset();
        Logger.i(tag, "account[" + un + "],removed=" + result);
        return result;
    }

    /**
     * Saves the user locally, then aligns the system accounts with it. Without an AccountManager
     * it returns true once the save has been attempted; for a temporary user with a manager it
     * returns false.
     */
    protected boolean createOrUpdateAccount(User user, String loginName, AccountManager accountManager, UserDao userDao) {
        boolean result = false;
        if (user != null) {
            String userID = user.getUserID();
            try {
                // When the incoming user has no platform, the platform stored for the same user id
                // is copied over so the save below does not drop it.
                if (StringUtil.isEmpty(user.getPlatform())) {
                    User userOld = userDao.getUser(userID);
                    if (userOld != null) {
                        String plaform = userOld.getPlatform();
                        if (StringUtil.isNotEmpty(plaform)) {
                            user.setPlatform(plaform);
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                // A failed save is only printed; the account steps still run.
                userDao.saveOrUpdateUserNew(user);
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (accountManager == null) {
                result = true;
            } else {
                String login_pwd = user.getLgaxy();
                boolean isSameAccount = false;
                Account[] accounts = null;
                try {
                    accounts = AccountUtil.getAccounts(accountManager);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (accounts != null) {
                    for (Account account : accounts) {
                        try {
                            String un = account.name;
                            // Names are compared trimmed and lower-cased, so an account named "
                            // ABC " matches user id "abc". Matching accounts get new credentials;
                            // every other account is removed, leaving at most this user's
                            // accounts.
                            if (StringUtil.toLowerCase(un).trim().equals(StringUtil.toLowerCase(user.getUserID()).trim())) {
                                isSameAccount = true;
                                accountManager.setPassword(account, login_pwd);
                                accountManager.setUserData(account, "uid", userID);
                                accountManager.setUserData(account, "pwd", login_pwd);
                                accountManager.setUserData(account, "login_name", loginName);
                            } else {
                                removeOldAccount(accountManager, account, userDao);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
                Logger.i(tag, "isSameAccount=" + isSameAccount + ",user.isTempUser=" + user.isTempUser() + ",userID=" + userID);
                // The result is the value returned by addAccountExplicitly, which is false when an
                // account with this name and type already exists, so it reports the add and not
                // the update above.
                if (!user.isTempUser()) {
                    try {
                        Account account = new Account(userID, LoginActivityNew.getAccountType());
                        Bundle userData = new Bundle();
                        userData.putString("uid", userID);
                        userData.putString("pwd", login_pwd);
                        userData.putString("login_name", loginName);
                        result = accountManager.addAccountExplicitly(account, login_pwd, userData);
                        Logger.i(tag, "account[" + account.name + "],added=" + result + ",isSameAccount=" + isSameAccount);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        return result;
    }

    /**
     * Never returns null: a failing getPassword gives "", and an empty password falls back to a
     * non-blank "pwd" user data value before defaulting to "".
     */
    protected String getPasswordFromAccount(Account account, AccountManager accountManager) {
        String pwd = null;
        try {
            pwd = accountManager.getPassword(account);
        } catch (Exception e1) {
            return "";
        }
        if (StringUtil.isEmpty(pwd)) {
            try {
                // fall back to the password kept in the account's user data
                String storedPwd = accountManager.getUserData(account, "pwd");
                if (storedPwd != null && storedPwd.trim().length() > 0) {
                    pwd = storedPwd;
                }
            } catch (Exception e2) {

            }
        }
        if (StringUtil.isEmpty(pwd)) {
            pwd = "";
        }
        return pwd;
    }

    /**
     * Returns the first account listed, or null when the list is empty or cannot be read.
     */
    protected Account getLoginedAccount(AccountManager accountManager) {
        Account result = null;
        Account[] accounts = null;
        try {
            accounts = AccountUtil.getAccounts(accountManager);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (accounts != null && accounts.length > 0) {
            result = accounts[0];
        }
        return result;
    }

    /**
     * Subclasses return true so that call() skips run() and returns null while the network is
     * unavailable.
     */
    protected boolean needCheckNetWork() {
        return false;
    }
}
