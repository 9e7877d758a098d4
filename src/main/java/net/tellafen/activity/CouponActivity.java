/*
 * Shows the user's coupons in a pull-to-refresh list that pages through the server's coupon list.
 * Pulling down calls getCouponList, which resets to page 1, replaces list and reads pageCount into
 * pagecount. Pulling up calls loadMore, which fetches page + 1 only while it is within pagecount
 * and appends it to list through the adapter. Both requests read the reply's first top-level key:
 * "result" carries data, and "error" carries a message to toast. Every ending path calls
 * onRefreshComplete so the pull indicator stops. CouponAdapter renders each coupon as free or as a
 * money amount, and greys it out once its expiry time has passed.
 */
package net.tellafen.activity;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.tsz.afinal.FinalActivity;
import net.tsz.afinal.FinalHttp;
import net.tsz.afinal.annotation.view.ViewInject;
import net.tsz.afinal.http.AjaxCallBack;
import net.tellafen.R;
import net.tellafen.appURLfinal.AppURLFinalHelper;
import net.tellafen.classbean.CouponBean;
import net.tellafen.customview.CustomTitleView;
import net.tellafen.helper.CommonTools;
import net.tellafen.helper.JsonParser;
import net.tellafen.utils.ToastUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class CouponActivity extends FinalActivity {


	@ViewInject(id = R.id.lv_couponlist)
	PullToRefreshListView lv_couponlist;
	@ViewInject(id = R.id.tv_loadmore)
	TextView tv_loadmore;
	/**
	 * Shared by the adapter and both loaders: null until the first page arrives, replaced by each
	 * pull-down, extended by each successful pull-up.
	 */
	private List<CouponBean> list;
	private CouponAdapter adapter;
	/**
	 * page is the last page loaded. pagecount comes from the server's pageCount and stays 0
	 * until a first page loads, so pulling up before then only shows the no-more-data toast.
	 */
	int page = 1;
	int pagecount;
	// 是否已滚动到列表底部
	boolean isLastRow = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_coupon);
		initView();
	}

	private void initView() {
		CustomTitleView customTitleView = (CustomTitleView) findViewById(R.id.customTitle);
		customTitleView.setIv_title_title("优惠券列表");
		customTitleView.getIv_left_button().setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						onBackPressed();
					}
				});
		adapter = new CouponAdapter();

		View footerView = getLayoutInflater().inflate(
				R.layout.view_listfooter, null);
		tv_loadmore = (TextView) footerView.findViewById(R.id.tv_loadmore);

		lv_couponlist.setOnScrollListener(new mOnScrollListener());

		// BOTH enables pull-down (refresh from page 1) and pull-up (load the next page); they map
		// to onPullDownToRefresh and onPullUpToRefresh below.
		lv_couponlist.setMode(PullToRefreshBase.Mode.BOTH);

		lv_couponlist
				.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {

					@Override
					public void onPullDownToRefresh(
							PullToRefreshBase<ListView> refreshView) {
						getCouponList();
					}

					@Override
					public void onPullUpToRefresh(
							PullToRefreshBase<ListView> refreshView) {
						loadMore();

					}
				});
		// Loads the first page as soon as the screen opens, without waiting for a pull.
		getCouponList();
	}

	/**
	 * Resets page to 1 before the request, so a later loadMore continues from page 2 once this
	 * reply has set pagecount.
	 */
	private void getCouponList() {
		page = 1;
		FinalHttp fh = new FinalHttp();
		fh.addHeader("x-token", CommonTools.getUserToken(this));
		fh.post("https://api.carwash.example" + AppURLFinalHelper.getCouponList(page),
				new AjaxCallBack<String>() {

					@Override
					public void onSuccess(String s) {
						super.onSuccess(s);
						Log.i("TAG", s + "suc");
						try {
							Map<String, ?> globalMap = JsonParser
									.parseJSONRegister(s);

							List<String> mesgList = new ArrayList<String>();
							// Collects the parsed reply's keys; only the first one decides whether
							// the reply is a result or an error.
							for (Map.Entry<?, ?> entry : globalMap.entrySet()) {
								String mesgType = entry.getKey().toString(); // Result,Error
								mesgList.add(mesgType);

								Log.d("TAG", "" + mesgList);
							}
							if ("result".equals(mesgList.get(0))) {
								JSONObject object = new JSONObject(s).getJSONObject("result");
								// pageCount arrives as a string and is converted here; loadMore
								// compares against it to decide whether another page exists.
								pagecount = Integer.valueOf(object.getString("pageCount"));
								list = JsonParser
                                        .parseJSONCoupon(object.getJSONArray("list").toString());
								// The adapter reads the list field directly, so re-setting it
								// after assigning the new list makes the view redraw from that
								// list.
								lv_couponlist.setAdapter(adapter);
								lv_couponlist.onRefreshComplete();

							} else if ("error".equals(mesgList.get(0))) {
								JSONObject object = new JSONObject(s).getJSONObject("error");
								String msg = object.getString("message");
								ToastUtil.show(CouponActivity.this, "" + msg);
								// Only the login-required message opens the login screen; every error
								// ends the refresh animation.
								if("请先登录".equals(msg)){
									Intent itLogin = new Intent(CouponActivity.this,LoginActivity.class);
									startActivity(itLogin);
								}
								lv_couponlist.onRefreshComplete();
							}
						} catch (JSONException e) {
							e.printStackTrace();
							// A malformed reply still stops the refresh indicator so the list does
							// not stay stuck in its loading state.
							lv_couponlist.onRefreshComplete();
						}
					}

					@Override
					public void onFailure(Throwable t, int errorNo,
							String strMsg) {
						super.onFailure(t, errorNo, strMsg);
						Log.i("TAG", strMsg + "fail");
						lv_couponlist.onRefreshComplete();
					}
				});
	}

	// 加载更多数据操作
	private void loadMore() {
		// With page 1 loaded and pagecount 3, this requests page 2, and page becomes 2 after it
		// arrives. With pagecount 2 and page 2, 3 <= 2 fails and the no-more-data branch runs
		// instead.
		if (page + 1 <= pagecount) {
			FinalHttp fh = new FinalHttp();
			fh.addHeader("x-token", CommonTools.getUserToken(this));
			fh.post(
					"https://api.carwash.example" + AppURLFinalHelper.getCouponList(page + 1),
					new AjaxCallBack<String>() {

						@Override
						public void onSuccess(String s) {
							super.onSuccess(s);
							try {
								Map<String, ?> globalMap = JsonParser
										.parseJSONRegister(s);
								List<String> mesgList = new ArrayList<String>();
								for (Map.Entry<?, ?> entry : globalMap
										.entrySet()) {
									String mesgType = entry.getKey().toString(); // Result,Error
									mesgList.add(mesgType);

									Log.d("TAG", "" + mesgList);
								}
								if ("result".equals(mesgList.get(0))) {
									Log.i("TAG", s + "_suc");

									JSONObject object = new JSONObject(s).getJSONObject("result");
									Log.i("TAG", "list  " + object.getJSONArray("list").toString());
									List<CouponBean> listMore = JsonParser
											.parseJSONCoupon(object.getJSONArray("list").toString());
									if (listMore != null) {
										// page is advanced only after a page's data has arrived,
										// so a failed request is retried for the same page on the
										// next pull-up.
										page++;
										adapter.addItem(listMore);
										adapter.notifyDataSetChanged();
										lv_couponlist.onRefreshComplete();
									}
								} else if ("error".equals(mesgList.get(0))) {
									JSONObject object = new JSONObject(s).getJSONObject("error");
									String msg = object.getString("message");
									ToastUtil.show(CouponActivity.this, "" + msg);
									if("请先登录".equals(msg)){
										Intent itLogin = new Intent(CouponActivity.this,LoginActivity.class);
										startActivity(itLogin);
									}
									lv_couponlist.onRefreshComplete();
								}
							} catch (JSONException e) {
								e.printStackTrace();
								lv_couponlist.onRefreshComplete();
							}
						}

						@Override
						public void onFailure(Throwable t, int errorNo,
								String strMsg) {
							super.onFailure(t, errorNo, strMsg);
							Log.i("TAG", strMsg + "_fail");
							lv_couponlist.onRefreshComplete();
						}
					});
		} else {
			// The pull-up indicator stays visible for 2000 ms before it is closed and the
			// no-more-data toast appears.
			new Handler().postDelayed(new Runnable() {
				public void run() {
					adapter.notifyDataSetChanged();
					lv_couponlist.onRefreshComplete();
					ToastUtil.show(CouponActivity.this, "没有更多数据");
				}
			}, 2000);
		}
	}

	/**
	 * Reads the outer list field on each call, so replacing or extending that list followed by a
	 * refresh of the view is enough to change what is shown.
	 */
	class CouponAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			// Returns 0 while list is null, so the list can be bound before the first page
			// arrives.
			return list == null ? 0 : list.size();
		}

		@Override
		public Object getItem(int position) {
			return list.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Each row's views are looked up once and cached in a Holder on the row's tag;
			// recycled rows reuse the cached views.
			Holder holder = null;
			if (convertView == null) {
				holder = new Holder();
				convertView = getLayoutInflater().inflate(
						R.layout.listview_item_coupon, parent, false);
				holder.tv_couponamount = (TextView) convertView
						.findViewById(R.id.tv_couponamount);
				holder.tv_date = (TextView) convertView
						.findViewById(R.id.tv_date);
				holder.tv_yiguoqi = (TextView) convertView
						.findViewById(R.id.tv_yiguoqi);
				holder.tv_renminbi = (TextView) convertView
						.findViewById(R.id.tv_renminbi);
				holder.tv_youxiaoqi = (TextView) convertView
						.findViewById(R.id.tv_youxiaoqi);
				holder.tv_youhuijuan = (TextView) convertView
						.findViewById(R.id.tv_youhuijuan);
				holder.rl_couponbg = (RelativeLayout) convertView
						.findViewById(R.id.rl_couponbg);
				holder.tv_mianfeijuan=(TextView)convertView.findViewById(R.id.tv_mianfeijuan);
				convertView.setTag(holder);
			} else {
				holder = (Holder) convertView.getTag();
			}
			// A discount of "0" marks a free coupon: discountType "10" picks the first usage note
			// and any other type the second, and the currency sign is hidden.
			if("0".equals(list.get(position).getDiscount())){
				holder.tv_mianfeijuan.setVisibility(View.VISIBLE);
				if("10".equals(list.get(position).getDiscountType())){
					holder.tv_mianfeijuan.setText("(该券仅用于车外快洗)");
				}else{
					holder.tv_mianfeijuan.setText("(该券仅用于快速打蜡)");
				}
				holder.tv_youhuijuan.setText("免费券");
				holder.tv_couponamount.setText("免费");
				holder.tv_renminbi.setVisibility(View.INVISIBLE);
			}else{
				// Every view that the free branch changes is reset here, because a recycled row
				// may still show a free coupon's state.
				holder.tv_renminbi.setVisibility(View.VISIBLE);
				holder.tv_mianfeijuan.setVisibility(View.GONE);
				holder.tv_youhuijuan.setText("优惠券");
				// discount is divided by 100 for display: "1500" shows as 15.0.
				holder.tv_couponamount.setText(""
						+ Float.parseFloat(list.get(position).getDiscount()) / 100);
			}
			
			holder.tv_date.setText(list.get(position).getExpireTime());
			// expireTime is expected as "yyyy-MM-dd HH:mm:ss" and shown as its date part only. If
			// it does not parse, the raw string set just above stays visible and the coupon shows
			// as valid.
			String dateString = list.get(position).getExpireTime();
            SimpleDateFormat simpledateformat = new SimpleDateFormat(
                    "yyyy-MM-dd HH:mm:ss", Locale.CHINA);
            Date date=null;
			try {
				date = simpledateformat.parse(dateString);
				
				SimpleDateFormat sf = new SimpleDateFormat("yyyy-MM-dd",Locale.CHINA);
				String formattedDate = sf.format(date);
				 holder.tv_date.setText(""+formattedDate);
			} catch (ParseException e1) {
				e1.printStackTrace();
			}
			
			// A coupon counts as expired from the exact expiry instant onward, since
			// !now.before(date) is also true when the two times are equal.
			Date now = new Date();
			if (date != null && !now.before(date)) {
				//过期
				holder.rl_couponbg.setBackgroundResource(R.drawable.bg_couponused);
				holder.tv_yiguoqi.setVisibility(View.VISIBLE);
				holder.tv_renminbi.setTextColor(Color.parseColor("#a7a6a6"));
				holder.tv_couponamount.setTextColor(Color.parseColor("#a7a6a6"));
				holder.tv_youhuijuan.setTextColor(Color.parseColor("#a0a0a0"));
				holder.tv_youxiaoqi.setTextColor(Color.parseColor("#a0a0a0"));
				holder.tv_date.setTextColor(Color.parseColor("#a0a0a0"));
			} else {
				//正常
				holder.rl_couponbg.setBackgroundResource(R.drawable.bg_coupon3);
				holder.tv_yiguoqi.setVisibility(View.INVISIBLE);
				holder.tv_renminbi.setTextColor(Color.parseColor("#00c4b2"));
				holder.tv_couponamount.setTextColor(Color.parseColor("#00c4b2"));
				holder.tv_youhuijuan.setTextColor(Color.parseColor("#ff6c00"));
				holder.tv_youxiaoqi.setTextColor(Color.parseColor("#62605c"));
				holder.tv_date.setTextColor(Color.parseColor("#62605c"));
			}

			return convertView;
		}

		// 加载更多的时候调用的方法（一次只加载1页）
		public void addItem(List<CouponBean> listMore) {
			// Appends to the list that getCouponList set; loadMore only gets this far when
			// pagecount came from a successful first page, which is the same reply that assigned
			// the list.
			list.addAll(listMore);
		}

		class Holder {
			TextView tv_couponamount;
			TextView tv_date;
			TextView tv_yiguoqi;
			TextView tv_renminbi;
			TextView tv_youxiaoqi;
			TextView tv_youhuijuan;
			RelativeLayout rl_couponbg;
			TextView tv_mianfeijuan;
		}
	}

	// 监听Listview滚动状态
	class mOnScrollListener implements AbsListView.OnScrollListener {
		// 当不滚动时
		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			// Clears the at-bottom flag once scrolling stops while it is set.
			if (isLastRow && SCROLL_STATE_IDLE == scrollState) {
				isLastRow = false;
			}
		}

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {
			// The last row is visible when the first visible index plus the visible count reaches
			// the total: first 5, visible 5, total 10 sets the flag. The total > 0 check keeps an
			// empty list from counting as at the bottom.
			if ((firstVisibleItem + visibleItemCount == totalItemCount)
					&& totalItemCount > 0) {
				isLastRow = true;
			}

		}
	}
}
