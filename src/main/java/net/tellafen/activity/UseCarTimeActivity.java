/*
 * Lets the user pick a day within the next week and a service time slot before continuing an
 * order. A row of seven weekday and date labels starting from today selects the day, and a wheel
 * lists slots fetched from the server. Every change re-checks that the chosen day and slot lie
 * more than 25 minutes ahead and shows a hint if not. Confirming stores the day plus the slot's
 * server value in the shared OrderDataHelper and opens CarPositionActivity. All date work goes
 * through one Calendar field that moveCalendar resets to "now plus n days" before each read.
 */
package net.tellafen.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.wheel.test.OnWheelChangedListener;
import android.wheel.test.WheelView;
import android.wheel.test.adapter.ArrayWheelAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import net.tsz.afinal.FinalHttp;
import net.tsz.afinal.http.AjaxCallBack;
import net.tellafen.R;
import net.tellafen.helper.CommonTools;
import net.tellafen.helper.OrderDataHelper;
import net.tellafen.utils.ToastUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UseCarTimeActivity extends Activity {

	/**
	 * Shared scratch calendar: each reader moves it first, because the previous caller may have
	 * left it at any offset or at now plus 25 minutes.
	 */
	private Calendar calendar;
	/**
	 * Indexed by DAY_OF_WEEK - 1, since Calendar.SUNDAY is 1; Sunday is therefore index 0.
	 */
	private final String[] weekStr = { "日", "一", "二", "三", "四", "五", "六" };
	/**
	 * Index i of both view arrays shows today plus i days.
	 */
	private final int[] weekId = { R.id.tv_week1, R.id.tv_week2, R.id.tv_week3,
			R.id.tv_week4, R.id.tv_week5, R.id.tv_week6, R.id.tv_week7 };
	private final int[] dateId = { R.id.tv_date1, R.id.tv_date2, R.id.tv_date3,
			R.id.tv_date4, R.id.tv_date5, R.id.tv_date6, R.id.tv_date7 };
	private String[] hours;
	/**
	 * Selected day as an offset from today, 0 to 6; starts at 0 and changes only in the date
	 * branch of onClick.
	 */
	private int dayOffset;
	private FinalHttp http;
	private OrderDataHelper orderDataHelper;
	private WheelView timeChooser;
	private TextView hint;
	/**
	 * Server slots, null until the list arrives; element 0 of each entry is the wheel label and
	 * element 1 is the value stored on confirm, in the same order as the wheel items.
	 */
	private JSONArray jsonArray;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_use_car_time);
		init();
	}

	@Override
	protected void onResume() {
		// Closes this screen on return once the shared cancel flag is set, for example by the
		// cancel button.
		if (orderDataHelper.isCancel) {
			finish();
		}
		super.onResume();
	}

	private void init() {
		((TextView) findViewById(R.id.tv_title)).setText("预约洗车时间");
		http = new FinalHttp();
		orderDataHelper = OrderDataHelper.getInstance(getApplicationContext());
		calendar = Calendar.getInstance();
		calendar.setTime(new Date());
		// Labels start from today's weekday: if today is Wednesday, the seven labels read 三 四 五 六
		// 日 一 二.
		for (int i = 0; i < weekId.length; i++) {
			moveCalendar(i);
			String str = weekStr[calendar.get(Calendar.DAY_OF_WEEK) - 1];
			((TextView) findViewById(weekId[i])).setText(str);
		}
		// The bar draw leaves the calendar at today plus 6, so getDateString moves it back to the
		// selected offset itself.
		layoutDateChooseBar();
		((TextView) findViewById(R.id.tv_date_str))
				.setText(getDateString(dayOffset));
		timeChooser = (WheelView) findViewById(R.id.timeChooser);
		hours = initHours(0, 30, 48);
		hint = (TextView) findViewById(R.id.tv_hint);
		initTime();
	}

	/**
	 * Posts with the user token; on success fills the wheel from the returned slot list, on an
	 * error reply shows its message.
	 */
	private void initTime() {
		FinalHttp http = new FinalHttp();
		http.addHeader("x-token", CommonTools.getUserToken(this));
		http.post("https://api.example/api/3.0/service-time-list",
				new AjaxCallBack<String>() {
					@Override
					public void onSuccess(String t) {
						super.onSuccess(t);
						Log.i("TAG", t + "***succeed");
						try {
							JSONObject jsonObject = new JSONObject(t);
							if (jsonObject.has("result")) {
								JSONObject object = jsonObject
										.getJSONObject("result");
								jsonArray = object.getJSONArray("orderTime");
								Log.i("TAG", jsonArray.toString());
								String[] timelist = new String[jsonArray
										.length()];
								// Wheel labels come from element 0 of each slot, so wheel index i
								// maps to jsonArray entry i.
								for (int i = 0; i < jsonArray.length(); i++) {
									timelist[i] = jsonArray.getJSONArray(i)
											.get(0).toString();
								}
								ArrayWheelAdapter<String> hoursAdapter = new ArrayWheelAdapter<String>(
										UseCarTimeActivity.this, timelist);
								hoursAdapter.setTextSize(20);
								hoursAdapter.setTextColor(getResources()
										.getColor(R.color.color_common_yellow));
								hoursAdapter.setTypeface(Typeface
										.defaultFromStyle(Typeface.BOLD));
								timeChooser.setViewAdapter(hoursAdapter);
								timeChooser.setCyclic(true);
								// Items are half-hour steps counted from 10:00; this starts two items
								// past the current hour's. For example, at 14:xx the wheel starts at
								// item 10 (15:00).
								timeChooser.setCurrentItem((calendar
										.get(Calendar.HOUR_OF_DAY) - 10) * 2 + 2);
								// The change listener is added after setCurrentItem, so the hint
								// is first evaluated only when the user moves the wheel.
								timeChooser.setVisibleItems(3);
								timeChooser
										.addChangingListener(new OnWheelChangedListener() {
											@Override
											public void onChanged(
													WheelView wheel, int oldValue,
													int newValue) {
												String avaStr = judgeTimeAvailability();
												hint.setVisibility(avaStr == null ? View.GONE
														: View.VISIBLE);
												hint.setText(avaStr);
											}
										});
							} else if (jsonObject.has("error")) {
								String msg = new JSONObject(t)
										.getJSONObject("error").getString(
												"message");
								ToastUtil.show(UseCarTimeActivity.this, "" + msg);
								// This error message is the login prompt; it sends the user to
								// LoginActivity.
								if("请先登录".equals(msg)){
									Intent itLogin = new Intent(UseCarTimeActivity.this, LoginActivity.class);
									startActivity(itLogin);
								}
							}
						} catch (JSONException e) {
							// A malformed reply is only logged; the wheel stays as it was.
							e.printStackTrace();
						}
					}

					@Override
					public void onFailure(Throwable t, int errorNo,
							String strMsg) {
						// Network failure is only logged; the wheel stays empty.
						super.onFailure(t, errorNo, strMsg);
						Log.i("TAG", strMsg + "******failed");
					}
				});
	}

	/**
	 * Builds labels from a minute count: each step splits totalMinute into hour and minute, then
	 * adds gap. Hours above 12 become 下午 with 12 subtracted, so 750 minutes gives "上午 12 : 30" and
	 * 780 gives "下午 01 : 00".
	 */
	private String[] initHours(int start, int gap, int length) {
		String[] times = new String[length];
		int totalMinute = start;
		for (int i = 0; i < length; i++) {
			int hour = totalMinute / 60;
			int minute = totalMinute % 60;
			String amPm = hour > 12 ? "下午" : "上午";
			if (hour > 12)
				hour -= 12;
			times[i] = amPm + " " + addZero(hour) + " : " + addZero(minute);
			totalMinute += gap;
		}
		return times;
	}

	/**
	 * Pads to two digits: 5 gives "05", 12 stays "12".
	 */
	private String addZero(int i) {
		return i < 10 ? "0" + i : String.valueOf(i);
	}

	/**
	 * Highlights the date view at dayOffset and greys the rest; each view shows the day of month
	 * of today plus its index.
	 */
	private void layoutDateChooseBar() {
		Resources resources = getResources();
		for (int i = 0; i < dateId.length; i++) {
			TextView dateView = (TextView) findViewById(dateId[i]);
			moveCalendar(i);
			if (i == dayOffset) {
				dateView.setBackgroundResource(R.drawable.circle_main_color);
				dateView.setTextColor(resources.getColor(R.color.white));
				dateView.setText(String.valueOf(calendar
						.get(Calendar.DAY_OF_MONTH)));
			} else {
				dateView.setText(String
						.valueOf(calendar.get(Calendar.DAY_OF_MONTH)));
				dateView.setBackgroundResource(R.drawable.circle_gray);
				dateView.setTextColor(resources.getColor(R.color.black));
			}
		}
	}

	/**
	 * inSampleSize 16 decodes roughly one sixteenth of the width and height, keeping memory small.
	 */
	private Bitmap getReduceBitmap(String filePath, int scale) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inSampleSize = scale;
		options.inJustDecodeBounds = false;
		return BitmapFactory.decodeFile(filePath, options);
	}

	/**
	 * Caches images under car_brand_cache in the app's external files directory, keyed by the
	 * URL's last path segment. The URL is stored as the view's tag so that a finished download is
	 * drawn only if the view still wants that URL.
	 */
	private void showImage(final ImageView imageView, final String url) {
		String[] strArray = url.split("/");
		String fileName = strArray[strArray.length - 1];
		imageView.setTag(url);
		File file = new File(getExternalFilesDir(null).getAbsolutePath()
				+ "/car_brand_cache");
		if (!file.exists()) {
			file.mkdirs();
		}
		if (new File(file.getAbsolutePath() + "/" + fileName).exists()) {
			Bitmap bmp = getReduceBitmap(
					file.getAbsolutePath() + "/" + fileName, 16);
			imageView.setImageBitmap(bmp);
		} else {
			http.download(url, file.getAbsolutePath() + "/"
					+ fileName, new AjaxCallBack<File>() {
				@Override
				public void onSuccess(File t) {
					super.onSuccess(t);
					Log.i("tag", "download_suc");
					if (url.equals(imageView.getTag())) {
						imageView.setImageBitmap(getReduceBitmap(
								t.getAbsolutePath(), 16));
					}
				}

				@Override
				public void onFailure(Throwable t, int errorNo, String strMsg) {
					super.onFailure(t, errorNo, strMsg);
					Log.i("tag", "download_fail");
				}
			});
		}
	}

	/**
	 * Month gets +1 because Calendar.MONTH is zero-based; offset 0 also appends "  今天".
	 */
	private String getDateString(int dayOffset) {
		moveCalendar(dayOffset);
		String dateString = calendar.get(Calendar.YEAR) + "年"
				+ (calendar.get(Calendar.MONTH) + 1) + "月"
				+ calendar.get(Calendar.DAY_OF_MONTH) + "日 星期"
				+ weekStr[calendar.get(Calendar.DAY_OF_WEEK) - 1];
		return dateString + (dayOffset == 0 ? "  今天" : "");
	}

	/**
	 * Resets to the current time before adding, so offsets never accumulate across calls.
	 */
	private void moveCalendar(int dayOffset) {
		calendar.setTime(new Date());
		calendar.add(Calendar.DATE, dayOffset);
	}

	/**
	 * Returns null when the selected day and slot are acceptable, otherwise the hint text. Wheel
	 * item 9 gives hour 9/2+10 = 14 and minute "30", i.e. 14:30. The month and day are not
	 * zero-padded, but the numeric fields of the pattern still parse them.
	 */
	private String judgeTimeAvailability() {
		String hintStr = null;
		moveCalendar(dayOffset);
		int year = calendar.get(Calendar.YEAR);
		int month = calendar.get(Calendar.MONTH) + 1;
		int day = calendar.get(Calendar.DAY_OF_MONTH);
		// wheel items are half-hour steps counted from 10:00
		int hour = timeChooser.getCurrentItem() / 2 + 10;
		String minute;
		if (timeChooser.getCurrentItem() % 2 == 0) {
			minute = "00";
		} else {
			minute = "30";
		}
		String selectTime = year + "-" + month + "-" + day + " " + hour + ":"
				+ minute;
		Log.i("TAG", selectTime + "******useTIME");
		java.text.SimpleDateFormat simpledateformat = new java.text.SimpleDateFormat(
				"yyyy-MM-dd HH:mm", Locale.CHINA);
		Date date = null;
		try {
			date = simpledateformat.parse(selectTime);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		Date dateNow = new Date();
		calendar.setTime(new Date());
		// Cutoff is now plus 25 minutes: at 14:10 the cutoff is 14:35, so 14:30 gets the hint and
		// 15:00 returns null.
		calendar.add(Calendar.MINUTE, 25);
		Date cutoff = calendar.getTime();
		int selectMinute = hour * 60 + Integer.valueOf(minute);
		if (!cutoff.before(date)) {
			hintStr = "请选择当前时间30分钟之后的时间";
		}
		return hintStr;
	}

	/**
	 * Dispatches clicks by view id: back, cancel, confirm, or one of the seven date views.
	 */
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.iv_back:
			finish();
			break;
		case R.id.iv_cancle:
			// Sets the shared flag before finishing, so onResume also closes a screen that later
			// returns with it set.
			orderDataHelper.isCancel = true;
			finish();
			break;

		case R.id.btn_confirm:
			// The day is read before the availability check, because that check leaves the
			// calendar at now plus 25 minutes.
			moveCalendar(dayOffset);
			int year = calendar.get(Calendar.YEAR);
			int month = calendar.get(Calendar.MONTH) + 1;
			int day = calendar.get(Calendar.DAY_OF_MONTH);
			String avaStr = judgeTimeAvailability();
			if (avaStr != null) {
				ToastUtil.show(UseCarTimeActivity.this, avaStr);
				break;
			}

			try {
				// Stores "yyyy-MM-dd " plus element 1 of the selected slot, only once the server
				// list has loaded.
				if (jsonArray != null) {
					orderDataHelper.setDate(year
							+ "-"
							+ (month < 10 ? "0" + month : String.valueOf(month))
							+ "-"
							+ (day < 10 ? "0" + day : String.valueOf(day))
							+ " "
							+ jsonArray.getJSONArray(
									timeChooser.getCurrentItem()).get(1)
									.toString());
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}

			Log.i("tag", orderDataHelper.getDate());
			Intent intent = new Intent(this, CarPositionActivity.class);
			startActivity(intent);
			break;

		default:
			// A matching date view becomes the selected day; the bar, the date line and the hint
			// are then refreshed for it.
			for (int i = 0; i < dateId.length; i++) {
				if (view.getId() == dateId[i]) {
					dayOffset = i;
					layoutDateChooseBar();
					((TextView) findViewById(R.id.tv_date_str))
							.setText(getDateString(dayOffset));
					String str = judgeTimeAvailability();
					hint.setVisibility(str == null ? View.GONE : View.VISIBLE);
					hint.setText(str);
					break;
				}
			}
			break;
		}
	}

	/**
	 * Seven pages, each showing the full date string for today plus its position.
	 */
	class DateViewPagerAdapter extends PagerAdapter {

		@Override
		public int getCount() {
			return 7;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			// Inflated without a parent and added by hand; destroyItem removes the same view,
			// which isViewFromObject matches by identity.
			View v = LayoutInflater.from(UseCarTimeActivity.this).inflate(
					R.layout.vp_date_item, null);
			((TextView) v.findViewById(R.id.tv_date))
					.setText(getDateString(position));
			container.addView(v);
			return v;
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

	}

}
