// Stand-in for the Umeng push SDK's TagManager: the device's push tags, by which the push service
// picks the devices a message goes to. There is no push service here: the tags are kept in this
// object, and each change is answered as taken, on the main looper.
package com.umeng.message.tag;

import android.os.Handler;
import android.os.Looper;

import com.umeng.message.common.inter.ITagManager;

import java.util.Arrays;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

public class TagManager {

    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private final Set<String> tags = new CopyOnWriteArraySet<String>();

    public void addTags(TCallBack callBack, String... tags) {
        this.tags.addAll(Arrays.asList(tags));
        answer(callBack);
    }

    public void deleteTags(TCallBack callBack, String... tags) {
        this.tags.removeAll(Arrays.asList(tags));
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
