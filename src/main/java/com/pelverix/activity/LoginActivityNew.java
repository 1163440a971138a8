/*
 * Supplies the system account type under which signed-in users are stored, and an intent that
 * opens this login screen; the class adds no lifecycle code of its own to Activity.
 */
package com.pelverix.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

/**
 * 登录页。登录后的用户存为系统账户，类型为 getAccountType()
 */
public class LoginActivityNew extends Activity {

    public static String getAccountType() {
        return "com.pelverix.account";
    }

    public static Intent createIntent(Context context) {
        return new Intent(context, LoginActivityNew.class);
    }
}
