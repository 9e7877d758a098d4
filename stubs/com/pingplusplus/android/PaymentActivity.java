// Billing stand-in for Ping++'s payment screen (reached as the alias .wxapi.WXPayEntryActivity):
// nothing is paid here, so it answers "cancel" (or "fail" for a bad charge) unless a test says otherwise.
package com.pingplusplus.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

public class PaymentActivity extends Activity {
    private static final String EXTRA_CHARGE = "com.pingplusplus.android.PaymentActivity.CHARGE";
    private static boolean answerPaid;

    // Only tests call this; it stays in force until a test sets it back to false.
    public static void answerPaidForTest(boolean paid) {
        answerPaid = paid;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String result, error;
        try {
            new JSONObject(String.valueOf(getIntent().getStringExtra(EXTRA_CHARGE)));
            result = answerPaid ? "success" : "cancel";
            error = answerPaid ? "" : "user_cancelled";
        } catch (JSONException e) {
            result = "fail";
            error = "invalid_charge";
        }
        Intent data = new Intent();
        data.putExtra("pay_result", result);
        data.putExtra("error_msg", error);
        setResult(RESULT_OK, data);
        finish();
    }
}
