/*
 * Keeps a local copy of the splash list. load posts the hobby id, device id and channel to
 * /splash/list, downloads missing images, saves the list as list.json and deletes image files no
 * longer listed. getSavedList reads the saved list back, and getImageFile maps a config to its
 * cached image, so a later start needs no network. The shared lock orders list writes, reads and
 * the sweep.
 */
package com.pelverix.task;

import common.FileUtil;
import common.GsonUtil;
import common.HashUtil;

import android.content.Context;

import com.core.sdk.core.Logger;
import com.google.gson.reflect.TypeToken;
import com.pelverix.base.BaseRoboAsyncTask;
import com.pelverix.base.SupperApplication;
import com.pelverix.model.SplashConfig;
import com.pelverix.service.SettingService;
import com.pelverix.util.AccountUtils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import services.ServerApi;

/**
 * 加载开屏列表（/splash/list），存到本机并预先下载各开屏图片，下次启动时开屏不用等网络
 */
public class LoadScreenInfoListTask extends BaseRoboAsyncTask<Object> {

    private static final String TAG = "LoadScreenInfoListTask";

    private static final Type LIST_TYPE = new TypeToken<List<SplashConfig>>() {
    }.getType();

    private static final Object lock = new Object();

    public LoadScreenInfoListTask(Context context) {
        super(context);
    }

    /**
     * @return 开屏列表
     */
    @Override
    protected Object run() throws Exception {
        return load(getContext());
    }

    /**
     * 从服务器取开屏列表，存下，并下载还没有的图片；不再列出的图片删去
     */
    static List<SplashConfig> load(Context context) throws Exception {
        Map<String, Object> body = new HashMap<String, Object>();
        body.put("hobbyId", AccountUtils.getBookClassId());
        body.put("deviceId", SettingService.getAppDeviceId());
        body.put("channel", SupperApplication.getChannelId());
        List<SplashConfig> list = ServerApi.post("/splash/list", body, LIST_TYPE);
        Set<String> images = new HashSet<String>();
        // Images are fetched one by one before the lock is taken. A failed download is logged and
        // its name stays out of the set, so the sweep below deletes any file under that name.
        for (SplashConfig config : list) {
            try {
                images.add(getImageFile(context, config).getName());
            } catch (Exception e) {
                Logger.e(TAG, "splash image " + config.getId(), e);
            }
        }
        synchronized (lock) {
            File dir = getDir(context);
            // Writing list.json_tmp and then renaming means getSavedList reads either the old or
            // the new list, never a partial one.
            File tmp = new File(dir, "list.json_tmp");
            FileUtil.saveFileForText(tmp.getAbsolutePath(), GsonUtil.getGson().toJson(list, LIST_TYPE));
            tmp.renameTo(new File(dir, "list.json"));
            File[] files = dir.listFiles();
            if (files != null) {
                for (File f : files) {
                    // Only names ending in ".img" are swept, so list.json, list.json_tmp and
                    // "_tmp" download files stay.
                    if (f.getName().endsWith(".img") && !images.contains(f.getName())) {
                        f.delete();
                    }
                }
            }
        }
        return list;
    }

    /**
     * @return 存下的开屏列表；还没有取过时为 null
     */
    static List<SplashConfig> getSavedList(Context context) throws Exception {
        synchronized (lock) {
            File file = new File(getDir(context), "list.json");
            if (!file.exists()) {
                return null;
            }
            return GsonUtil.getGson().fromJson(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8), LIST_TYPE);
        }
    }

    /**
     * @return 开屏图片的本机文件，没有时先下载
     */
    static File getImageFile(Context context, SplashConfig config) throws Exception {
        // The name is the MD5 of the image URL plus ".img", so a URL always maps to the same file.
        // An empty file counts as missing and is downloaded again.
        File file = new File(getDir(context), HashUtil.toMd5(config.getImageUrl()) + ".img");
        if (!file.exists() || file.length() == 0) {
            byte[] bytes = ServerApi.download(config.getImageUrl());
            // Writing beside the target and renaming keeps a partial write from appearing under
            // the ".img" name.
            File tmp = new File(file.getAbsolutePath() + "_tmp");
            FileUtil.saveFileForInputStream(tmp.getAbsolutePath(), new ByteArrayInputStream(bytes));
            tmp.renameTo(file);
        }
        return file;
    }

    private static File getDir(Context context) {
        // Lies under the app's private files directory; mkdirs on each call ensures it exists
        // before any read or write.
        File dir = new File(context.getApplicationContext().getFilesDir(), "splash");
        dir.mkdirs();
        return dir;
    }

    @Override
    protected boolean isOpened() {
        return false;
    }
}
