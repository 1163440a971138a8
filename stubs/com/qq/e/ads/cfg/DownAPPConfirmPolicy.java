// Stand-in for the GDT ad SDK's DownAPPConfirmPolicy: whether an app-download ad asks before it downloads.
package com.qq.e.ads.cfg;

public enum DownAPPConfirmPolicy {
    NOConfirm
}
