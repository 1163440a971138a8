// Stand-in for the Umeng push SDK's TagManager: the device's push tags, by which the push service
// picks the devices a message goes to. There is no push service to pick here, so each change is
// answered as taken, on the main looper.
package com.umeng.message.tag;

import android.os.Handler;
import android.os.Looper;

import com.umeng.message.common.inter.ITagManager;

public class TagManager {

    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public void addTags(TCallBack callBack, String... tags) {
        answer(callBack);
    }

    public void deleteTags(TCallBack callBack, String... tags) {
        answer(callBack);
    }

    private void answer(final TCallBack callBack) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                callBack.onMessage(true, new ITagManager.Result());
            }
        });
    }

    public interface TCallBack {
        void onMessage(boolean isSuccess, ITagManager.Result result);
    }
}
