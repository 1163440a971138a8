// Stand-in for the GDT ad SDK's ADSize: the width and height asked for an express ad, in dp or
// one of the two special values (the same as MATCH_PARENT / WRAP_CONTENT, which callers also pass).
package com.qq.e.ads.nativ;

public class ADSize {

    public static final int FULL_WIDTH = -1;
    public static final int AUTO_HEIGHT = -2;

    final int width;
    final int height;

    public ADSize(int width, int height) {
        this.width = width;
        this.height = height;
    }
}
