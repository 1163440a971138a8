// Stand-in for the GDT ad SDK's NativeExpressADView: one loaded express ad. Here it is a plain
// bar with the text of the ad and a close mark. render() reports onRenderSuccess, the first time
// the rendered view is on screen it reports onADExposure, a tap on the text reports onADClicked
// and a tap on the close mark onADClosed. destroy() ends all reports.
package com.qq.e.ads.nativ;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.qq.e.comm.pi.AdData;

public class NativeExpressADView extends LinearLayout {

    private final NativeExpressAD.NativeExpressADListener listener;
    private final AdData boundData;
    private boolean destroyed;
    private boolean rendered;
    private boolean exposed;

    NativeExpressADView(Context context, ADSize size, final String title, NativeExpressAD.NativeExpressADListener listener) {
        super(context);
        this.listener = listener;
        this.boundData = new AdData() {
            @Override
            public String getTitle() {
                return title;
            }
        };
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        setBackgroundColor(Color.LTGRAY);
        setLayoutParams(new ViewGroup.LayoutParams(toPx(size.width), toPx(size.height)));

        TextView text = new TextView(context);
        text.setText(title);
        text.setTextColor(Color.DKGRAY);
        text.setPadding(24, 24, 24, 24);
        text.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!destroyed) {
                    NativeExpressADView.this.listener.onADClicked(NativeExpressADView.this);
                }
            }
        });
        addView(text, new LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));

        TextView close = new TextView(context);
        close.setText("×");
        close.setPadding(24, 24, 24, 24);
        close.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!destroyed) {
                    NativeExpressADView.this.listener.onADClosed(NativeExpressADView.this);
                }
            }
        });
        addView(close, new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    private int toPx(int dp) {
        return dp < 0 ? dp : Math.round(dp * getResources().getDisplayMetrics().density);
    }

    public AdData getBoundData() {
        return boundData;
    }

    /** Renders once on screen (View.post runs after attaching); the exposure follows. */
    public void render() {
        post(new Runnable() {
            @Override
            public void run() {
                if (!destroyed) {
                    rendered = true;
                    listener.onRenderSuccess(NativeExpressADView.this);
                    expose();
                }
            }
        });
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        expose();
    }

    private void expose() {
        if (rendered && !destroyed && !exposed && isAttachedToWindow()) {
            exposed = true;
            listener.onADExposure(this);
        }
    }

    public void destroy() {
        destroyed = true;
    }
}
