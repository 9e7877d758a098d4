/*
 * Runs the sign-up screen: the user enters a mobile number, requests an SMS code, types the
 * password twice, enters the code, accepts the terms and submits. One shared textWatcher rereads
 * all four fields and the terms box on each change, and enables submit only when everything is
 * filled in and the passwords match. Requesting a code starts a countdown held in count, which
 * blocks new requests until count is back at 60. Submitting posts the form with the channel code
 * and device model. A "result" reply saves the new user, sets up push and opens the home screen;
 * an "error" reply shows a login/recover dialog or the server's message.
 */
package net.tellafen.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import cn.jpush.android.api.JPushInterface;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.tsz.afinal.FinalActivity;
import net.tsz.afinal.FinalDb;
import net.tsz.afinal.FinalHttp;
import net.tsz.afinal.annotation.view.ViewInject;
import net.tsz.afinal.http.AjaxCallBack;
import net.tsz.afinal.http.AjaxParams;
import net.tellafen.R;
import net.tellafen.classbean.UserBean;
import net.tellafen.customview.CustomTitleView;
import net.tellafen.helper.CommonTools;
import net.tellafen.helper.JsonParser;

/* 注册页面 */
public class RegisterActivity extends FinalActivity {

	@ViewInject(click = "btnClick", id = R.id.btn_request_code)
	// 获取短信验证码
	Button btn_request_code;

	@ViewInject(id = R.id.btn_register_submit)
	// 注册提交
	Button btn_register_submit;

	@ViewInject(id = R.id.et_userid_register)
	// 用户名(手机号)输入框
	EditText et_userid_register;

	@ViewInject(id = R.id.et_pasword_register)
	// 密码输入框
	EditText et_pasword_register;

	@ViewInject(id = R.id.et_pasword_register_confirm)
	// 确认密码输入框
	EditText et_pasword_register_confirm;

	@ViewInject(id = R.id.et_code)
	// 短信验证码输入框
	EditText et_code;

	@ViewInject(id = R.id.iv_clear_register)
	// 用户名(手机号)中"清除"按钮
	ImageView iv_clear_register;

	@ViewInject(id = R.id.iv_psd_invisible_register)
	// 密码后显示/隐藏按钮
	ImageView iv_psd_invisible_register;

	@ViewInject(id = R.id.iv_psd_invisible_register_confirm)
	// 确认密码后显示/隐藏按钮
	ImageView iv_psd_invisible_register_confirm;

	@ViewInject(id = R.id.cb_TOS)
	// 用户使用协议CheckBox
	CheckBox cb_TOS;

	@ViewInject(click = "btnClick", id = R.id.tv_serviceitem)
	// 服务条款
			TextView tv_serviceitem;

	private ProgressDialog progressDialog;// 进度条

	/**
	 * Replaced by a new FinalHttp on every code request and every submit, so it only ever refers
	 * to the latest request.
	 */
	private FinalHttp http;

	/**
	 * Seconds left in the resend countdown; 60 means no countdown is running, and getAuthCode
	 * treats any lower value as busy.
	 */
	private int count = 60;

	// 倒计时
	private void count() {

		// Decrementing before the check means the first call shows 59. Each later call runs one
		// second after the previous one, so the call that takes count from 1 to 0 falls about 59
		// seconds after the first.
		count--;
		btn_request_code.setTextColor(getResources().getColor(R.color.color_gray));
		btn_request_code.setText(count + "后重新发送");

		// While count is positive the method reschedules itself on the button's handler, so a
		// single call drives the whole countdown.
		if (count > 0) {
			btn_request_code.postDelayed(new Runnable() {
				@Override
				public void run() {

					count();

				}
			}, 1000);

		} else {
			btn_request_code.setText("获取短信验证码");
			btn_request_code.setTextColor(getResources().getColor(R.color.color_common_yellow));
			// Resetting to 60 is what lets getAuthCode accept the next request.
			count = 60;
		}
	}

	/** 获取市场号 */
	public static String getChannelCode(Context context) {

		// Reads the CHANNEL meta-data entry from the manifest and falls back to "C_000" when it is
		// absent or cannot be read.
		String code = getMetaData(context, "CHANNEL");
		if (code == null) {
			code = "C_000";
		}
		return code;
	}

