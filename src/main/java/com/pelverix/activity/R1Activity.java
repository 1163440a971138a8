/*
 * Hosts a recharge screen. createIntent builds the launch intent, and onCreate wires the back
 * button and hands the whole decor view to a RechargeController before calling load(). When the
 * controller reports a recharge, the activity returns RESULT_OK with the credited gold under
 * "gold" and finishes. Activity results are forwarded to the controller so that screens it
 * launches can report back to it.
 */
package com.pelverix.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.pelverix.R;
import com.pelverix.base.SupperActivity;

import roboguice.inject.InjectView;

/**
 * 充值页：选档位与支付方式充值（RechargeController）。服务器确认到账后以 RESULT_OK 关闭，extra "gold" 为充到的金币。
 */
public class R1Activity extends SupperActivity implements View.OnClickListener {

    public static final String KEY_FROM = "from";

    @InjectView(R.id.act_recharge_back)
    View backView;

    private RechargeController rechargeController;

    /**
     * @param from 从哪里打开（类名或 "H5" 等）
     */
    public static Intent createIntent(Context context, String from) {
        Intent intent = new Intent(context, R1Activity.class);
        intent.putExtra(KEY_FROM, from);
        // Starting an activity from a non-Activity context, such as an application or service
        // context, needs FLAG_ACTIVITY_NEW_TASK, or startActivity throws.
        if (!(context instanceof android.app.Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        return intent;
    }

    @Override
    protected int getContentView() {
        return R.layout.act_recharge;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        backView.setOnClickListener(this);
        // The controller gets the decor view so it can find its views anywhere in act_recharge. It
        // must exist before onActivityResult forwards to it, and onCreate always runs before that
        // callback.
        rechargeController = new RechargeController(this, getWindow().getDecorView(), new RechargeController.Listener() {
            @Override
            public void onRecharged(int gold) {
                Intent data = new Intent();
                data.putExtra("gold", gold);
                setResult(RESULT_OK, data);
                finish();
            }
        });
        rechargeController.load();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Without this forwarding, results from payment screens the controller started would never
        // reach it.
        rechargeController.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onClick(View v) {
        if (v == backView) {
            finish();
        }
    }
}
