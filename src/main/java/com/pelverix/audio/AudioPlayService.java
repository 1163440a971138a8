/*
 * Background service whose create and destroy hooks are both empty, so it runs no work of its own.
 */
package com.pelverix.audio;

import com.core.sdk.core.BaseService;

/**
 * 朗读的后台服务：阅读界面开始朗读时给它发事件（发往本类的位置）
 */
public class AudioPlayService extends BaseService {

    @Override
    protected void doCreate() {
    }

    @Override
    protected void doDestroy() {
    }
}
