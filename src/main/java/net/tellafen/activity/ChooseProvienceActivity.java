/*
 * Shows the short province abbreviations used on car licence plates in a grid and returns the
 * tapped one to the calling screen. ProvienceAdapter draws the provinces array, so a grid position
 * is also the array index. Back finishes with RESULT_CANCELED, cancel returns RESULT_OK with a
 * "cancle" flag, and isAdd hides the cancel button.
 */
package net.tellafen.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.TextView;

import net.tellafen.R;

public class ChooseProvienceActivity extends Activity {

	/**
	 * Thirty-four single-character abbreviations. Their order is the grid order and is read by
	 * both the adapter and the click handler.
	 */
	private String provinces[] = new String[] { "京", "沪", "津", "渝", "黑", "吉",
			"辽", "蒙", "冀", "新", "甘", "青", "陕", "宁", "豫", "鲁", "晋", "皖", "鄂",
			"湘", "苏", "川", "黔", "滇", "桂", "藏", "浙", "赣", "粤", "闽", "台", "琼",
			"港", "澳" };
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.acitivty_choose_prience);
		init();
	}
	
	private void init() {
		((TextView) findViewById(R.id.tv_title)).setText("选择车牌号");
		GridView proviences = (GridView) findViewById(R.id.gv_proviences);
		proviences.setAdapter(new ProvienceAdapter());
		proviences.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The chosen abbreviation goes back under the extra key "provience" on the same
				// Intent that started the screen.
				String strProvience = provinces[position];
				Intent intent = getIntent();
				intent.putExtra("provience", strProvience);
				setResult(RESULT_OK, intent);
				finish();
			}
		});
		// Screens opened with isAdd=true do not offer the cancel button.
		if(getIntent().getBooleanExtra("isAdd", false)) {
			findViewById(R.id.iv_cancle).setVisibility(View.GONE);
		}
	}
	
	public void onClick(View view) {
		switch(view.getId()) {
		case R.id.iv_back:
			setResult(RESULT_CANCELED);
			finish();
			break;
		// Cancel is distinguished from back by RESULT_OK plus cancle=true instead of
		// RESULT_CANCELED.
		case R.id.iv_cancle:
			Intent intent = getIntent();
			intent.putExtra("cancle", true);
			setResult(RESULT_OK,intent);
			finish();
			break;
		default:
			break;
		}
	}

	class ProvienceAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return provinces.length;
		}

		@Override
		public Object getItem(int position) {
			return provinces[position];
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Every cell uses the same layout, so a recycled view can be reused and only its text
			// is replaced.
			if(convertView == null) {
				convertView = LayoutInflater.from(ChooseProvienceActivity.this).inflate(R.layout.grid_prience_item, null);
			}
			TextView tvProvience = (TextView) convertView.findViewById(R.id.tv_provience);
			tvProvience.setText(provinces[position]);
			return convertView;
		}
		
	}
	
}
