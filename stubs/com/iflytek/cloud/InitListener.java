// Stand-in for the iFlytek speech SDK's InitListener: the result of starting the speech engine
// (0 is success).
package com.iflytek.cloud;

public interface InitListener {
    void onInit(int code);
}
