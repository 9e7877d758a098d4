/*
 * Runs the payment step for an existing order: the user picks one of two methods, the server
 * creates a charge, a separate payment screen takes the payment, and the server is then told of
 * the success. Tapping the confirm button calls pay(), which calls getPayParam(). That posts
 * orderId, gateway and originFee, and on success it opens the payment screen with
 * startActivityForResult. onActivityResult reads pay_result. For "success" it posts orderId and a
 * channel code, then shows a toast and opens IndexActivity. payCode is the shared state: the click
 * handler sets it, and the drawing, request-building and result code all read it.
 */
package net.tellafen.activity;

import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import net.tsz.afinal.FinalActivity;
import net.tsz.afinal.FinalHttp;
import net.tsz.afinal.http.AjaxCallBack;
import net.tsz.afinal.http.AjaxParams;
import net.tellafen.R;
import net.tellafen.customview.CustomTitleView;
import net.tellafen.helper.CommonTools;
import net.tellafen.utils.ToastUtil;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 支付页面
 *
 * 直接在本类发起Http Request
 *
 */
public class BeginRPPayActivity extends FinalActivity {
	/**
	 * -1 means no method is chosen; otherwise it is ALIPAY or WECHATPAY. onActivityResult reads it
	 * again after the payment screen returns, so it must still hold the method that was paid with.
	 */
	private int payCode = -1;
	/**
	 * Holds the JSON text of result.charge from the order-pay response, which is handed to the
	 * payment screen.
	 */
	private String charge = "";
	private ProgressDialog progressDialog;
	private String orderId;
	private FinalHttp http;
	/**
	 * The fee in cents as a decimal string, computed once in initView and sent as originFee.
	 */
	private String originFee;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_beginrppay);
		
		initView();
	}
	
	
	/**
	 * Links startActivityForResult in getPayParam to the check here; results with any other
	 * request code are ignored.
	 */
	private static final int REQUEST_CODE_PAYMENT = 0;    //请求码
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == REQUEST_CODE_PAYMENT) {
			if (resultCode == RESULT_OK) { //支付页面返回处理
				// pay_result is expected to be one of the three values listed below; any other
				// value falls through and shows no message.
				String result = data.getExtras().getString("pay_result");
				/* 处理返回值
				 * "success" - payment succeed
				 * "fail"    - payment failed
				 * "cancel"  - user canceld
				 */
				String errorMsg = data.getExtras().getString("error_msg"); // 错误信息
				Log.i("TAG", errorMsg+"   payment");
				String paymentChannel = "";
				if(result.equals("success")){
					FinalHttp http = new FinalHttp();
					http.addHeader("x-token", CommonTools.getUserToken(this));

					AjaxParams params=new AjaxParams();
					Log.i("TAG", orderId+"orderID");
					params.put("orderId",orderId);
					// The channel code depends on payCode: "140" is sent when ALIPAY was chosen
					// and "130" when WECHATPAY was chosen.
					if (payCode==ALIPAY) {//支付宝支付
						paymentChannel = "140";
					} else if (payCode==WECHATPAY) {//微信支付
						paymentChannel = "130";
					}
					params.put("paymentGateway", paymentChannel);
					http.post("https://app-backend.example/api/3.0/fix-order-pay-success", params, new AjaxCallBack<String>() {

						@Override
						public void onSuccess(String s) {
							super.onSuccess(s);
							Log.i("TAG", s+"suc_pay_succeed");
							JSONObject jsonObject=null;
							try {
								jsonObject = new JSONObject(s);
								// Any reply that has a result key counts as confirmed; a reply
								// without one shows nothing to the user.
								if (jsonObject.has("result")) {
									ToastUtil.show(BeginRPPayActivity.this,"支付成功,您可以前往订单列表查看订单状态~");
									Intent intent=new Intent(BeginRPPayActivity.this,IndexActivity.class);
									startActivity(intent);
								}
							} catch (JSONException e1) {
								e1.printStackTrace();
							}
						}

						@Override
						public void onFailure(Throwable t, int errorNo, String strMsg) {
							super.onFailure(t, errorNo, strMsg);
							Log.i("TAG", strMsg+"failed");
						}
					});
				}else if(result.equals("cancel")){
					ToastUtil.show(this,"支付已取消");
				}
				else if(result.equals("fail")){
					ToastUtil.show(this,"支付失败,请重试");
				}
				errorMsg = data.getExtras().getString("error_msg"); // 错误信息
			}
		}
	}

	private void initView() {
		CustomTitleView customTitleView=(CustomTitleView)findViewById(R.id.customTitle);
		customTitleView.setIv_title_title("支付");
		customTitleView.getIv_left_button().setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
		// The order id comes from the launching intent and is sent in both the pay request and the
		// success request.
		orderId=getIntent().getStringExtra("orderId");
		progressDialog = new ProgressDialog(this);
		progressDialog.setProgressStyle(5);
		// Because the dialog can't be cancelled, it stays up until a request callback dismisses
		// it.
		progressDialog.setCancelable(false);
		http = new FinalHttp();
		// Putting "0" in front lets a value such as ".5" parse as 0.5. For example, "12.5" becomes
		// "012.5", then 12.5, then 1250.0 after multiplying by 100, which rounds to 1250 and is
		// stored as "1250".
		originFee=""+Math.round(Float.parseFloat("0" + getIntent().getStringExtra("originFee"))*100);
	}
	
	/** progressDialog 的show与dismiss */
	private void showProgress() {
		progressDialog.setMessage("请稍候");	
		progressDialog.show();
	}
	
	private void dismissProgress() {
		progressDialog.dismiss();
	}

	/**
	 * 选择图标的勾勾. 支付宝wechat 二选一
	 */
	private void layoutChooser() {
		ImageView chooseAlipay = (ImageView) findViewById(R.id.iv_alipay_choose);
		// Both icons are drawn from payCode alone, so at most one appears chosen, and -1 leaves
		// both unchosen.
		chooseAlipay.setImageResource(payCode == ALIPAY ? R.drawable.ic_car_choose
				: R.drawable.ic_car_unchoose);
		ImageView chooseWechat = (ImageView) findViewById(R.id.iv_wechat_choose);
		chooseWechat.setImageResource(payCode != WECHATPAY ? R.drawable.ic_car_unchoose
				: R.drawable.ic_car_choose);
	}

 	/**
	 * 发出支付请求,并等待callback对返回结果进行验证
	 */
	private void pay() {
		getPayParam();
	}
	
	/**
	 * Maps payCode to a gateway name and posts the order for a charge. On success it starts the
	 * payment screen, whose result arrives in onActivityResult.
	 */
	private void getPayParam() {
		// gateway：渠道参数
		String gateway = null;
		if (payCode == ALIPAY) {//支付宝支付
            gateway = "alipay";
		} else if (payCode == WECHATPAY) {//微信支付
			gateway = "wx";
		} else {
			ToastUtil.show(this, "支付参数出错");
		}
		Log.i("TAG", gateway+"gateway");
		// When payCode matches neither method, gateway stays null, so only the toast appears and
		// no request is sent.
		if (gateway!=null) {
			FinalHttp http = new FinalHttp();
			http.addHeader("x-token", CommonTools.getUserToken(this));

			AjaxParams params=new AjaxParams();
			params.put("orderId", orderId);										//订单id
			params.put("gateway", gateway);							            //支付渠道参数
			Log.i("TAG", originFee + "*****" + orderId);
			params.put("originFee", originFee);											//原价（分）
			
			http.post("https://app-backend.example/api/3.0/fix-order-pay/pingpp", params, new AjaxCallBack<String>() {
				
				@Override
				public void onSuccess(String s) {
					super.onSuccess(s);
					Log.i("TAG", s+"suc");
					JSONObject jsonObject=null;
					try {
						jsonObject=new JSONObject(s);
						if (jsonObject.has("result")) {
							// The charge is the nested result.charge object turned back into text.
							// The target is WXPayEntryActivity under this app's own package name,
							// and the charge travels under the extra key that screen reads. The
							// progress dialog is closed before the screen starts.
							Log.i("TAG",jsonObject.getJSONObject("result").getJSONObject("charge").toString());							charge = jsonObject.getJSONObject("result").getJSONObject("charge").toString();
							Intent intent = new Intent();
							String packageName = getPackageName();
							ComponentName componentName = new ComponentName(packageName, packageName + ".wxapi.WXPayEntryActivity");
							intent.setComponent(componentName);
							intent.putExtra("com.pingplusplus.android.PaymentActivity.CHARGE", charge);
							dismissProgress();
							startActivityForResult(intent, REQUEST_CODE_PAYMENT);
						}else if (jsonObject.has("error")) {
							ToastUtil.show(BeginRPPayActivity.this, ""+jsonObject.getJSONObject("error").getString("message"));
							dismissProgress();
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				
				@Override
				public void onFailure(Throwable t, int errorNo, String strMsg) {
					super.onFailure(t, errorNo, strMsg);
					Log.i("TAG", strMsg+"fail");
					dismissProgress();
				}
			});
		}
	}


	private static final int ALIPAY = 0;
	private static final int WECHATPAY = 1;

	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.iv_alipay_choose:
				// Tapping an option toggles it: if ALIPAY is already chosen, another tap sets -1,
				// and if WECHATPAY was chosen, the tap switches to ALIPAY.
				payCode = (payCode != ALIPAY) ? ALIPAY : -1;
				layoutChooser();
				break;
			case R.id.iv_wechat_choose:
				payCode = (payCode != WECHATPAY) ? WECHATPAY : -1;
				layoutChooser();
				break;
			case R.id.btn_confirm:
				// Confirm needs a chosen method. Otherwise it shows the progress dialog, which the
				// request callbacks later dismiss.
				if (payCode == -1) {
					ToastUtil.show(this, "请选择支付方式");
				} else {
					showProgress();
					pay();
				}
				break;
			case R.id.iv_back:
				finish();
				break;
			default:
				break;
		}
	}
}
