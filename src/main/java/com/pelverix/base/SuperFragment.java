/*
 * Base fragment that inflates its layout from getContentView and registers an event receiver for
 * its class's location from onCreate until onDestroy, forwarding each event to executeEvent on the
 * main thread. Delayed messages go through a main-looper handler that reaches executeMessage only
 * while the view exists. onDestroyView clears pending messages and closes the progress dialog.
 * Helpers build source data (source name, class name, URL params, page history) from the hosting
 * activity's intent, for pages opened from here.
 */
package com.pelverix.base;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.core.sdk.core.BaseActivity;
import com.core.sdk.core.BaseApplication;
import com.core.sdk.core.Event;
import com.core.sdk.core.EventReceiver;
import com.core.sdk.core.EventType;
import com.core.sdk.core.UITask;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

import roboguice.fragment.RoboFragment;

/**
 * Fragment基类：布局由 getContentView 给出；注入(@Inject/@InjectView)；
 * 接收发往本类位置的事件（在UI线程上交给 executeEvent）；自带消息Handler与加载框
 */
public abstract class SuperFragment extends RoboFragment {

    protected final String tag = getClass().getSimpleName();

    /**
     * onCreateView 建出的根视图
     */
    protected View mGlobalView;

    protected LayoutInflater inflater;

    /**
     * 视图建好后为true，onDestroyView 后为false
     */
    protected volatile boolean active = false;

    private ProgressDialog progressDialog;

    /**
     * The handler holds the fragment weakly and checks active before delivering, so a message
     * queued before onDestroyView cannot reach executeMessage after it.
     */
    private final FragmentHandler handler = new FragmentHandler(this);

    /**
     * Each event is reposted to the main looper, so executeEvent runs on the UI thread whichever
     * thread delivers the event.
     */
    private final EventReceiver receiver = new EventReceiver() {
        @Override
        public void executeEvent(final Event event) {
            postRunOnUi(new UITask() {
                @Override
                public void run() {
                    SuperFragment.this.executeEvent(event);
                }
            });
        }
    };

    /**
     * @return 布局
     */
    protected abstract int getContentView();

    /**
     * 某个类接收事件的位置
     */
    public static EventType findLocation(Class<?> cls) {
        return BaseActivity.findLocation(cls);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered in onCreate rather than onCreateView, so events still arrive while the view
        // is gone; an executeEvent that touches views should check active.
        BaseApplication.registerReceiver(findLocation(getClass()), receiver);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.inflater = inflater;
        // attachToRoot is false because the container attaches the returned view itself.
        mGlobalView = inflater.inflate(getContentView(), container, false);
        return mGlobalView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        active = true;
    }

    @Override
    public void onDestroyView() {
        active = false;
        // A null token removes every pending message and callback on this handler.
        handler.removeCallbacksAndMessages(null);
        closeProgressDialog();
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        // Paired with the registration in onCreate; the anonymous receiver references this
        // fragment, so leaving it registered would keep the fragment reachable after destruction.
        BaseApplication.unregisterReceiver(receiver);
        super.onDestroy();
    }

    public boolean isActive() {
        return active;
    }

    public View find(int id) {
        return mGlobalView == null ? null : mGlobalView.findViewById(id);
    }

    public void showProgressDialog(String message) {
        // Returns silently when there is no activity or it is finishing.
        if (getActivity() == null || getActivity().isFinishing()) {
            return;
        }
        // Created once and reused; later calls only change the message.
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(getActivity());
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

    public void sendEmptyMessageDelayed(int what, long delayMillis) {
        handler.sendEmptyMessageDelayed(what, delayMillis);
    }

    public void removeMessage(int what) {
        handler.removeMessages(what);
    }

    /**
     * 处理 sendEmptyMessageDelayed 发出的消息，在UI线程上调用
     */
    public void executeMessage(Message msg) {
    }

    /**
     * 收到发往本类位置（或广播）的事件，在UI线程上调用
     */
    public void executeEvent(Event event) {
    }

    public void sendEvent(Event event) {
        BaseApplication.getDefaultMessageSender().sendEvent(event);
    }

    public void postRunOnUi(UITask task) {
        // A new main-looper Handler is made per call; even when called on the UI thread, the task
        // is deferred to a later pass of the loop.
        new Handler(Looper.getMainLooper()).post(task);
    }

    /**
     * 本页作为来源时的名字
     */
    public String getSourceName() {
        return getClass().getSimpleName();
    }

    /**
     * 打开本页的界面带来的来源参数
     */
    public String getUrlParams() {
        if (getActivity() == null || getActivity().getIntent() == null) {
            return null;
        }
        return getActivity().getIntent().getStringExtra("KEY_FROM_URL_PARAMS");
    }

    /**
     * 打开本页的界面带来的页面历史
     */
    public Map<String, Object> getPageHistory() {
        Map<String, Object> map = new HashMap<String, Object>();
        // With no activity a null intent is passed, getPageHistory then returns the null default,
        // and the map stays empty.
        String history = SupperActivity.getPageHistory(getActivity() == null ? null : getActivity().getIntent(), null);
        if (history != null) {
            map.put(SupperActivity.KEY_FROM_PAGE_HISTORY, history);
        }
        return map;
    }

    /**
     * 从本页打开落地页时带上的来源数据
     */
    public Map<String, String> getTempIntentData() {
        Map<String, String> data = new HashMap<String, String>();
        // Example: a subclass HomeFragment opened without URL params yields two entries, its
        // simple name and its fully qualified class name.
        data.put("_s_from_m_address_e_", getSourceName());
        data.put("_s_fragment_cls_name_", getClass().getName());
        String params = getUrlParams();
        if (params != null) {
            data.put("KEY_FROM_URL_PARAMS", params);
        }
        return data;
    }

    /**
     * 页面统计的参数，子类给出
     */
    public Map<String, Object> getStatParams() {
        return new HashMap<String, Object>();
    }

    private static class FragmentHandler extends Handler {

        private final WeakReference<SuperFragment> fragmentRef;

        FragmentHandler(SuperFragment fragment) {
            super(Looper.getMainLooper());
            fragmentRef = new WeakReference<SuperFragment>(fragment);
        }

        @Override
        public void handleMessage(Message msg) {
            SuperFragment fragment = fragmentRef.get();
            if (fragment != null && fragment.active) {
                fragment.executeMessage(msg);
            }
        }
    }
}
