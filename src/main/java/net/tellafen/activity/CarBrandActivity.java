/*
 * Lets the user pick a car brand and then one of its models, and hands both back to the caller as
 * result extras. On creation it posts for the brand catalogue, whose result object maps each
 * letter A to Z to an array of brand objects with name, icon and models fields. Once the catalogue
 * arrives, initSortList builds a list with one group per letter and keeps every group expanded.
 * Tapping a brand slides in a second list of that brand's models; tapping a model returns
 * RESULT_OK with carbrand and carmodel and finishes. The letter bar at the side jumps to a group
 * and shows the touched letter in a centered popup.
 */
package net.tellafen.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ExpandableListView.OnChildClickListener;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.io.File;

import net.tsz.afinal.FinalBitmap;
import net.tsz.afinal.FinalHttp;
import net.tsz.afinal.http.AjaxCallBack;
import net.tsz.afinal.http.AjaxParams;
import net.tellafen.R;
import net.tellafen.customview.AsortList.AssortView;
import net.tellafen.customview.AsortList.AssortView.OnTouchAssortListener;
import net.tellafen.helper.CommonTools;
import net.tellafen.utils.ToastUtil;

import org.json.JSONArray;
import org.json.JSONObject;

public class CarBrandActivity extends Activity {
	/**
	 * Group order of the brand list: a group's index is its position here, and the same letter is
	 * the key into carData, so group i reads carData[sort[i]].
	 */
	private String[] sort = new String[] { "A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K", "L", "M", "N", "O",
			"P", "Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z" };
	private AssortView assortView;
	private ExpandableListView eListView;
	private CarBrandAdapter adapter;
	private View secondMenu;
	private FinalHttp http;
	/**
	 * Result object of the catalogue response; it stays null until the request succeeds, and the
	 * list adapter is created only after it is set.
	 */
	private JSONObject carData;
	/**
	 * Key of the last tapped brand written as group_child, e.g. 2_5; each tap compares against it
	 * to tell a repeated tap from a new one, and it is empty when nothing is selected.
	 */
	private String curSelectedPosition = "";
	/**
	 * Group and child of the highlighted brand, -1 when none; getChildView shows the arrow only on
	 * the row that matches both.
	 */
	private int selectGroupPosition = -1;
	private int selectChildPosition = -1;
	private TextView tv_carbrand;
	private String carbrand;
	private String carmodel;
	/**
	 * True from the moment the model menu starts sliding in until its slide-out animation ends.
	 */
	private boolean isSecondMenuShow = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_car_brand);
		init();
	}

	private void init() {
		((TextView) findViewById(R.id.tv_title)).setText("选择品牌车系");
		assortView = (AssortView) findViewById(R.id.assort);
		http = new FinalHttp();
		getCarModel();
		// When launched with isAdd, the cancel button is hidden.
		if (getIntent().getBooleanExtra("isAdd", false)) {
			findViewById(R.id.iv_cancle).setVisibility(View.GONE);
		}

	}

	/**
	 * Back returns RESULT_CANCELED with no data, while cancel returns RESULT_OK with the launch
	 * intent carrying cancle=true, so a caller must check that extra before reading a brand.
	 */
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_back:
			setResult(RESULT_CANCELED);
			CarBrandActivity.this.finish();
			break;
		case R.id.iv_cancle:
			Intent intent = getIntent();
			intent.putExtra("cancle", true);
			setResult(RESULT_OK, intent);
			CarBrandActivity.this.finish();
			break;
		default:
			break;
		}
	}

	private void getCarModel() {
		AjaxParams params = new AjaxParams();
		// The token header is set on the shared http instance, so later requests made through it
		// carry it as well.
		http.addHeader("x-token", CommonTools.getUserToken(CarBrandActivity.this));

		http.post("https://carwash.example/api/2.0/car-models", params, new AjaxCallBack<String>() {
			@Override
			public void onSuccess(String t) {
				super.onSuccess(t);
				Log.i("tag", t + "model");
				try {
					JSONObject jsonObject = new JSONObject(t);
					// A missing or non-object result throws here and ends in the same failure
					// toast as a network error, leaving the list unbuilt.
					carData = jsonObject.getJSONObject("result");
					initSortList();
				} catch (Exception e) {
					e.printStackTrace();
					ToastUtil.show(CarBrandActivity.this, "加载车系数据失败,请重试");
				}

			}
			@Override
			public void onFailure(Throwable t, int errorNo, String strMsg) {
				super.onFailure(t, errorNo, strMsg);
				Log.i("tag", "" + strMsg);
				ToastUtil.show(CarBrandActivity.this, "加载车系数据失败,请重试");
			}
		});
	}

	/**
	 * Fills the model list with the given models array and slides it in from the right; the menu
	 * view is looked up once and reused on later taps.
	 */
	private void popSecondMenu(final JSONArray data, final String car_brand) {
		if (secondMenu == null) {
			secondMenu = findViewById(R.id.lv_secondMenu);
		}
		SecondMenuAdapter adapter = new SecondMenuAdapter(CarBrandActivity.this, data);
		ListView secondMenuList = (ListView) secondMenu.findViewById(R.id.lv_secondMenuList);
		secondMenuList.setAdapter(adapter);
		// 显示并播放动画效果
		secondMenu.setVisibility(View.VISIBLE);
		playAnimation(secondMenu, true, null);
		isSecondMenuShow = true;
		secondMenuList.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The model name is read from the tapped row's text view, and the brand comes from
				// the carbrand field set by the last brand tap.
				if (data != null && car_brand!=null) {
					carmodel = ((TextView) view.findViewById(R.id.tv_text)).getText().toString();
					Intent intent = getIntent();
					intent.putExtra("carbrand", carbrand);
					intent.putExtra("carmodel", carmodel);
					setResult(RESULT_OK, intent);
					// Selection is cleared before the menu is dismissed, because dismissSecondMenu
					// refreshes the brand list and the arrow should then disappear.
					selectChildPosition = -1;
					selectGroupPosition = -1;
					dismissSecondMenu();
					CarBrandActivity.this.finish();
				}
			}
		});
	}
	/**
	 * Refreshes the brand list first, then slides the menu out; the view is hidden and the flag
	 * cleared only when the animation ends, so isSecondMenuShow stays true during the 300 ms
	 * slide.
	 */
	private void dismissSecondMenu() {
		adapter.notifyDataSetChanged();
		playAnimation(secondMenu, false, new AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {

			}

			@Override
			public void onAnimationRepeat(Animation animation) {

			}

			@Override
			public void onAnimationEnd(Animation animation) {
				secondMenu.setVisibility(View.GONE);
				isSecondMenuShow = false;
			}
		});
	}

	/**
	 * Slides v horizontally by its own width: popping moves it from one width to the right (1) to
	 * its place (0), dismissing moves it from 0 to 1, over 300 ms with no vertical movement.
	 */
	private void playAnimation(View v, boolean isPop, AnimationListener animationListener) {
		TranslateAnimation translateAnimation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, isPop?1f:0f,
				Animation.RELATIVE_TO_SELF, isPop?0f:1f, Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF,
				0f);
		translateAnimation.setDuration(300);
		v.clearAnimation();
		v.startAnimation(translateAnimation);
		v.setAnimation(translateAnimation);
		if (animationListener != null) {
			translateAnimation.setAnimationListener(animationListener);
		}
		// Refreshes the brand list 350 ms later, just after the 300 ms slide has finished, so
		// arrow changes show once the menu has moved.
		v.postDelayed(new Runnable() {

			@Override
			public void run() {
				adapter.notifyDataSetChanged();
			}
		}, 350);
	}

	private void initSortList() {
		eListView = (ExpandableListView) findViewById(R.id.elist);
		assortView = (AssortView) findViewById(R.id.assort);
		// The adapter is created only now because its counts read carData; all 26 groups are
		// expanded so the list reads as one letter-sectioned list, with letters that have no
		// brands giving empty groups.
		eListView.setAdapter(adapter = new CarBrandAdapter());
		int count = adapter.getGroupCount();
		for (int i = 0; i < count; i++) {
			eListView.expandGroup(i);
		}
		eListView.setOnChildClickListener(new OnChildClickListener() {

			@Override
			public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition,
					long id) {
				selectChildPosition = childPosition;
				selectGroupPosition = groupPosition;
				tv_carbrand = (TextView) v.findViewById(R.id.tv_brand);
				// Tapping the same brand again toggles its model menu, e.g. tapping 0_1 twice
				// opens and then closes it; tapping a different brand opens its menu at once and
				// remembers the new key.
				String selectedPosition = groupPosition + "_" + childPosition;
				if (curSelectedPosition.equals(selectedPosition)) {
					if (isSecondMenuShow) {
						// 如果Menu是显示状态,则关闭它
						dismissSecondMenu();
						curSelectedPosition = "";
						selectChildPosition = -1;
						selectGroupPosition = -1;
					} else {// 在Menu不显示状态中点击,将Menu显示出来
						final TextView carBrand = (TextView) v.findViewById(R.id.tv_brand);
						carbrand = carBrand.getText().toString();
						try {
							// A missing letter, index or models key is caught and printed, and the
							// tap then shows no menu.
							final JSONArray data = carData.getJSONArray(sort[groupPosition]).getJSONObject(childPosition)
									.getJSONArray("models");
							popSecondMenu(data, tv_carbrand.getText().toString());
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				} else {// 如果不一样
					final TextView carBrand = (TextView) v.findViewById(R.id.tv_brand);
					carbrand = carBrand.getText().toString();
					try {
						final JSONArray data = carData.getJSONArray(sort[groupPosition]).getJSONObject(childPosition)
								.getJSONArray("models");
						popSecondMenu(data, tv_carbrand.getText().toString());
					} catch (Exception e) {
						e.printStackTrace();
					}
					curSelectedPosition = selectedPosition;
				}

				// Returning false leaves the click unconsumed by this listener.
				return false;
			}
		});

		// The letter popup and its layout belong to this listener and are reused while the finger
		// stays on the bar; lifting dismisses the popup and drops it, so the next touch creates a
		// new one.
		assortView.setOnTouchAssortListener(new OnTouchAssortListener() {
			View layoutView = LayoutInflater.from(CarBrandActivity.this).inflate(R.layout.alert_dialog_menu_layout,
					null);
			TextView text = (TextView) layoutView.findViewById(R.id.content);
			PopupWindow popupWindow;

			@Override
			public void onTouchAssortListener(String str) {
				// Linear search for the touched letter in sort; if no letter matches, the loop
				// ends with selectPosition equal to sort.length.
				int selectPosition = 0;
				for (int length = sort.length; selectPosition < length; selectPosition++) {
					if (sort[selectPosition].equals(str)) {
						break;
					}
				}
				if (selectPosition != -1) {
					eListView.setSelectedGroup(selectPosition);
				}
				if (null != popupWindow) {
					text.setText(str);
				} else {
					popupWindow = new PopupWindow(layoutView, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
							false);
					popupWindow.showAtLocation(getWindow().getDecorView(), Gravity.CENTER, 0, 0);
				}
				text.setText(str);
			}

			@Override
			public void onTouchAssortUP() {
				if (null != popupWindow)
					popupWindow.dismiss();
				popupWindow = null;
			}
		});

	}

	/**
	 * Shows the image at url using a file cache under the app's external files directory, named
	 * after the last path segment of url, e.g. a url ending in logos/audi.png is cached as
	 * car_brand_cache/audi.png; a cached file is decoded directly, otherwise it is downloaded into
	 * that path.
	 */
	private void showImage(final ImageView imageView, final String url) {
		String fileName = url.split("/")[url.split("/").length - 1];
		imageView.setTag(url);
		File cacheDir = new File(getExternalFilesDir(null).getAbsolutePath() + "/car_brand_cache");
		if (!cacheDir.exists()) {
			cacheDir.mkdirs();
		}
		File cacheFile = new File(cacheDir.getAbsolutePath() + "/" + fileName);
		if (cacheFile.exists()) {
			Bitmap bmp = BitmapFactory.decodeFile(cacheDir.getAbsolutePath() + "/" + fileName);
			imageView.setImageBitmap(bmp);
		} else {
			http.download(url, cacheDir.getAbsolutePath() + "/" + fileName, new AjaxCallBack<File>() {
				@Override
				public void onSuccess(File t) {
					super.onSuccess(t);
					Log.i("tag", "download_suc");
					// The view was tagged with its url, so a download that finishes after the view
					// has been rebound to another url leaves it untouched.
					if (url.equals(imageView.getTag())) {
						imageView.setImageBitmap(BitmapFactory.decodeFile(t.getAbsolutePath()));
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
	 * Adapter for the model menu: one row per element of the models array, each showing that
	 * element's name field.
	 */
	class SecondMenuAdapter extends BaseAdapter {
		private Context context;
		private JSONArray data;

		public SecondMenuAdapter(Context c, JSONArray data) {
			context = c;
			this.data = data;
		}

		@Override
		public int getCount() {
			return data.length();
		}

		@Override
		public Object getItem(int position) {
			// Returns null when position is out of range, since the exception is caught.
			Object obj = null;
			try {
				obj = data.get(position);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return obj;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@SuppressLint("InflateParams")
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = LayoutInflater.from(context).inflate(R.layout.sencond_menu_item, null);
			}
			TextView textView = (TextView) convertView.findViewById(R.id.tv_text);
			try {
				textView.setText(data.getJSONObject(position).getString("name"));
			} catch (Exception e) {
				e.printStackTrace();
			}
			return convertView;
		}

	}

	/**
	 * Expandable adapter over carData: one group per letter in sort, whose children are that
	 * letter's brand objects.
	 */
	class CarBrandAdapter extends BaseExpandableListAdapter {
		private FinalBitmap fb;

		@Override
		public int getGroupCount() {
			return sort.length;
		}

		@Override
		public int getChildrenCount(int groupPosition) {
			// Letters missing from carData count as 0 children; a value that is not an array is
			// printed and also counted as 0.
			if (carData.has(sort[groupPosition])) {
				try {
					return carData.getJSONArray(sort[groupPosition]).length();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			return 0;
		}

		@Override
		public Object getGroup(int groupPosition) {
			Object data = null;
			try {
				data = carData.getJSONArray(sort[groupPosition]);
			} catch (Exception e) {
				// A failed lookup returns a new placeholder object instead of null.
				data = new Object();
			}
			return data;
		}

		@Override
		public Object getChild(int groupPosition, int childPosition) {
			Object data = null;
			try {
				data = carData.getJSONArray(sort[groupPosition]).getJSONObject(childPosition);
			} catch (Exception e) {
				data = new Object();
			}
			return data;
		}

		@Override
		public long getGroupId(int groupPosition) {
			return groupPosition;
		}

		@Override
		public long getChildId(int groupPosition, int childPosition) {
			return childPosition;
		}

		@Override
		public boolean hasStableIds() {
			return true;
		}

		@SuppressLint("InflateParams")
		@Override
		public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
			// Group rows are inflated without any text and made clickable.
			if (convertView == null) {
				convertView = LayoutInflater.from(CarBrandActivity.this).inflate(R.layout.list_group_item, null);
				convertView.setClickable(true);
			}
			return convertView;
		}

		@SuppressLint("InflateParams")
		@Override
		public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView,
				ViewGroup parent) {
			if (convertView == null) {
				convertView = LayoutInflater.from(CarBrandActivity.this).inflate(R.layout.list_car_model_item, null);
			}
			// Views are recycled, so the arrow, name, icon and letter header are all set again on
			// every call.
			View arrow = convertView.findViewById(R.id.arrow);
			try {
				arrow.setVisibility(groupPosition == selectGroupPosition && childPosition == selectChildPosition ? View.VISIBLE : View.GONE);
				TextView carBrand = (TextView) convertView.findViewById(R.id.tv_brand);

				JSONObject brandData = carData.getJSONArray(sort[groupPosition]).getJSONObject(childPosition);
				carBrand.setText(brandData.getString("name"));

				ImageView iconImageView = (ImageView) convertView.findViewById(R.id.iv_icon);
				fb = FinalBitmap.create(CarBrandActivity.this);
				// Icon paths in the data are relative, so the server host is prefixed before
				// display.
				fb.display(iconImageView, "http://carwash.example" + brandData.getString("icon"));

				// The first brand of each letter shows the letter as an inline header, since the
				// group rows carry no text; other rows hide it.
				if (childPosition == 0) {
					TextView groupName = (TextView) convertView.findViewById(R.id.tv_group);
					groupName.setText(sort[groupPosition]);
					groupName.setVisibility(View.VISIBLE);
				} else {
					convertView.findViewById(R.id.tv_group).setVisibility(View.GONE);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return convertView;
		}

		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition) {
			return true;
		}

	}

}
