/*
 * Screen for entering a car's displacement, production year and mileage, where displacement and
 * year live in the shared ACache rather than in fields. They are picked in CapacityActivity and
 * CarFactoryDateActivity, and the year label is reread from the cache when the date screen
 * returns. The save button appears only once an intent with misAdd arrives through onNewIntent;
 * saving then either posts an update, when that intent has Completion, or caches the mileage and
 * opens RepairAddCarInfoActivity. Leaving with back always writes Completion=false to the cache.
 */
package net.tellafen.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import net.tsz.afinal.FinalActivity;
import net.tsz.afinal.FinalHttp;
import net.tsz.afinal.annotation.view.ViewInject;
import net.tsz.afinal.http.AjaxCallBack;
import net.tsz.afinal.http.AjaxParams;
import net.tellafen.R;
import net.tellafen.customview.CustomTitleView;
import net.tellafen.helper.CommonTools;
import net.tellafen.utils.ACache;
import net.tellafen.utils.ToastUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class CarDetailActivity extends FinalActivity {

	/**
	 * Shared key-value cache; this screen reads capacity, cardate, carId and carversion and writes
	 * Completion and kilometre.
	 */
	private ACache mCache;

	@ViewInject(id = R.id.tv_save)
	TextView tv_save;
	@ViewInject(id = R.id.rl_capacity, click = "onClick")
	RelativeLayout rl_capacity;
	@ViewInject(id = R.id.rl_cardate, click = "onClick")
	RelativeLayout rl_cardate;
	@ViewInject(id = R.id.ll_completion)
	LinearLayout ll_completion;
	@ViewInject(id = R.id.tv_date)
	TextView tv_date;
	@ViewInject(id = R.id.tv_capacity)
	TextView tv_capacity;
	@ViewInject(id = R.id.et_kilo)
	EditText et_kilo;

	private CustomTitleView customTitle;
	private ProgressDialog progressDialog;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_cardetail);
		initView();
		isCompletion();
	}

	/**
	 * The completion block is shown only when the launching intent has Completion=true.
	 */
	private void isCompletion() {
		if (getIntent().getBooleanExtra("Completion", false)) {
			ll_completion.setVisibility(View.VISIBLE);
		}
	}

	/**
	 *  物理按键返回键，用于区别自动填充和主动添加车辆信息
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			mCache.put("Completion", "false");
			Log.i("TAG", mCache.getAsString("Completion"));
			finish();
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onBackPressed() {
		mCache.put("Completion", "false");
		Log.i("TAG", mCache.getAsString("Completion"));
		super.onBackPressed();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Save setup happens only here, so a launch that goes only through onCreate shows no save
		// button.
		setCarDetail(intent);
	}

	/**
	 *  设置在选择车辆生产日期后显示的信息
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Runs for every result code, including a cancelled pick, and shows whatever year is then
		// cached.
		tv_date.setText(mCache.getAsString("cardate") + "年");
	}

	private void initView() {
		customTitle = (CustomTitleView) findViewById(R.id.customTitle);
		customTitle.setIv_title_title("车辆详情");
		customTitle.getIv_left_button().setOnClickListener(new OnClickListener() {

			/**
			 * 左上角返回键（等同手机返回键），用于区别自动填充和主动添加车辆信息
			 */
			@Override
			public void onClick(View view) {
				onBackPressed();
			}
		});
		// The cache has to exist before a back press or a save tap, since both use it.
		mCache = ACache.get(this);
		progressDialog = new ProgressDialog(this);
		progressDialog.setMessage("保存信息中");
	}

	/**
	 * Acts only when the intent has misAdd; the save handler keeps this intent, so its Completion
	 * extra decides between update and add at tap time.
	 */
	private void setCarDetail(final Intent intent) {
		if (intent.getBooleanExtra("misAdd", false)) {
			tv_save.setVisibility(View.VISIBLE);
			customTitle.getIv_right_button().setBackgroundResource(R.drawable.common_selector);
			customTitle.getIv_right_button().setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View view) {
					// The dialog is dismissed on every exit path below: missing input, server
					// error, parse failure, network failure and success.
					progressDialog.show();
					/**
					 * 判断是否所有必要信息都已输入
					 */
					if (TextUtils.isEmpty(mCache.getAsString("capacity")) || TextUtils.isEmpty(mCache.getAsString("cardate")) || TextUtils.isEmpty(et_kilo.getText())) {
						progressDialog.dismiss();
						ToastUtil.show(CarDetailActivity.this, "请补全您的车辆详情~");
						return;
					}
					if (intent.getBooleanExtra("Completion", false)) {
						/**
						 * 更新车辆信息
						 */
						FinalHttp http = new FinalHttp();
						http.addHeader("x-token", CommonTools.getUserToken(CarDetailActivity.this));
						AjaxParams params = new AjaxParams();
						params.put("carId", mCache.getAsString("carId"));
						params.put("version", mCache.getAsString("carversion"));
						Log.i("TAG", mCache.getAsString("carversion") + "********");
						params.put("displacement", mCache.getAsString("capacity"));
						params.put("year", mCache.getAsString("cardate"));
						params.put("mileage", et_kilo.getText().toString());
						http.post("https://carwash.example/api/3.0/car-update", params, new AjaxCallBack<String>() {

							@Override
							public void onSuccess(String t) {
								super.onSuccess(t);
								Log.i("TAG", t + "********updatesucceed");
								try {
									JSONObject jsonObject = new JSONObject(t);
									// A response without result is treated as a server error, and
									// its error.message is shown to the user.
									if (!jsonObject.has("result")) {
										progressDialog.dismiss();
										ToastUtil.show(CarDetailActivity.this, jsonObject.getJSONObject("error").getString("message"));
										return;
									}
									JSONObject resultObject = jsonObject.getJSONObject("result");
									String carId = resultObject.getString("carId");
									Toast.makeText(CarDetailActivity.this, "你要更新的carId是:" +carId, Toast.LENGTH_LONG).show();
								} catch (JSONException e) {
									e.printStackTrace();
									progressDialog.dismiss();
									return;
								}
								progressDialog.dismiss();
								// Only a parsed success returns RESULT_OK and closes this screen.
								CarDetailActivity.this.setResult(RESULT_OK);
								CarDetailActivity.this.finish();
							}

							@Override
							public void onFailure(Throwable t, int errorNo, String strMsg) {
								super.onFailure(t, errorNo, strMsg);
								Log.i("TAG", strMsg + "********updatefailed");
								progressDialog.dismiss();
							}
						});
					} else {
						/**
						 * 跳转到添加车辆信息界面
						 */
						Intent intent = new Intent(CarDetailActivity.this, RepairAddCarInfoActivity.class);
						// Mileage is passed through the cache under kilometre rather than as an
						// extra.
						mCache.put("kilometre", et_kilo.getText().toString());
						intent.putExtra("misAdd", true);
						mCache.put("Completion", "false"); // 将状态值存放到本地
						progressDialog.dismiss();
						startActivity(intent);
					}
				}
			});
			rl_cardate.setVisibility(View.VISIBLE);
			// Year and displacement labels are filled from the cache when save is set up.
			tv_date.setText(mCache.getAsString("cardate") + "年");
			tv_capacity.setText(mCache.getAsString("capacity"));
		}
	}

	public void onClick(View view) {
		switch (view.getId()) {
		/**
		 * 跳转到车辆生产日期界面，回传日期
		 */
		case R.id.rl_cardate:
			Intent intent = new Intent(CarDetailActivity.this, CarFactoryDateActivity.class);
			intent.putExtra("fromlist", true); // 加个标识 做回传用
			// Request code 0; onActivityResult then rereads the year from the cache.
			startActivityForResult(intent, 0);
			break;
		/**
		 * 跳转到车辆排量界面
		 */
		case R.id.rl_capacity:
			// Started without a result, so nothing here refreshes the displacement label when it
			// returns.
			Intent intentCapacity = new Intent(CarDetailActivity.this, CapacityActivity.class);
			startActivity(intentCapacity);
		}
	}

}
