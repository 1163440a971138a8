/*
 * Lets the user buy VIP with their balance. onCreate shows the cached balance and loads the plan
 * list, showPlans turns each plan into a button, and openVip sends the chosen plan id to
 * PayService. On success the screen finishes with RESULT_OK and echoes the chapter index it was
 * opened with; a NotEnoughGold failure shows the amount needed instead. The recharge button opens
 * R1Activity for a result, and returning from it refreshes the balance line.
 */
package com.pelverix.activity;

import common.ToastUtil;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.pelverix.R;
import com.pelverix.base.BaseRoboAsyncTask;
import com.pelverix.base.SupperActivity;
import com.pelverix.model.User;
import com.pelverix.util.AccountUtils;

import roboguice.inject.InjectView;
import services.PayService;

/**
 * 开通VIP：服务器的VIP档位，用余额开通（服务器扣费并记下到期时间）。余额不足时服务器拒绝，提示去充值。
 * 开通后以 RESULT_OK 关闭，extra "start_chapter_id_index" 为打开时给的章节位置。
 */
public class OpenVipActivity extends SupperActivity implements View.OnClickListener {

    /**
     * The same key is used for the incoming extra and for the result extra, so callers read back
     * the index they passed.
     */
    private static final String KEY_INDEX = "start_chapter_id_index";

    private static final int REQUEST_RECHARGE = 1;

    @InjectView(R.id.act_open_vip_back)
    View backView;

    @InjectView(R.id.act_open_vip_gold)
    TextView goldView;

    @InjectView(R.id.act_open_vip_plans)
    LinearLayout plansLayout;

    @InjectView(R.id.act_open_vip_recharge)
    View rechargeView;

    /**
     * @param chapterIndex 开通后要读的章节在列表中的位置
     * @param from         从哪里打开
     */
    public static Intent createIntent(Context context, int chapterIndex, String from) {
        Intent intent = new Intent(context, OpenVipActivity.class);
        intent.putExtra(KEY_INDEX, chapterIndex);
        intent.putExtra("from", from);
        return intent;
    }

    @Override
    protected int getContentView() {
        return R.layout.act_open_vip;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        backView.setOnClickListener(this);
        rechargeView.setOnClickListener(this);
        showGold();
        new BaseRoboAsyncTask<Object>(this) {
            @Override
            protected Object run() throws Exception {
                return new PayService().loadVipPlans();
            }

            @Override
            protected void onSuccess(Object o) throws Exception {
                super.onSuccess(o);
                showPlans((JsonArray) o);
            }
        }.execute();
    }

    private void showGold() {
        User user = AccountUtils.getUser();
        // With no user, both gold and coupons show as 0.
        int gold = user != null ? user.getAndroidGoldNum() : 0;
        int coupon = user != null ? user.getCoupon() : 0;
        goldView.setText("余额：" + gold + "金币，" + coupon + "代金券");
    }

    private void showPlans(JsonArray plans) {
        // Clears the old buttons so a second load does not duplicate plans.
        plansLayout.removeAllViews();
        for (JsonElement e : plans) {
            // Each plan must be an object with string id, string name and integer gold fields.
            // Example: name "Month" and gold 300 gives the label "Month  300金币".
            final JsonObject plan = e.getAsJsonObject();
            Button button = new Button(this);
            button.setBackgroundResource(R.drawable.sh_buy_btn);
            button.setTextColor(getResources().getColor(R.color.buy_btn_text));
            button.setText(plan.get("name").getAsString() + "  " + plan.get("gold").getAsInt() + "金币");
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openVip(v, plan.get("id").getAsString());
                }
            });
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            // LayoutParams margins are in pixels, so the gap is 12 px whatever the screen density.
            lp.topMargin = 12;
            plansLayout.addView(button, lp);
        }
    }

    private void openVip(final View button, final String planId) {
        // Disabling the tapped button blocks a second request for it while this one runs.
        button.setEnabled(false);
        new BaseRoboAsyncTask<Object>(this) {
            @Override
            protected Object run() throws Exception {
                return new PayService().openVip(planId);
            }

            @Override
            protected void onSuccess(Object o) throws Exception {
                super.onSuccess(o);
                ToastUtil.show(getApplicationContext(), "VIP开通成功");
                Intent data = new Intent();
                // Without the extra the echoed index is 0.
                data.putExtra(KEY_INDEX, getIntent().getIntExtra(KEY_INDEX, 0));
                setResult(RESULT_OK, data);
                finish();
            }

            @Override
            protected void onException(Exception e) throws RuntimeException {
                // Only a shortage is handled here; every other error goes to the base handling.
                if (e instanceof PayService.NotEnoughGold) {
                    ToastUtil.show(getApplicationContext(), "余额不足，需" + ((PayService.NotEnoughGold) e).getNeedGold() + "金币，请先充值");
                } else {
                    super.onException(e);
                }
            }

            @Override
            protected void onFinally() throws RuntimeException {
                // Runs after success or failure: the button is re-enabled and the balance line is
                // read again from AccountUtils.
                super.onFinally();
                button.setEnabled(true);
                showGold();
            }
        }.execute();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any result from the recharge screen, including cancel, refreshes the balance.
        if (requestCode == REQUEST_RECHARGE) {
            showGold();
        }
    }

    @Override
    public void onClick(View v) {
        if (v == backView) {
            finish();
        } else if (v == rechargeView) {
            // Passes this class's name and waits for the result under REQUEST_RECHARGE.
            startActivityForResult(R1Activity.createIntent(this, getClass().getName()), REQUEST_RECHARGE);
        }
    }
}
