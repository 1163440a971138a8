// Stand-in for the GDT ad SDK's AdData: the data bound to a loaded express ad view.
package com.qq.e.comm.pi;

public interface AdData {
    String getTitle();
}