	/**
	 * Returns the meta-data value as text, or null. A missing package or a missing meta-data
	 * bundle throws, the exception is swallowed, and the caller gets null.
	 */
	private static String getMetaData(Context context, String key) {
		try {
			ApplicationInfo ai = context.getPackageManager()
					.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
			Object value = ai.metaData.get(key);
			if (value != null) {
				return value.toString();
			}
		} catch (Exception e) {
		}
		return null;
	}

	/** 验证手机号输入正确 */
	public boolean isMobileNO(String mobiles) {
		// Matches the whole input against the pattern held in the PCRE string resource. An invalid
		// pattern or a null input throws and is caught, leaving the result false.
		boolean flag = false;
		try {
			Pattern p = Pattern.compile(getString(R.string.PCRE));
			Matcher m = p.matcher(mobiles);
			flag = m.matches();
		} catch (Exception e) {

		}
		return flag;
	}

	/** 获取验证码 */
	private void getAuthCode() {

		// Taps that arrive during a countdown are ignored silently, because count is below 60
		// then.
		if (count >= 60) {

			String strPhone = et_userid_register.getText().toString();

			// Locally, only an empty number is rejected; any other text is sent as the mobile
			// parameter.
			if ("".equals(strPhone)) {

				Toast.makeText(this, "请输入手机号", Toast.LENGTH_SHORT).show();

			} else {

				// The countdown starts before the request is sent and keeps running whatever the
				// outcome, so after a failure the user must wait for it to end before asking
				// again.
				count();

				http = new FinalHttp();
				AjaxParams params = new AjaxParams();
				params.put("mobile", strPhone);
				params.put("sendType", "sms");
				http.post("https://service.example/api/2.0/verify-code/sms", params, new AjaxCallBack<String>() {

					@Override
					public void onSuccess(String s) {
						// A successful send only logs the reply; the screen does not change.
						super.onSuccess(s);

						Log.d("TAG", s + "");

					}

					@Override
					public void onFailure(Throwable t, int errorNo, String strMsg) {
						super.onFailure(t, errorNo, strMsg);

						Log.d("TAG", strMsg + "");
						Toast.makeText(RegisterActivity.this, "获取验证码失败,请重新获取", Toast.LENGTH_SHORT).show();
					}
				});

			}

		}

	}

	/* 判断两次密码输入一致 */
	private boolean judgePassword() {
		String password = et_pasword_register.getText().toString();
		String confirmPassword = et_pasword_register_confirm.getText().toString();

		// The comparison is exact and case-sensitive. Two empty fields count as a match, but the
		// watcher only calls this after both are non-empty.
		if (password.equals(confirmPassword)) {
			return true;
		}
		return false;

	}

