/*
 * Daily check-in page that keeps the last sign-in day and the streak length in the private
 * preferences file "sign_in". sign() records today at most once per calendar day. It extends the
 * streak when the last sign-in was yesterday and otherwise restarts it at 1. update() then shows
 * the streak and disables the button once today is signed.
 */
package com.pelverix.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelverix.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 签到：每天签一次，记下连续签到的天数（存在本机）
 */
public class SignDetailActivity extends ShelfPageActivity {

    private static final String PREFS = "sign_in";

    private TextView stateView;

    private Button signButton;

    public static Intent createIntent(Activity activity) {
        return new Intent(activity, SignDetailActivity.class);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setPageTitle(getString(R.string.shelf_page_sign));
        LinearLayout box = new LinearLayout(this);
        box.setOrientation(LinearLayout.VERTICAL);
        // 16dp converted to pixels for the current screen density.
        int pad = (int) (16 * getResources().getDisplayMetrics().density);
        box.setPadding(pad, pad, pad, pad);
        stateView = new TextView(this);
        box.addView(stateView);
        signButton = new Button(this);
        signButton.setText(R.string.shelf_page_sign_button);
        box.addView(signButton);
        setContent(box);
        signButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sign();
            }
        });
        update();
    }

    private SharedPreferences prefs() {
        return getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    private static String day(long millis) {
        // Days are compared as yyyy-MM-dd strings in the device's default time zone.
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date(millis));
    }

    private void sign() {
        SharedPreferences p = prefs();
        long now = System.currentTimeMillis();
        String today = day(now);
        // Already signed today, so nothing changes.
        if (today.equals(p.getString("last_day", null))) {
            return;
        }
        String yesterday = day(now - 24L * 60 * 60 * 1000);
        // A streak of 3 ending yesterday becomes 4. A gap of one day or more, or no stored day at
        // all, resets the streak to 1.
        int days = yesterday.equals(p.getString("last_day", null)) ? p.getInt("days", 0) + 1 : 1;
        p.edit().putString("last_day", today).putInt("days", days).apply();
        update();
    }

    private void update() {
        SharedPreferences p = prefs();
        boolean signed = day(System.currentTimeMillis()).equals(p.getString("last_day", null));
        // Shows 0 when today is not signed, even if an older streak is still stored.
        stateView.setText(getString(R.string.shelf_page_sign_days, signed ? p.getInt("days", 0) : 0));
        signButton.setEnabled(!signed);
    }
}
