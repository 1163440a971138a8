// Stand-in for the GDT ad SDK's MultiProcessFlag: the SDK's multi-process switch. The stand-in
// runs in the caller's process only, so setting it changes nothing.
package com.qq.e.ads.cfg;

public final class MultiProcessFlag {

    private MultiProcessFlag() {
    }

    public static void setMultiProcess(boolean flag) {
    }
}