	/* 当一些输入框有输入时才可以提交注册 */
	private void judgeRegister() {
		// One watcher can serve all four fields and the terms box because it rereads every field
		// and the box on each change.
		textWatcher watcher = new textWatcher();
		et_userid_register.addTextChangedListener(watcher);
		et_pasword_register.addTextChangedListener(watcher);
		et_pasword_register_confirm.addTextChangedListener(watcher);
		et_code.addTextChangedListener(watcher);
		// The listener reuses the watcher by passing null, which is fine because afterTextChanged
		// never reads its argument. The anonymous class can capture watcher only because that
		// local is never reassigned.
		cb_TOS.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				watcher.afterTextChanged(null);
			}
		});

	}

	// 检测输入框内容改变
	class textWatcher implements TextWatcher {

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {

		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
		}

		@Override
		public void afterTextChanged(Editable s) {

			boolean hasMobile = et_userid_register.getText().length() > 0;
			boolean hasPassword = et_pasword_register.getText().length() > 0;
			boolean hasConfirm = et_pasword_register_confirm.getText().length() > 0;
			boolean hasCode = et_code.getText().length() > 0;
			boolean acceptsTerms = cb_TOS.isChecked();
			// & evaluates all five checks. Submit is enabled only when all four fields are
			// non-empty, the terms are accepted and the passwords match. Text edits in the four
			// fields and ticking or unticking cb_TOS re-run this check.
			if (hasMobile & hasPassword & hasConfirm & hasCode & acceptsTerms) {

				// With everything filled in, the password match decides the state: "abc" and "abd"
				// leave submit disabled, and "abc" twice enables it.
				btn_register_submit.setEnabled(judgePassword());
			} else {

				btn_register_submit.setEnabled(false);
			}
		}

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The annotated view fields are used by every later step, so the layout must be set first.
		setContentView(R.layout.activity_register);
		initView();

		// 用户名(手机号)输入框的"清除"按钮及密码输入框后的"显示/隐藏"按钮
		CommonTools.editEdittext(et_userid_register, et_pasword_register, iv_clear_register, iv_psd_invisible_register);

		// 确认密码输入框后的"显示/隐藏"按钮
		CommonTools.editEdittext(null, et_pasword_register_confirm, null, iv_psd_invisible_register_confirm);

		// The watcher only reacts to changes, so until the first edit or tick, submit keeps the
		// enabled state the layout gives it.
		judgeRegister();// 判断注册按钮是否可用
	}

	private void initView() {

		// 自定义title
		CustomTitleView customTitleView = (CustomTitleView) findViewById(R.id.customTitle);
		customTitleView.setIv_title_title("注册");

		// The title's left button acts as the system back button.
		customTitleView.getIv_left_button().setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				onBackPressed();
			}
		});

		progressDialog = new ProgressDialog(this);
		progressDialog.setProgressStyle(5);// 设置进度条的形式为圆形转动的进度条
		progressDialog.setMessage("请稍候");

		// 服务条款
		tv_serviceitem.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent(RegisterActivity.this, ServiceItemActivity.class);
				startActivity(intent);
			}
		});

	}

	/**
	 * Dispatches on the tapped view's id; views reach this method through the click attribute of
	 * their ViewInject annotation.
	 */
	public void btnClick(View v) {
		switch (v.getId()) {
		case R.id.iv_clear_register:// 清除用户输入的用户名

			CommonTools.edittextClearBtnClick(et_userid_register, iv_clear_register);
			break;

		case R.id.btn_request_code: // 获取短信验证码

			getAuthCode();
			break;

		case R.id.iv_psd_invisible_register: // 密码后"是否显示密码"按钮

			CommonTools.edittextVisibilityBtnClick(iv_psd_invisible_register, et_pasword_register, this);
			break;

		case R.id.iv_psd_invisible_register_confirm: // 再次输入密码后"是否显示密码"按钮

			CommonTools.edittextVisibilityBtnClick(iv_psd_invisible_register_confirm, et_pasword_register_confirm, this);
			break;

		case R.id.btn_register_submit: // 点击提交注册

			// The dialog opens before the request is sent, and both the success and failure
			// callbacks dismiss it.
			progressDialog.show();

				submitRegister();

			break;

		case R.id.tv_serviceitem:

			Intent itToServiceItem = new Intent(this, AboutMeActivity.class);
			startActivity(itToServiceItem);
			break;
		}

	}

	/* 注册提交状态判断 */
	private void submitRegister() {

		// 获取市场号
		getChannelCode(this);

		// The values are read at submit time, so any edits made after the code was requested are
		// what gets sent.
		String strPhone = et_userid_register.getText().toString();
		String verifyCode = et_code.getText().toString();
		String password = et_pasword_register.getText().toString();
		String channelId = getChannelCode(this);
		String device = android.os.Build.MODEL;
		// An empty model string is replaced with "erro", so the device parameter is never empty.
		if ("".equals(device)) {
			device = "erro";
		}
		Log.d("TAG", "设备型号:" + device);

		AjaxParams params = new AjaxParams();
		params.put("mobile", strPhone);
		params.put("verifyCode", verifyCode);
		params.put("password", password);
		params.put("channelId", channelId);
		params.put("device", device);

		http = new FinalHttp();
		http.post("https://service.example/api/2.0/register", params, new AjaxCallBack<String>() {

			@Override
			public void onFailure(Throwable t, int errorNo, String strMsg) {
				super.onFailure(t, errorNo, strMsg);
				progressDialog.dismiss();
				// Network or HTTP failures show the library's message directly to the user.
				Toast.makeText(RegisterActivity.this, "错误:" + strMsg, Toast.LENGTH_SHORT).show();

			}

			@Override
			public void onSuccess(String s) {
				super.onSuccess(s);

				progressDialog.dismiss();

				// An empty body is reported as a network error instead of being parsed.
				if (!"".equals(s)) {

					Map<String, ?> map = JsonParser.parseJSONRegister(s);

					List<String> MesgList = new ArrayList<String>();
					// Each top-level key of the parsed reply is collected, and only the first one
					// in the map's iteration order decides how the reply is handled.
					for (Map.Entry<?, ?> entry : map.entrySet()) {

						String MesgType = entry.getKey().toString();
						MesgList.add(MesgType);
						Log.d("TAG", MesgList + "");
					}

					if ("result".equals(MesgList.get(0))) {

						Map<?, ?> resultMap = (Map<?, ?>) map.get("result");

						if (resultMap != null && resultMap.size() > 0) {

							// The server's "token" is stored as the user id and its "userId" as
							// the global user id.
							String userId = resultMap.get("token").toString();
							String globalUserId = resultMap.get("userId").toString();

							FinalDb db = FinalDb.create(RegisterActivity.this);
							// Clearing the table before saving leaves exactly one stored user
							// after a successful registration, so the logged count below should
							// read 1.
							db.deleteAll(UserBean.class);// 删除所有

							// 利用AfinalDb保存用户ID/手机号

							String mobile = et_userid_register.getText().toString();// 手机号
							UserBean userBean = new UserBean();
							userBean.setUserId(userId);
							userBean.setMobile(mobile);
							userBean.setGlobalUserId(globalUserId);
							db.save(userBean);
							// 获取这个表的所有记录打印长度
							List<UserBean> userList = db.findAll(UserBean.class);
							Log.e("AfinalOrmDemoActivity", "用户数量：" + (userList != null ? userList.size() : 0));

							/* 推送初始化 */
							CommonTools.pushInit(RegisterActivity.this, JPushInterface.getRegistrationID(RegisterActivity.this));

							Toast.makeText(RegisterActivity.this, "注册成功", Toast.LENGTH_SHORT).show();

							Intent itHome = new Intent(RegisterActivity.this, IndexActivity.class);
							startActivity(itHome);
							// finish removes the sign-up screen, so pressing back on the home
							// screen does not return here.
							finish();
						}

					} else if ("error".equals(MesgList.get(0))) {

						Map<?, ?> erroMsg = (Map<?, ?>) map.get("error");
						String type = erroMsg.get("type").toString();
						// An already-registered number offers two ways on: the login screen or
						// password recovery. Both buttons open the new screen while this one stays
						// in the back stack.
						if ("AlreadyRegistered".equals(type)) {

							new AlertDialog.Builder(RegisterActivity.this)
									.setTitle(null).setMessage("该号码已经注册").setPositiveButton("登陆", new DialogInterface.OnClickListener() {

										@Override
										public void onClick(DialogInterface arg0, int arg1) {
											Intent itLogin = new Intent(RegisterActivity.this, LoginActivity.class);
											startActivity(itLogin);
										}
									}).setNegativeButton("找回密码", new DialogInterface.OnClickListener() {

										@Override
										public void onClick(DialogInterface arg0, int arg1) {
											Intent itChangePassword = new Intent(RegisterActivity.this, ChangePasswordActivity.class);
											startActivity(itChangePassword);
										}
									}).create().show();

						} else if ("FormError".equals(type)) {

							String str = erroMsg.get("message").toString();
							Toast.makeText(RegisterActivity.this, str + "", Toast.LENGTH_SHORT).show();

						}

					}
				} else {

					progressDialog.dismiss();
					Toast.makeText(RegisterActivity.this, "网络错误,请重试", Toast.LENGTH_SHORT).show();
				}

			}
		});

	}
}
