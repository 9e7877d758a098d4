/*
 * Lets the user book a service time: pick one of the next seven days, then a slot on a wheel. The
 * slot list is loaded from the server. One shared Calendar is reused for every date calculation;
 * moveCalendar resets it to now plus an offset in days, and each reader calls it first. On
 * confirm, the chosen time must be more than 25 minutes after the current time. The confirmed date
 * plus the slot string goes into OrderDataHelper and is returned to the caller as the "time"
 * extra. A cancel flag on that shared helper makes the screen close itself when it resumes.
 */
package net.tellafen.activity;

import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.wheel.test.OnWheelChangedListener;
import android.wheel.test.WheelView;
import android.wheel.test.adapter.ArrayWheelAdapter;
import android.widget.TextView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import net.tsz.afinal.FinalActivity;
import net.tsz.afinal.FinalHttp;
import net.tsz.afinal.http.AjaxCallBack;
import net.tellafen.R;
import net.tellafen.customview.CustomTitleView;
import net.tellafen.helper.CommonTools;
import net.tellafen.helper.OrderDataHelper;
import net.tellafen.utils.ToastUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 预约时间
 *
 */
public class BookRepairTimeActivity extends FinalActivity {
	/** 星期标签 */
	private final String[] weekStr = { "日", "一", "二", "三", "四", "五", "六" };
	/** 星期ID */
	private final int[] weekId = { R.id.tv_week1, R.id.tv_week2, R.id.tv_week3, R.id.tv_week4, R.id.tv_week5, R.id.tv_week6,
			R.id.tv_week7 };
	/** 七个日期栏 */
	private final int[] dateId = { R.id.tv_date1, R.id.tv_date2, R.id.tv_date3, R.id.tv_date4, R.id.tv_date5, R.id.tv_date6,
			R.id.tv_date7 };
	/** 选中日期相对今天的天数 */
	private int dayOffset;
	/**
	 * This calendar is mutated by several methods, so its value is only meaningful right after a
	 * moveCalendar call.
	 */
	private Calendar calendar;

	private String[] hours;
	private WheelView timeChooser;

	private TextView hint;

	private FinalHttp http;

	private OrderDataHelper orderDataHelper;

