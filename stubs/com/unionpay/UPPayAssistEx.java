// Stand-in for the UnionPay SDK's UPPayAssistEx: starts a payment in the UnionPay payment app.
// Without that app (com.unionpay.uppay) it answers -1 (plugin not installed), as the SDK does.
// With it, the app is started for a result and 0 is answered; the outcome comes back to the
// activity's onActivityResult with the extra "pay_result" (success/fail/cancel). Installing opens
// the app's store page.
package com.unionpay;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public final class UPPayAssistEx {

    private static final String PAY_APP = "com.unionpay.uppay";
    private static final int PLUGIN_NOT_INSTALLED = -1;
    private static final int PLUGIN_VALID = 0;
    private static final int REQUEST_CODE = 10;

    private UPPayAssistEx() {
    }

    public static int startPay(Context context, String spId, String sysProvider, String tn, String mode) {
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(PAY_APP);
        if (intent == null || !(context instanceof Activity)) {
            return PLUGIN_NOT_INSTALLED;
        }
        intent.putExtra("tn", tn);
        intent.putExtra("mode", mode);
        ((Activity) context).startActivityForResult(intent, REQUEST_CODE);
        return PLUGIN_VALID;
    }

    public static void installUPPayPlugin(Context context) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + PAY_APP));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // no store on the device
        }
    }
}
