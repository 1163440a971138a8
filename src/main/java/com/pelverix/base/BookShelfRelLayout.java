/*
 * Relative layout that hands each touch event to an optional listener before normal dispatch. The
 * listener sees every event first and is told separately when a finger lifts or a gesture is
 * cancelled. Returning true from onTouch stops the event from reaching the layout's own dispatch
 * and its children.
 */
package com.pelverix.base;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.RelativeLayout;

/**
 * 书架的根布局：触摸事件先交给监听者，监听者返回true时不再往下传
 */
public class BookShelfRelLayout extends RelativeLayout {

    public interface TouchEventListener {
        /**
         * @return true 时吃掉这个事件
         */
        boolean onTouch(MotionEvent ev);

        /**
         * 触摸被取消
         */
        void onCancel();

        /**
         * 手指抬起
         */
        void onRelease();
    }

    private TouchEventListener touchEventListener;

    public BookShelfRelLayout(Context context) {
        super(context);
    }

    public BookShelfRelLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BookShelfRelLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setTouchEventListener(TouchEventListener listener) {
        this.touchEventListener = listener;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        TouchEventListener listener = touchEventListener;
        if (listener == null) {
            return super.dispatchTouchEvent(ev);
        }
        // onTouch runs first even for up and cancel events, so the listener sees the final event
        // before onRelease or onCancel.
        boolean consumed = listener.onTouch(ev);
        int action = ev.getActionMasked();
        if (action == MotionEvent.ACTION_UP) {
            listener.onRelease();
        } else if (action == MotionEvent.ACTION_CANCEL) {
            listener.onCancel();
        }
        // Short-circuit: a consumed event never reaches the normal dispatch, so children see
        // nothing of it.
        return consumed || super.dispatchTouchEvent(ev);
    }
}
