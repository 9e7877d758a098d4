/*
 * Collects a rating and a written evaluation for a repair order and posts them with the orderId
 * extra from the launching intent. The three opinion rows set rate to 30, 20 or 10, and each tap
 * recolours all three icons and labels so only the tapped row is highlighted. Submitting needs
 * both a rate and non-empty text. After a successful reply the screen finishes with RESULT_OK;
 * otherwise it stays open.
 */
package net.tellafen.activity;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import net.tsz.afinal.FinalActivity;
import net.tsz.afinal.FinalHttp;
import net.tsz.afinal.annotation.view.ViewInject;
import net.tsz.afinal.http.AjaxCallBack;
import net.tsz.afinal.http.AjaxParams;
import net.tellafen.R;
import net.tellafen.customview.CustomTitleView;
import net.tellafen.helper.CommonTools;
import net.tellafen.helper.JsonParser;
import net.tellafen.utils.ToastUtil;

public class RepairOrderDetailActivity extends FinalActivity {
	
	/**
	 * Shown on submit and dismissed on a validation failure and on either network outcome.
	 */
	private ProgressDialog progressDialog;

	/**
	 * The click attribute sends taps on these views to onClick below.
	 */
	@ViewInject(id = R.id.ll_highopinion, click = "onClick")
	LinearLayout ll_highopinion;
	@ViewInject(id = R.id.ll_midopinion, click = "onClick")
	LinearLayout ll_midopinion;
	@ViewInject(id = R.id.ll_lowopinion, click = "onClick")
	LinearLayout ll_lowopinion;
	@ViewInject(id = R.id.iv_highopinion)
	ImageView iv_highopinion;
	@ViewInject(id = R.id.tv_highopinion)
	TextView tv_highopinion;
	@ViewInject(id = R.id.iv_midopinion)
	ImageView iv_midopinion;
	@ViewInject(id = R.id.tv_midopinion)
	TextView tv_midopinion;
	@ViewInject(id = R.id.iv_lowopinion)
	ImageView iv_lowopinion;
	@ViewInject(id = R.id.tv_lowopinion)
	TextView tv_lowopinion;

	@ViewInject(click = "onClick", id = R.id.btn_submitevalution)
	Button btn_submitevalution;
	@ViewInject(id = R.id.et_evalution)
	EditText et_evalution;
	
	/**
	 * 0 means nothing has been chosen yet, which blocks submission.
	 */
	private int rate = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_repairorderdetail);
		initView();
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
		progressDialog.setMessage("正在提交评论~");
	}

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_submitevalution:
			// The dialog is shown before validation, so the failure path has to dismiss it again
			// before showing the toast.
			progressDialog.show();
			if(rate==0||TextUtils.isEmpty(et_evalution.getText())){
				progressDialog.dismiss();
				ToastUtil.show(RepairOrderDetailActivity.this, "请补全您的评论~");
				break;
			}
			submitEva();
			break;
		case R.id.ll_highopinion:
			// Each branch sets all three icon and label pairs, so the previous choice is cleared
			// without being tracked.
			rate = 30;
			iv_highopinion.setBackgroundResource(R.drawable.ico_favourablecomment_sel);
			tv_highopinion.setTextColor(getResources().getColor(R.color.red));
			iv_midopinion.setBackgroundResource(R.drawable.ico_appraise_nor);
			tv_midopinion.setTextColor(getResources().getColor(R.color.color_gray));
			iv_lowopinion.setBackgroundResource(R.drawable.ico_negativecomment_nor);
			tv_lowopinion.setTextColor(getResources().getColor(R.color.color_gray));
			break;
		case R.id.ll_midopinion:
			rate = 20;
			iv_highopinion.setBackgroundResource(R.drawable.ico_appraise_nor);
			tv_highopinion.setTextColor(getResources().getColor(R.color.color_gray));
			iv_midopinion.setBackgroundResource(R.drawable.ico_favourablecomment_sel);
			tv_midopinion.setTextColor(getResources().getColor(R.color.red));
			iv_lowopinion.setBackgroundResource(R.drawable.ico_negativecomment_nor);
			tv_lowopinion.setTextColor(getResources().getColor(R.color.color_gray));
			break;
		case R.id.ll_lowopinion:
			rate = 10;
			iv_highopinion.setBackgroundResource(R.drawable.ico_appraise_nor);
			tv_highopinion.setTextColor(getResources().getColor(R.color.color_gray));
			iv_midopinion.setBackgroundResource(R.drawable.ico_appraise_nor);
			tv_midopinion.setTextColor(getResources().getColor(R.color.color_gray));
			iv_lowopinion.setBackgroundResource(R.drawable.ico_negativecomment_sel);
			tv_lowopinion.setTextColor(getResources().getColor(R.color.red));
			break;
		default:
			break;
		}
	}

	private void submitEva() {
		// A new client is created on each submit, carrying the user token as the x-token header.
		// rate is sent as its decimal string, so 30 becomes "30".
		FinalHttp http = new FinalHttp();	
		http.addHeader("x-token",CommonTools.getUserToken(RepairOrderDetailActivity.this));
		AjaxParams params = new AjaxParams();
		params.put("orderId", getIntent().getStringExtra("orderId"));
		params.put("evaluation", et_evalution.getText().toString());
		params.put("rate", rate+"");
		http.post("https://app.example/api/3.0/fix-order-evaluate", params, new AjaxCallBack<String>() {
			@Override
			public void onSuccess(String s) {
				super.onSuccess(s);
				Log.i("TAG", s+"***evaluationsucceed");
				progressDialog.dismiss();
				// Success means the parsed reply has a result key. Anything else shows a toast and
				// keeps the entered text so the user can retry.
				if (!JsonParser.parseJSONRegister(s).containsKey("result")) {
					ToastUtil.show(RepairOrderDetailActivity.this, "评论提交失败,请重试~");
					return;
				}
				setResult(RESULT_OK);
				finish();
			}

			@Override
			public void onFailure(Throwable t, int errorNo, String strMsg) {
				super.onFailure(t, errorNo, strMsg);
				Log.i("TAG", strMsg+"***evaluationfailed");
				// A network failure only closes the dialog. No message is shown and the screen
				// stays open.
				progressDialog.dismiss();
			}
		});
	}

}
