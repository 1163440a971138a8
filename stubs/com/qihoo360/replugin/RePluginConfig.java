// Stand-in for the RePlugin plugin host's RePluginConfig: options for installing plugins. The
// stand-in host installs no plugins, so the options change nothing.
package com.qihoo360.replugin;

public class RePluginConfig {

    public RePluginConfig setVerifySign(boolean verify) {
        return this;
    }

    public RePluginConfig setMoveFileWhenInstalling(boolean move) {
        return this;
    }
}
