/*
 * Shows a user's avatar from app-private storage, returning false and leaving the view untouched
 * when the user, id or view is missing, the file is absent, or decoding fails.
 */
package com.pelverix.fragment;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.core.sdk.ui.imageview.CircleImageView;
import com.pelverix.model.User;

import java.io.File;

/**
 * 个人中心
 */
public class UserCenterFragment {

    /**
     * 显示存在本机的头像（files/avatar/用户id.jpg）
     *
     * @return 有本机头像并已显示
     */
    public static boolean loadLocalAvatar(User user, CircleImageView imageView) {
        if (user == null || user.getUserID() == null || imageView == null) {
            return false;
        }
        File f = new File(new File(imageView.getContext().getFilesDir(), "avatar"), user.getUserID() + ".jpg");
        if (!f.isFile()) {
            return false;
        }
        // decodeFile gives null for data it cannot decode, which the next check turns into false.
        Bitmap bm = BitmapFactory.decodeFile(f.getAbsolutePath());
        if (bm == null) {
            return false;
        }
        imageView.setImageBitmap(bm);
        return true;
    }
}