	/**
	 * Holds the orderTime rows from the server. Element 0 of each row is the wheel label and
	 * element 1 is the time text used on confirm. It stays null until loading succeeds.
	 */
	private JSONArray jsonArray;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_bookrepairtime);

		initView();
	}

	@Override
	protected void onResume() {
		// The cancel button sets isCancel on the shared helper, so this screen closes whenever it
		// resumes while the flag is set.
		if (orderDataHelper.isCancel) {
			finish();
		}
		super.onResume();
	}

	private void initView() {
		CustomTitleView customTitleView=(CustomTitleView)findViewById(R.id.customTitle);
		customTitleView.setIv_title_title("预约");
		customTitleView.getIv_left_button().setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
		http=new FinalHttp();
		orderDataHelper = OrderDataHelper.getInstance(getApplicationContext());
		// 获取当前时间
		calendar = Calendar.getInstance();
		calendar.setTime(new Date());
		// 设置七个星期标签
		for (int i = 0; i < weekId.length; i++) {
			// moveCalendar resets to the current time first, so pass i lands on today plus i days
			// rather than building on the previous pass.
			moveCalendar(i);	// 移动到正确的时间
			// DAY_OF_WEEK runs from 1 (Sunday) to 7, so subtracting one indexes weekStr, whose
			// first entry is Sunday's label.
			String text = weekStr[calendar.get(Calendar.DAY_OF_WEEK) - 1];
			((TextView) findViewById(weekId[i])).setText(text);
		}

		layoutDateChooseBar();
		((TextView) findViewById(R.id.tv_date_str)).setText(getDateString(dayOffset));
		timeChooser = (WheelView) findViewById(R.id.timeChooser);
		hours = initHours(0, 30, 48);		// 每隔半个小时，共48个
		hint = (TextView) findViewById(R.id.tv_hint);
		initTime();
	}

	private void initTime() {
		FinalHttp http = new FinalHttp();
		http.addHeader("x-token", CommonTools.getUserToken(this));
		// The request sends only the token header and no parameters.
		http.post("https://app-backend.example/api/3.0/fix-time-list", new AjaxCallBack<String>() {

			@Override
			public void onSuccess(String s) {
				super.onSuccess(s);
				Log.i("TAG", s + "***succeed");
				JSONObject jsonObject = null;
				try {
					jsonObject = new JSONObject(s);
					if (jsonObject.has("result")) {
						jsonArray = jsonObject.getJSONObject("result").getJSONArray("orderTime");

						Log.i("TAG", jsonArray.toString());
						String[] timelist = new String[jsonArray.length()];
						for (int i = 0; i < jsonArray.length(); i++) {
							// The first element of each row becomes the wheel label, in the same
							// order as jsonArray, so wheel index i matches row i.
							timelist[i] = jsonArray.getJSONArray(i).get(0).toString();
						}
						// 设置wheel数据
						ArrayWheelAdapter<String> adapter = new ArrayWheelAdapter<String>(BookRepairTimeActivity.this, timelist);
						adapter.setTextSize(20);
						adapter.setTextColor(getResources().getColor(R.color.color_common_yellow));
						adapter.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
						timeChooser.setViewAdapter(adapter);
						timeChooser.setCyclic(true);
						// The starting item is twice the current hour plus two; at 9:xx, for
						// example, it is item 20.
						timeChooser.setCurrentItem(calendar.get(Calendar.HOUR_OF_DAY) * 2 + 2);
						timeChooser.setVisibleItems(3);

						// 添加改变监听,用于提示消息
						timeChooser.addChangingListener(new OnWheelChangedListener() {

							@Override
							public void onChanged(WheelView wheel, int oldValue, int newValue) {
								// 判断时间选择的合法性
								String avaStr = judgeTimeAvailability();
								hint.setVisibility(avaStr == null ? View.GONE : View.VISIBLE);
								hint.setText(avaStr);
							}
						});
					} else if (jsonObject.has("error")) {
						String msg = new JSONObject(s ).getJSONObject("error").getString("message");
						ToastUtil.show(BookRepairTimeActivity.this, "" + msg);
						// Only the login-required message opens the login screen; any other error
						// just shows as a toast.
						if ("请先登录".equals(msg)) {
							Intent itLogin = new Intent(BookRepairTimeActivity.this, LoginActivity.class);
							startActivity(itLogin);
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onFailure(Throwable t, int errorNo, String strMsg) {
				super.onFailure(t, errorNo, strMsg);
				Log.i("TAG", strMsg + "******failed");
			}
		});
	}

	/**
	 * Builds count labels starting at startMinute and stepping by splitMiute. Hours above 12 get
	 * the afternoon prefix with 12 subtracted. For example, entry 27 is 810 minutes, which is hour
	 * 13, giving "下午 01 : 30".
	 */
	private String[] initHours(int startMinute, int splitMiute, int count) {
		String[] times = new String[count];
		String period = "上午";
		int time = startMinute;
		for (int i = 0; i < count; i++) {
			period = (time / 60) > 12 ? "下午" : "上午";
			times[i] = ""+period + " " + addZero((time / 60) > 12 ? (time / 60) - 12 : time / 60) + " : " + addZero(time % 60);
			time += splitMiute;
		}
		return times;
	}

	private String addZero(int n) {
		// Pads 0 to 9 to two digits, so 5 becomes "05".
		return n < 10 ? "0" + n : String.valueOf(n);
	}

	/** 布局七个日期栏 */
	private void layoutDateChooseBar() {
		Resources res = getResources();

		for (int i = 0; i < dateId.length; i++) {
			TextView date = (TextView) findViewById(dateId[i]);
			moveCalendar(i);	// 移动到正确的时间

			// Only the cell at dayOffset gets the filled background and white text; every other
			// cell is drawn gray with black text.
			if(i == dayOffset) {
				date.setBackgroundResource(R.drawable.circle_main_color);
				date.setTextColor(res.getColor(R.color.white));
				date.setText(String.valueOf(calendar.get(Calendar.DAY_OF_MONTH)));
			}else{
				date.setText(String.valueOf(calendar.get(Calendar.DAY_OF_MONTH)));
				date.setBackgroundResource(R.drawable.circle_gray);
				date.setTextColor(res.getColor(R.color.black));
			}
		}
	}

	private String getDateString(int time) {
		moveCalendar(time);
		String days = calendar.get(Calendar.YEAR) + "年" +
				(calendar.get(Calendar.MONTH) + 1) + "月" +
				calendar.get(Calendar.DAY_OF_MONTH) + "日 " +
				"星期" + weekStr[calendar.get(Calendar.DAY_OF_WEEK) - 1];
		// An offset of 0 adds the "today" marker to the date text.
		return days + (time == 0 ? "  今天" : "");
	}

	/** 移动指定日期天数的时间 */
	private void moveCalendar(int day) {
		// Resetting to now every time makes offsets count from today instead of adding up across
		// calls.
		calendar.setTime(new Date());
		calendar.add(Calendar.DATE, day);
	}

	/**  是否为合用的使用时间,不合法则返回提示字符串 */
	private String judgeTimeAvailability() {
		moveCalendar(dayOffset);
		int year = calendar.get(Calendar.YEAR);
		int month = (calendar.get(Calendar.MONTH) + 1);
		int day = calendar.get(Calendar.DAY_OF_MONTH);
		// The wheel index becomes a time: hour = index / 2 + 10, with even indexes on the hour and
		// odd ones at half past. For example, item 3 becomes 11:30.
		int hour = timeChooser.getCurrentItem() / 2 + 10;
		String minutes = timeChooser.getCurrentItem() % 2 == 0 ? "00" : "30";
		String useTime = year + "-" + month + "-" + day + " " + hour + ":" + minutes;
		Log.i("TAG", useTime + "******useTIME");
		SimpleDateFormat sf = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA);
		Date date = null;
		try {
			date = sf.parse(useTime);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		Date date0 = new Date();
		calendar.setTime(new Date());
		// The slot must be strictly after the current time plus 25 minutes; otherwise the hint
		// text is returned, and null means the slot is acceptable. This leaves calendar moved, so
		// later readers must call moveCalendar again.
		calendar.add(Calendar.MINUTE, 25);
		Date datec = calendar.getTime();
		String str = null;
		int choseTime = hour*60+Integer.valueOf(minutes) ;
		if (!datec.before(date)) {
			str = "请选择当前时间30分钟之后的时间";
		}
		return str;
	}


	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.iv_back:
				finish();
				break;
			case R.id.iv_cancle:
				orderDataHelper.isCancel = true;
				finish();
				break;
			case R.id.btn_confirm:
				// Year, month and day are read before judgeTimeAvailability because that call
				// moves the shared calendar.
				moveCalendar(dayOffset);
				int year = calendar.get(Calendar.YEAR);
				int month = (calendar.get(Calendar.MONTH) + 1);
				int day = calendar.get(Calendar.DAY_OF_MONTH);
				String avaStr = judgeTimeAvailability();
				if (avaStr != null) {
					ToastUtil.show(this, avaStr);
					return;
				} else {
					try {
						// If the slot list never loaded, confirming passes validation but returns
						// nothing and leaves the screen open.
						if (jsonArray!=null) {
							//点击后关闭
							String time = year + "-" + (month < 10 ? "0" + month : String.valueOf(month)) + "-" +
									(day < 10 ? "0" + day : String.valueOf(day)) + " " + jsonArray.getJSONArray(timeChooser.getCurrentItem()).get(1).toString();
							// Saves the same string as the time extra: the zero-padded date plus
							// element 1 of the selected row. For example, month 3, day 7 gives
							// "-03-07 " followed by that row's text.
							orderDataHelper.setDate(year + "-" + (month < 10 ? "0" + month : String.valueOf(month)) + "-" +
									(day < 10 ? "0" + day : String.valueOf(day)) + " " + jsonArray.getJSONArray(timeChooser.getCurrentItem()).get(1).toString());

							Intent intent = new Intent(BookRepairTimeActivity.this, DakaDetailActivity.class);
							intent.putExtra("time", time);
							// The caller receives the booked time through the result intent's
							// "time" extra.
							setResult(RESULT_OK, intent);
							finish();
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				Log.i("tag", orderDataHelper.getDate());
				break;
			default:
				// Handles taps on the seven date cells. The matching index becomes dayOffset, then
				// the bar and heading are redrawn and the current slot is rechecked against the
				// new day.
				for (int i = 0; i < dateId.length; i++) {
					if (v.getId() == dateId[i]) {
						dayOffset = i;
						layoutDateChooseBar();
						((TextView)findViewById(R.id.tv_date_str)).setText(getDateString(dayOffset));
						// 判断时间选择的合法性
						String avaSt = judgeTimeAvailability();
						hint.setVisibility(avaSt == null ? View.GONE : View.VISIBLE);
						hint.setText(avaSt);
						break;
					}
				}
				break;
		}
	}

}
