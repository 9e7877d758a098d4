/*
 * Lets the user pick a car colour from the presets in CarColorUtil or type a custom one, and
 * returns the choice to the calling screen as a result Intent. ColorAdapter lists one row per
 * preset plus a final "other" row. Picking a preset returns its index and name. The other row
 * first switches itself into an edit box with a confirm button, and confirming returns index -1
 * with the typed text. The back and cancel buttons finish with RESULT_CANCELED or with a "cancle"
 * flag.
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
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import net.tellafen.R;
import net.tellafen.utils.CarColorUtil;
import net.tellafen.utils.ToastUtil;

public class ChooseColorActivity extends Activity {

	/**
	 * Supplies two arrays that are read in step by position: colorID holds the background
	 * resources and colorName holds the display names.
	 */
	private CarColorUtil carcolorUtil;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_choose_color);
		init();
	}

	private void init() {
		((TextView) findViewById(R.id.tv_title)).setText("添加车辆颜色");
		carcolorUtil=new CarColorUtil();
		ListView colorList = (ListView) findViewById(R.id.lv_colors);
		colorList.setAdapter(new ColorAdapter());
		colorList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Excludes the final "other" row, whose own buttons handle its clicks.
				if(position<carcolorUtil.colorID.length
						){
					Intent intent = getIntent();
					intent.putExtra("colorIndex", position);
					intent.putExtra("colorName", carcolorUtil.colorName[position]);
					setResult(RESULT_OK, intent);
					finish();
				}
				
			}
		});
		// Screens opened with isAdd=true do not offer the cancel button.
		if(getIntent().getBooleanExtra("isAdd", false)) {
			findViewById(R.id.iv_cancle).setVisibility(View.GONE);
		}
	}

	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.iv_back:
			setResult(RESULT_CANCELED);
			finish();
			break;
		// Unlike the back path's RESULT_CANCELED, cancel finishes with RESULT_OK and cancle=true.
		case R.id.iv_cancle:
			Intent intent = getIntent();
			intent.putExtra("cancle", true);
			setResult(RESULT_OK,intent );
			finish();
			break;
		default:
			break;
		}
	}

	class ColorAdapter extends BaseAdapter {

		/**
		 * Set once by the other button and never cleared, so after the first tap the last row
		 * stays in edit mode for the adapter's lifetime.
		 */
		private boolean isChooseOther = false;
		
		@Override
		public int getCount() {
			// One more row than there are presets. Example: with 10 colours there are 11 rows,
			// positions 0–9 are presets and position 10 is the "other" row.
			return carcolorUtil.colorID.length + 1;
		}

		@Override
		public Object getItem(int position) {
			return carcolorUtil.colorID[position];
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view;
			// A new view is inflated on every call and convertView is never reused, so a preset
			// row is never drawn on an "other" layout or the reverse.
			if(position < carcolorUtil.colorID.length) {
				view = LayoutInflater.from(ChooseColorActivity.this).inflate(R.layout.list_color_item, null);
				view.findViewById(R.id.color_tag).setBackgroundResource(carcolorUtil.colorID[position]);
				((TextView) view.findViewById(R.id.tv_color_name)).setText(carcolorUtil.colorName[position]);
			} else {
				view = LayoutInflater.from(ChooseColorActivity.this).inflate(R.layout.list_color_other_item, null);
				final View other = view.findViewById(R.id.btn_other);
				final EditText otherColor = (EditText) view.findViewById(R.id.et_other_color);
				View confirm = view.findViewById(R.id.btn_confirm);
				// The other button and the edit-mode widgets are shown in turn: while
				// isChooseOther is false only the button appears, and afterwards only the edit box
				// and confirm.
				other.setVisibility(isChooseOther ? View.GONE : View.VISIBLE);
				confirm.setVisibility(isChooseOther ? View.VISIBLE : View.GONE);
				otherColor.setVisibility(isChooseOther ? View.VISIBLE : View.GONE);
				if(isChooseOther)
				{
					otherColor.setFocusable(true);
					otherColor.setFocusableInTouchMode(true);
					otherColor.requestFocus();
					otherColor.requestFocusFromTouch();
				}
				confirm.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						String strColor = otherColor.getText().toString();
						if(strColor == null || "".equals(strColor)) {
							ToastUtil.show(ChooseColorActivity.this, "颜色不能为空");
						} else {
							Intent intent = getIntent();
							// An index of -1 marks a custom name that has no entry in
							// CarColorUtil.
							intent.putExtra("colorIndex", -1);
							intent.putExtra("colorName", strColor);
							setResult(RESULT_OK, intent);
							finish();
						}
					}
				});
				other.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						isChooseOther = true;
						// Redrawing the list makes getView render the last row in edit mode and
						// give the edit box focus.
						notifyDataSetChanged();
					}
				});
			}
			return view;
		}
		
	}
}
