/*
 * Takes an amount typed by the user, shows the discounted amount as the user types, and passes the
 * typed amount and the orderId on to BeginRPPayActivity. The discount comes from the discountRate
 * string extra, read as a fraction. Without that extra, neither the discount text nor a discounted
 * amount is shown.
 */
package net.tellafen.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import java.math.BigDecimal;

import net.tsz.afinal.FinalActivity;
import net.tsz.afinal.annotation.view.ViewInject;
import net.tellafen.R;
import net.tellafen.customview.CustomTitleView;
import net.tellafen.utils.ToastUtil;

public class RepairPayActivity extends FinalActivity {
	
	/**
	 * Discounted amount, rounded half up to two decimals and recomputed on every edit.
	 */
	private BigDecimal shouldPayAmount;
	
	@ViewInject(id=R.id.tv_shouldpay)
	TextView tv_shouldpay;
	@ViewInject(id=R.id.et_pay)
	EditText et_pay;
	@ViewInject(id = R.id.tv_discountrate)
	TextView tv_discountrate;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_repairpay);
		initView();
	}

	private void initView() {
		CustomTitleView customTitle = (CustomTitleView) findViewById(R.id.customTitle);
		customTitle.setIv_title_title("支付");
		customTitle.getIv_left_button().setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
		if(getIntent().getStringExtra("discountRate")!=null){
			// The rate is scaled to tenths and truncated. For example, "0.85" gives 8.5, which
			// becomes 8.
			int discountTenths = (int) (10 * Float.parseFloat(getIntent().getStringExtra("discountRate")));
			tv_discountrate.setText("线上支付享受"+discountTenths+"折优惠");
		}
		
		et_pay.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				if(!TextUtils.isEmpty(et_pay.getText())&&s!=null&&getIntent().getStringExtra("discountRate")!=null){
					// Prefixing "0" lets input such as ".5" parse as 0.5. For example, 100 at a
					// rate of 0.85 shows 85.0.
					float discountedAmount = Float.parseFloat("0" + s)*Float.parseFloat(getIntent().getStringExtra("discountRate"));
					shouldPayAmount = new BigDecimal(discountedAmount);
					shouldPayAmount = shouldPayAmount.setScale(2, BigDecimal.ROUND_HALF_UP);
					tv_shouldpay.setText(""+shouldPayAmount.floatValue());
				}
				// Clearing the field also clears the shown amount.
				if(TextUtils.isEmpty(et_pay.getText())){
					tv_shouldpay.setText("");
				}
			}
			
			@Override
			public void afterTextChanged(Editable s) {
			}
		});
	}

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_topay:
			if(TextUtils.isEmpty(et_pay.getText())){
				ToastUtil.show(RepairPayActivity.this, "请填写支付金额~");
				return;
			}
			Intent intent = new Intent(RepairPayActivity.this, BeginRPPayActivity.class);
			// Passes on the amount exactly as typed, before the discount, not shouldPayAmount.
			intent.putExtra("originFee", et_pay.getText().toString());
			intent.putExtra("orderId", getIntent().getStringExtra("orderId"));
			startActivity(intent);
			
			break;
		default:
			break;
		}
	}

}
