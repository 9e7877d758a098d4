/*
 * Shows the details of one repair order and drives the next step on it. onCreate builds the screen
 * and opens a loading dialog, then setOrderDetail posts the intent's orderId and fills the text
 * views, avatars and the pay, evaluate and my-evaluation panels from the JSON reply. The reply
 * also stores orderId and discountRate in fields, which onClick later hands to the pay screen, so
 * paying works only after a detail load has succeeded. Submitting an evaluation opens another
 * screen for a result, and a RESULT_OK return reloads the details. showImage caches downloaded
 * avatars under the app cache directory and decodes them downsampled.
 */
package net.tellafen.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.File;

import net.tsz.afinal.FinalActivity;
import net.tsz.afinal.FinalHttp;
import net.tsz.afinal.annotation.view.ViewInject;
import net.tsz.afinal.http.AjaxCallBack;
import net.tsz.afinal.http.AjaxParams;
import net.tellafen.R;
import net.tellafen.customview.CustomTitleView;
import net.tellafen.helper.CommonTools;
import net.tellafen.utils.ToastUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class OrderItemRepairCarActivity extends FinalActivity {

	/**
	 * Replaced by a new client on every setOrderDetail call; showImage downloads through whichever
	 * instance the latest detail load created, so it must run only after setOrderDetail has
	 * assigned this field.
	 */
	private FinalHttp http;

	@ViewInject(id = R.id.tv_dakajishiname)
	TextView tv_dakajishiname;
	@ViewInject(id = R.id.rl_v)
	RelativeLayout rl_v;
	@ViewInject(id = R.id.tv_level)
	TextView tv_level;
	@ViewInject(id = R.id.tv_rateCount)
	TextView tv_rateCount;
	@ViewInject(id = R.id.tv_price)
	TextView tv_price;
	@ViewInject(id = R.id.tv_creattime)
	TextView tv_creattime;
	@ViewInject(id = R.id.tv_mobile)
	TextView tv_mobile;
	@ViewInject(id = R.id.tv_cardetail)
	TextView tv_cardetail;
	@ViewInject(id = R.id.tv_ordersn)
	TextView tv_ordersn;
	@ViewInject(id = R.id.tv_ordertime)
	TextView tv_ordertime;
	@ViewInject(id = R.id.tv_problem)
	TextView tv_problem;
	@ViewInject(id = R.id.tv_introduction)
	TextView tv_introduction;
	@ViewInject(id = R.id.tv_discountrate)
	TextView tv_discountrate;

	@ViewInject(id = R.id.iv_dakaavatar)
	ImageView iv_dakaavatar;
	@ViewInject(id = R.id.ll_evaluate)
	LinearLayout ll_evaluate;
	@ViewInject(id = R.id.ll_pay)
	LinearLayout ll_pay;
	@ViewInject(id = R.id.ll_myevalution)
	LinearLayout ll_myevalution;
	@ViewInject(id = R.id.iv_finish)
	ImageView iv_finish;
	@ViewInject(click = "onClick", id = R.id.btn_submitevalution)
	Button btn_submitevalution;

	// evalution
	@ViewInject(id = R.id.tv_evaluation)
	TextView tv_evaluation;
	@ViewInject(id = R.id.tv_evatime)
	TextView tv_evatime;
	@ViewInject(id = R.id.tv_nickname)
	TextView tv_nickname;
	@ViewInject(id = R.id.iv_avatar)
	ImageView iv_avatar;
	@ViewInject(id = R.id.tv_rate)
	TextView tv_rate;
	/**
	 * Taken from the server reply, not from the intent, and null until a detail load succeeds;
	 * onClick checks it before opening the pay screen.
	 */
	private String orderId;
	/**
	 * Raw rate string from the reply, kept as is so the pay screen receives the same value the
	 * label was computed from.
	 */
	private String discountRate;
	/**
	 * Shown once in initView; both callbacks of the detail request dismiss it, and reloads from
	 * onActivityResult do not show it again.
	 */
	private ProgressDialog progressDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_orderitemrepaircar);
		initView();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The request code is not checked, so any child screen that returns RESULT_OK triggers a
		// full reload; this is how a submitted evaluation switches the panels to my-evaluation.
		if (resultCode == RESULT_OK) {
			setOrderDetail();
		}
	}

	@Override
	public void onBackPressed() {
		// With isOrder set, the index screen is started before the normal back handling closes
		// this one, so back lands on the index rather than on whatever opened this screen.
		if (getIntent().getBooleanExtra("isOrder", false)) {
			Intent intent = new Intent(this, IndexActivity.class);
			startActivity(intent);
		}
		super.onBackPressed();
	}

	private void initView() {
		CustomTitleView customTitle = (CustomTitleView) findViewById(R.id.customTitle);
		customTitle.setIv_title_title("订单详情");
		customTitle.getIv_left_button().setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});

		progressDialog = new ProgressDialog(this);
		progressDialog.setMessage("加载中~");
		progressDialog.show();

		setOrderDetail();
	}

	private void setOrderDetail() {
		http = new FinalHttp();
		// The token header travels with the detail request and, since showImage reuses this
		// client, with the avatar downloads too.
		http.addHeader("x-token", CommonTools.getUserToken(this));
		AjaxParams ajaxParams = new AjaxParams();
		ajaxParams.put("orderId", getIntent().getStringExtra("orderId"));
		http.post("https://carservice.example/api/3.0/fix-order-detail", ajaxParams, new AjaxCallBack<String>() {
			@Override
			public void onSuccess(String s) {
				super.onSuccess(s);
				Log.i("TAG", s + "***orderdetailsucceed");
				try {
					JSONObject jobj = new JSONObject(s);
					// A reply carries either a result object or an error object; the result branch
					// fills the screen, the error branch shows the server's message.
					if (jobj.has("result")) {
						JSONObject result = jobj.getJSONObject("result");
						// Each getString or getJSONObject throws JSONException when its key is
						// missing; the catch below then shows a load-failure toast, and views
						// already filled keep their new text.
						JSONObject order = result.getJSONObject("order");
						tv_ordersn.setText(order.getString("sn"));
						tv_creattime.setText(order.getString("createTime"));
						tv_mobile.setText(order.getString("mobile"));
						tv_ordertime.setText(order.getString("orderTime"));
						tv_problem.setText(order.getString("problem"));
						discountRate = order.getString("discountRate");
						tv_dakajishiname.setText(order.getJSONObject("mechanic").getString("name"));
						// The badge depends only on the key "v" being present; its value is never
						// read.
						if (order.getJSONObject("mechanic").has("v")) {
							rl_v.setVisibility(View.VISIBLE);
						} else {
							rl_v.setVisibility(View.GONE);
						}
						tv_level.setText(order.getJSONObject("mechanic").getString("level"));
						tv_price.setText(order.getJSONObject("mechanic").getString("price"));
						tv_cardetail.setText(order.getJSONObject("car").getString("number") + " " + order.getJSONObject("car").getString("brand") + " " + order.getJSONObject("car").getString("model"));
						tv_rateCount.setText(order.getJSONObject("mechanic").getString("goodrateHighPercent"));
						tv_introduction.setText(order.getJSONObject("mechanic").getString("experience") + " ");
						if (order.getJSONObject("mechanic").has("avatar")) {
							showImage(iv_dakaavatar, order.getJSONObject("mechanic").getString("avatar"));
						}
						orderId = order.getString("orderId");

						if ("20".equals(order.getString("orderState"))) {
							iv_finish.setVisibility(View.VISIBLE);
						}
						// State "10" with pay state "0" shows the pay panel and hides both
						// evaluation panels.
						if ("10".equals(order.getString("orderState")) && "0".equals(order.getString("payState"))) {
							ll_evaluate.setVisibility(View.GONE);
							ll_pay.setVisibility(View.VISIBLE);
							// Defaults to 10 when the reply has no rate; otherwise the rate is
							// scaled by ten and truncated, e.g. "0.8" gives 8.0 and then 8, so the
							// label shows 8.
							int discountRateInt = 10;
							if (!(discountRate == null || discountRate.equals(""))) {
								float rate = Float.parseFloat(discountRate);
								discountRateInt = (int) (rate * 10);
							}
							tv_discountrate.setText("线上支付享受" + discountRateInt + "折优惠");
							ll_myevalution.setVisibility(View.GONE);
						}
						// Runs after the pay branch, so a non-empty evaluateTime hides the pay
						// panel again and shows the stored evaluation whatever the state was.
						if ((order.getString("evaluateTime") != null) && (!order.getString("evaluateTime").equals(""))) {
							ll_pay.setVisibility(View.GONE);
							ll_evaluate.setVisibility(View.GONE);
							ll_myevalution.setVisibility(View.VISIBLE);
							tv_evaluation.setText(order.getString("evaluation"));
							tv_evatime.setText(order.getString("evaluateTime"));
							tv_nickname.setText(order.getJSONObject("user").getString("nickname"));
							if (order.getJSONObject("user").has("avatar")) {
								showImage(iv_avatar, order.getJSONObject("user").getString("avatar"));
							}
							// Only the three rate codes map to a label; any other value leaves
							// tv_rate with its previous text.
							if (order.getString("rate").equals("30")) {
								tv_rate.setText("好评!");
							} else if (order.getString("rate").equals("20")) {
								tv_rate.setText("中评!");
							} else if (order.getString("rate").equals("10")) {
								tv_rate.setText("差评!");
							}
						} else {
							// Without an evaluation, state "20" (the same state that shows
							// iv_finish) opens the evaluate panel.
							if ("20".equals(order.getString("orderState"))) {
								ll_pay.setVisibility(View.GONE);
								ll_evaluate.setVisibility(View.VISIBLE);
								ll_myevalution.setVisibility(View.GONE);
							}
						}
						progressDialog.dismiss();
					} else if (jobj.has("error")) {
						// The reply is parsed a second time here only to reach the error message.
						String message = new JSONObject(s).getJSONObject("error").getString("message");
						ToastUtil.show(OrderItemRepairCarActivity.this, message + "");
						progressDialog.dismiss();
						// This exact server message also opens the login screen after the toast.
						if ("请先登录".equals(message)) {
							Intent itLogin = new Intent(OrderItemRepairCarActivity.this, LoginActivity.class);
							startActivity(itLogin);
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
					ToastUtil.show(OrderItemRepairCarActivity.this, "订单详情加载失败,请重新加载~");
					progressDialog.dismiss();
				}
			}

			@Override
			public void onFailure(Throwable t, int errorNo, String strMsg) {
				super.onFailure(t, errorNo, strMsg);
				Log.i("TAG", strMsg + "******orderdetailfailed");
				ToastUtil.show(OrderItemRepairCarActivity.this, "可能是网络开小差了,请重试~");
				progressDialog.dismiss();
			}
		});
	}

	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.btn_submitevalution:
			// Request code 0; the evaluation screen's RESULT_OK comes back through
			// onActivityResult and reloads the details.
			Intent intent = new Intent(this, RepairOrderDetailActivity.class);
			intent.putExtra("orderId", getIntent().getStringExtra("orderId"));
			startActivityForResult(intent, 0);
			break;
		case R.id.btn_topay:
			// orderId is set only by a successful detail load, so a tap before that just shows the
			// load-failure toast.
			if (orderId == null) {
				ToastUtil.show(this, "订单详情加载失败,请重新加载~");
			} else {
				Intent intentPay = new Intent(this, RepairPayActivity.class);
				intentPay.putExtra("discountRate", discountRate);
				intentPay.putExtra("orderId", orderId);
				startActivity(intentPay);
			}
			break;
		}
	}

	private void showImage(final ImageView imageView, final String url) {
		// The cache name is the last path segment of the URL, e.g. ".../img/abc.png" gives
		// "abc.png", so two URLs ending in the same name share one cache entry.
		String[] separatedPath = url.split("/");
		String fileName = separatedPath[separatedPath.length - 1];
		// The tag records the latest URL for this view; the download callback compares against it
		// so a late download does not overwrite a newer image.
		imageView.setTag(url);
		File cacheDir = new File(getCacheDir().getAbsolutePath() + "/car_brand_cache");
		if (!cacheDir.exists()) {
			cacheDir.mkdirs();
		}
		// A cached file is decoded at once with sample size 10, a fresh download with sample size
		// 8.
		if (new File(cacheDir.getAbsolutePath() + fileName).exists()) {
			imageView.setImageBitmap(getReduceBitmap(cacheDir.getAbsolutePath() + fileName, 10));
		} else {
			http.download(url, cacheDir.getAbsolutePath() + fileName, new AjaxCallBack<File>() {
				@Override
				public void onSuccess(File file) {
					super.onSuccess(file);
					Log.i("tag", "download_suc");
					if (url.equals(imageView.getTag())) {
						imageView.setImageBitmap(getReduceBitmap(file.getAbsolutePath(), 8));
					}
				}

				@Override
				public void onFailure(Throwable t, int errorNo, String strMsg) {
					super.onFailure(t, errorNo, strMsg);
					Log.i("tag", strMsg + "download_fail");
				}
			});
		}
	}

	/**
	 * The decoder keeps one pixel in every scale along each side and rounds inSampleSize down to a
	 * power of two, so both 10 and 8 act as 8: an 800x800 file becomes 100x100.
	 */
	private Bitmap getReduceBitmap(String filePath, int scale) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inSampleSize = scale;
		options.inJustDecodeBounds = false;
		return BitmapFactory.decodeFile(filePath, options);
	}
}
