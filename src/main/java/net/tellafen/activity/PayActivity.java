/*
 * Lets the user pick one of two payment methods for an order and pay for it. onClick toggles
 * payCode between -1 (none), 0 and 1 and redraws the choice icons; confirming posts the intent's
 * orderId and the matching gateway name, takes the charge JSON from the reply and hands it to the
 * app's payment entry activity for a result. onActivityResult reads pay_result from that activity
 * and, on success, reports the order and a gateway code to the server, then opens the home screen
 * with the returned sn and finishes. Layout and init run in onPostCreate, so the views and the
 * dialog exist only after that callback.
 */
package net.tellafen.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import net.tsz.afinal.FinalHttp;
import net.tsz.afinal.http.AjaxCallBack;
import net.tsz.afinal.http.AjaxParams;
import net.tellafen.R;
import net.tellafen.helper.CommonTools;
import net.tellafen.helper.OrderDataHelper;
import net.tellafen.utils.ToastUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class PayActivity extends Activity {

    /**
     * -1 means no method is chosen; 0 and 1 pick the gateway name in getPayParam and the
     * paymentGateway code in onActivityResult, so all three places must stay in step.
     */
    private int payCode = -1;
    private ProgressDialog progressDialog;
    /**
     * Text of the last charge object received, passed on unchanged to the payment activity.
     */
    private String charge = "";
    private FinalHttp http;

    /**
     * Request code shared by startActivityForResult and the check in onActivityResult.
     */
    private static final int REQUEST_CODE_PAYMENT = 0;

    private String orderId;
    /**
     * Starts as the intent's value and is replaced by the sn from the pay-success reply before it
     * goes to the home screen.
     */
    private String sn;

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        setContentView(R.layout.activity_payment);
        init();
    }

    // 支付成功后，通知后台修改支付状态；
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Other request codes and results other than RESULT_OK are ignored without any message.
        if (requestCode == REQUEST_CODE_PAYMENT) {
            if (resultCode == Activity.RESULT_OK) {
                String result = data.getExtras().getString("pay_result");
                Log.i("TAG", data.getExtras().getString("error_msg") + "   payment");
                String paymentGateway = "";
                // 处理返回值
                // "success" - 支付成功
                // "fail" - 支付失败
                // "cancel" - 取消支付
                if (result.equals("success")) {
                    FinalHttp http = new FinalHttp();
                    http.addHeader("x-token", CommonTools.getUserToken(this));
                    AjaxParams params = new AjaxParams();
                    Log.i("TAG", orderId + "orderID");
                    params.put("orderId", orderId);
                    // payCode picks the code reported to the server; if it were -1 the field would
                    // be sent empty.
                    if (payCode == 0) {
                        paymentGateway = "140";
                        // 支付宝支付成功
                    } else if (payCode == 1) {
                        paymentGateway = "130";
                        // 微信支付成功
                    }
                    params.put("paymentGateway", paymentGateway);
                    http.post("https://carservice.example/api/2.0/order-pay-success", params, new AjaxCallBack<String>() {
                        @Override
                        public void onSuccess(String s) {
                            super.onSuccess(s);
                            Log.i("TAG", s + "suc_pay_succeed");
                            try {
                                // If the reply has no result.sn, the user sees a toast and stays
                                // on this screen instead of going home.
                                JSONObject resultJson = new JSONObject(s).getJSONObject("result");
                                sn = resultJson.getString("sn");
                            } catch (JSONException e) {
                                e.printStackTrace();
                                ToastUtil.show(PayActivity.this, "支付结果提交失败,请检查网络");
                                return;
                            }
                            // The home screen receives the sn and an orderSuc flag; this screen
                            // finishes so back does not return to a paid order.
                            Intent intentHome = new Intent(PayActivity.this, HomeActivity.class);
                            intentHome.putExtra("sn", sn);
                            intentHome.putExtra("orderSuc", true);
                            startActivity(intentHome);
                            finish();
                        }

                        @Override
                        public void onFailure(Throwable t, int errorNo, String strMsg) {
                            super.onFailure(t, errorNo, strMsg);
                            Log.i("TAG", strMsg + "failed");
                            ToastUtil.show(PayActivity.this, "支付结果提交失败,请检查网络");
                        }
                    });

                } else if (result.equals("cancel")) {
                    ToastUtil.show(this, "支付已取消");
                } else if (result.equals("fail")) {
                    ToastUtil.show(this, "支付失败,请重试");
                }
                String errorMsg = data.getExtras().getString("error_msg"); // 错误信息
            }
        }
    }

    private void init() {
        orderId = getIntent().getStringExtra("orderId");
        sn = getIntent().getStringExtra("sn");

        ((TextView) findViewById(R.id.tv_title)).setText("支付");

        progressDialog = new ProgressDialog(this);
        progressDialog.setProgressStyle(5);
        // Not cancelable, so the dialog cannot be dismissed while a request runs; every callback
        // of the charge request dismisses it.
        progressDialog.setCancelable(false);

        http = new FinalHttp();
    }

    private void showProgress() {
        progressDialog.setMessage("请稍候");
        progressDialog.show();
    }

    private void dismissProgress() {
        progressDialog.dismiss();
    }

    private void layoutChooser() {
        final ImageView alipayIV = (ImageView) findViewById(R.id.iv_alipay_choose);
        final ImageView wechatIV = (ImageView) findViewById(R.id.iv_wechat_choose);
        // Both icons are redrawn on each change, so at most one shows as chosen.
        alipayIV.setImageResource(payCode == 0 ? R.drawable.ic_car_choose : R.drawable.ic_car_unchoose);
        wechatIV.setImageResource(payCode == 1 ? R.drawable.ic_car_choose : R.drawable.ic_car_unchoose);
    }

    private void pay() {
        getPayParam();
    }

    private void getPayParam() {

        String gateway = null;
        // onClick already blocks payCode -1, so the toast branch here leaves gateway null and no
        // request is sent.
        if (payCode == 0) {
            gateway = "alipay";
        } else if (payCode == 1) {
            gateway = "wx";
        } else {
            ToastUtil.show(this, "支付参数出错");
        }
        Log.i("TAG", gateway + "gateway");

        if (gateway != null) {
            FinalHttp http = new FinalHttp();
            http.addHeader("x-token", CommonTools.getUserToken(this));
            AjaxParams params = new AjaxParams();
            String orderID = getIntent().getStringExtra("orderId");
            params.put("orderId", orderID);
            params.put("gateway", gateway);
            http.post("https://carservice.example/api/2.0/order-pay/pingpp", params, new AjaxCallBack<String>() {
                @Override
                public void onSuccess(String s) {
                    super.onSuccess(s);
                    Log.i("TAG", s + "suc");
                    try {
                        JSONObject jsonObject = new JSONObject(s);
                        if (jsonObject.has("result")) {
                            Log.i("TAG", jsonObject.getJSONObject("result").getJSONObject("charge").toString());
                            charge = jsonObject.getJSONObject("result").getJSONObject("charge").toString();
                            Intent intent = new Intent();
                            String packageName = getPackageName();
                            // The target is built from this app's own package name plus
                            // ".wxapi.WXPayEntryActivity", and the charge goes in under the extra
                            // key shown; the dialog is dismissed before the activity starts.
                            ComponentName componentName = new ComponentName(packageName, packageName + ".wxapi.WXPayEntryActivity");
                            intent.setComponent(componentName);
                            intent.putExtra("com.pingplusplus.android.PaymentActivity.CHARGE", charge);
                            dismissProgress();
                            startActivityForResult(intent, REQUEST_CODE_PAYMENT);
                        } else if (jsonObject.has("error")) {
                            ToastUtil.show(PayActivity.this, "" + jsonObject.getJSONObject("error").getString("message"));
                            dismissProgress();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        ToastUtil.show(PayActivity.this, "支付参数出错");
                        dismissProgress();
                    }
                }

                @Override
                public void onFailure(Throwable t, int errorNo, String strMsg) {
                    // A network failure only closes the dialog; no message is shown.
                    super.onFailure(t, errorNo, strMsg);
                    Log.i("TAG", strMsg + "fail");
                    dismissProgress();
                }
            });

        }
    }

    public void onClick(final View view) {
        switch (view.getId()) {
            case R.id.iv_back:
                finish();
                break;
            case R.id.btn_confirm:
                // Confirming with no method chosen only shows a toast, so the progress dialog and
                // the request start only with payCode 0 or 1.
                if (payCode == -1) {
                    ToastUtil.show(PayActivity.this, "请选择支付方式");
                    return;
                }
                showProgress();
                PayActivity.this.pay();
                break;
            case R.id.iv_alipay_choose:
                // Tapping the chosen method again clears it to -1; tapping the other switches,
                // e.g. payCode 0 and then the second icon gives 1.
                payCode = (payCode == 0) ? -1 : 0;
                layoutChooser();
                break;
            case R.id.iv_wechat_choose:
                payCode = (payCode == 1) ? -1 : 1;
                layoutChooser();
                break;
            case R.id.iv_cancle:
                // Sets the shared isCancel flag on the OrderDataHelper instance before closing, so
                // it stays set for later readers of that instance.
                OrderDataHelper.getInstance(PayActivity.this).isCancel = true;
                finish();
                break;
        }
    }
}
