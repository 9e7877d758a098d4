/*
 * Shows the signed-in user's wash orders and repair orders as two swipeable pull-to-refresh lists,
 * each filled from a paged server list. initView sets up the title bar, the tab cursor and a
 * ViewPager. The pager's adapter inflates each list when its page is built and at once requests
 * page one for it. Pulling down reloads page one, and pulling up appends the next page while the
 * page counter is still below the page count from the last reload. The adapters read the
 * activity-level lists list and mList directly, so a reload replaces them and a load-more appends
 * to them; tapping a row opens a detail screen for that order id.
 */
package net.tellafen.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.tsz.afinal.FinalActivity;
import net.tsz.afinal.FinalHttp;
import net.tsz.afinal.annotation.view.ViewInject;
import net.tsz.afinal.http.AjaxCallBack;
import net.tsz.afinal.http.AjaxParams;
import net.tellafen.R;
import net.tellafen.appURLfinal.AppURLFinalHelper;
import net.tellafen.classbean.OrderBean;
import net.tellafen.classbean.RepairOrderBean;
import net.tellafen.customview.CustomTitleView;
import net.tellafen.helper.CommonTools;
import net.tellafen.helper.JsonParser;
import net.tellafen.utils.ToastUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class MyOrderInActivity extends FinalActivity {
	@ViewInject(id = R.id.vp_list)
	ViewPager vp_list;

	@ViewInject(click = "onClick", id = R.id.tv_washcar)
	TextView tv_washcar;
	@ViewInject(click = "onClick", id = R.id.tv_repaircar)
	TextView tv_repaircar;

	@ViewInject(id = R.id.cursor)
	ImageView cursor;
	/**
	 * Width in pixels of the focus drawable; together with offset it sets where the tab cursor
	 * sits and how far it slides.
	 */
	private int bmpW;
	/**
	 * Left margin that centres the cursor under the first of two half-screen tabs; computed in
	 * InitImageView.
	 */
	private int offset = 0;
	/**
	 * Page the cursor currently sits under, 0 or 1; onPageSelected compares the new page against
	 * it to choose the slide.
	 */
	private int currIndex = 0;
	/**
	 * Holds the state of the repair row being bound; it is only read inside the same getView call
	 * that sets it.
	 */
	private String repairOrderState;

	/**
	 * Total wash-order pages from the last successful page-one reload. It is zero until then, so a
	 * pull-up before that reload reports that there is no more data.
	 */
	int pagecount;
	/**
	 * Total repair-order pages from the last successful page-one repair reload; loadMoreRep
	 * compares against it.
	 */
	int repairPageCount;
	@ViewInject(id = R.id.progressbar)
	ProgressBar progressbar;
	@ViewInject(id = R.id.tv_loadmore)
	TextView tv_loadmore;

	/**
	 * Wash-order list, created only when the pager builds page 0; every request callback touches
	 * it, so they rely on that page having been built.
	 */
	private PullToRefreshListView plv;
	private PullToRefreshListView plvOrder; // 维修订单
	/**
	 * Set by mOnScrollListener when the last item is on screen and cleared when scrolling stops.
	 */
	boolean isLastRow = false;
	/**
	 * Last wash page loaded, counted from 1; getOrderlist resets it to 1 and loadMore advances it
	 * before each request.
	 */
	int page = 1;
	int repairPage = 1; // 页码标识
	/**
	 * Wash orders shown by OrderListAdapter; a reload replaces the whole list and loadMore appends
	 * to it in place.
	 */
	private List<OrderBean> list;
	private OrderListAdapter adapter;
	private RepairOrderListAdapter rpAdapter;
	private List<RepairOrderBean> mList; // 维修订单列表

	/**
	 * Client shared by both page-one reloads; the token header is read once in initView, so this
	 * instance keeps sending the token value from that moment.
	 */
	private FinalHttp http;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_myorder);
		// initView looks up views in the inflated layout, so it has to run after setContentView.
		initView();

	};

	private void initView() {
		// 加载myorder的title
		CustomTitleView customTitle = (CustomTitleView) this
				.findViewById(R.id.customTitle);
		customTitle.setIv_title_title("我的订单列表");
		customTitle.getIv_left_button().setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						onBackPressed();
					}
				});

		// Both adapters are created here but are only set on their lists after the first
		// successful load of each list.
		adapter = new OrderListAdapter();
		// InitImageView runs before MyOnPageChangeListener is constructed because that listener
		// computes its field one from offset and bmpW at construction time.
		rpAdapter = new RepairOrderListAdapter();

		// 初始化滑动指示条
		InitImageView();

		// 设置ViewPager的适配器
		vp_list.setAdapter(new ListViewPagerAdapter());

		// 设置监听事件
		vp_list.setOnPageChangeListener(new MyOnPageChangeListener());

		// Inflates the footer layout and replaces the injected tv_loadmore; tapping it changes its
		// text and asks loadMore for the next wash page.
		tv_loadmore = (TextView) getLayoutInflater().inflate(
				R.layout.view_listfooter, null).findViewById(R.id.tv_loadmore);
		tv_loadmore.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				tv_loadmore.setText("数据加载中");
				loadMore();
			}
		});

		http = new FinalHttp();
		// Every request made through this shared client carries the user token under the x-token
		// header.
		http.addHeader("x-token", CommonTools.getUserToken(this));

	}

	/**
	 * Binds list to wash-order rows; getCount returns 0 while list is still null, so the list can
	 * be attached before any data arrives.
	 */
	class OrderListAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return list == null ? 0 : list.size();
		}

		@Override
		public Object getItem(int position) {
			// Assumes list is loaded and the position is in range; the ListView only asks for
			// positions below getCount.
			return list.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			Holder holder;
			// A recycled row keeps its Holder in the view tag, so the child lookups run only once
			// per inflated row.
			if (convertView == null) {
				holder = new Holder();
				convertView = getLayoutInflater().inflate(
						R.layout.listview_item_myorder, null);
				holder.tv_caraddress = (TextView) convertView
						.findViewById(R.id.tv_caraddress);
				holder.tv_carnum = (TextView) convertView
						.findViewById(R.id.tv_carnum);
				holder.tv_orderstatus = (TextView) convertView
						.findViewById(R.id.tv_orderstatus);
				holder.tv_ordernumber = (TextView) convertView
						.findViewById(R.id.tv_ordernumber);
				holder.tv_ordertime = (TextView) convertView
						.findViewById(R.id.tv_ordertime);
				holder.iv_orderstatus = (ImageView) convertView
						.findViewById(R.id.iv_orderstatus);
				holder.tv_outime = (TextView) convertView
						.findViewById(R.id.tv_outime);
				convertView.setTag(holder);
			} else {
				holder = (Holder) convertView.getTag();
			}
			// The order state, compared as a string, picks the label, the number visibility, the
			// icon and the tail text. Recycled rows keep whatever the previous row set, so each
			// branch sets the views it shows.
			String orderStatus = list.get(position).getOrderState();
			// Clears the tail text first, because only some branches write to it.
			holder.tv_outime.setText("");
			// State "0" shows the unpaid label (未付款订单), hides the order number and shows the
			// icon_paying image.
			if ("0".equals(orderStatus)) {
				holder.tv_orderstatus.setText("未付款订单");
				holder.tv_ordernumber.setVisibility(View.INVISIBLE);
				holder.iv_orderstatus.setVisibility(View.VISIBLE);
				holder.iv_orderstatus
						.setBackgroundResource(R.drawable.icon_paying);
			} else if ("30".equals(orderStatus)) {
				holder.tv_ordernumber.setVisibility(View.VISIBLE);
				holder.tv_orderstatus.setText("订单号");
				holder.tv_ordernumber.setText(list.get(position).getSn());
				holder.iv_orderstatus.setVisibility(View.VISIBLE);
				holder.iv_orderstatus.setBackgroundResource(R.drawable.icon_oking);
			} else if ("40".equals(orderStatus)) {
				holder.tv_ordernumber.setVisibility(View.VISIBLE);
				holder.tv_orderstatus.setText("订单号");
				holder.tv_ordernumber.setText(list.get(position).getSn());
				holder.iv_orderstatus.setVisibility(View.VISIBLE);
				holder.iv_orderstatus
						.setBackgroundResource(R.drawable.icon_washing);
			}
			else if ("50".equals(orderStatus)) {
				holder.tv_ordernumber.setVisibility(View.VISIBLE);
				holder.tv_orderstatus.setText("订单号");
				String sn = list.get(position).getSn();
				holder.tv_ordernumber.setText(sn);
				holder.iv_orderstatus.setVisibility(View.VISIBLE);
				if ("false".equals(list.get(position).getShared())) {
					holder.iv_orderstatus
					.setBackgroundResource(R.drawable.icon_getcoupon);
				}else {
				holder.iv_orderstatus.setVisibility(View.INVISIBLE);
				holder.tv_outime.setText("已完成");
				holder.tv_outime.setTextColor(Color.parseColor("#a0a0a0"));
				}
			}
			else if ("-10".equals(orderStatus)) {
				holder.tv_orderstatus.setText("未付款订单");
				holder.tv_ordernumber.setVisibility(View.INVISIBLE);
				holder.iv_orderstatus.setVisibility(View.INVISIBLE);
				holder.tv_outime.setTextColor(Color.parseColor("#a0a0a0"));
				holder.tv_outime.setText("已取消");
			} else if ("-5".equals(orderStatus)) {
				holder.tv_orderstatus.setText("未付款订单");
				holder.tv_ordernumber.setVisibility(View.INVISIBLE);
				holder.iv_orderstatus.setVisibility(View.INVISIBLE);
				holder.tv_outime.setTextColor(Color.parseColor("#a0a0a0"));
				holder.tv_outime.setText("已过期");
			} else if ("-30".equals(orderStatus)) {
				holder.tv_ordernumber.setVisibility(View.VISIBLE);
				holder.tv_orderstatus.setText("订单号");
				holder.tv_ordernumber.setText(list.get(position).getSn());
				holder.iv_orderstatus.setVisibility(View.INVISIBLE);
				holder.tv_outime.setTextColor(Color.parseColor("#a0a0a0"));
				holder.tv_outime.setText("已退款");
			} else if ("-20".equals(orderStatus)) {
				holder.tv_ordernumber.setVisibility(View.VISIBLE);
				holder.tv_orderstatus.setText("订单号");
				holder.tv_ordernumber.setText(list.get(position).getSn());
				holder.iv_orderstatus.setVisibility(View.INVISIBLE);
				holder.tv_outime.setText("退款中");
				holder.tv_outime.setTextColor(Color.parseColor("#f57b7b"));
			} else if ("10".equals(orderStatus)) {
				holder.tv_ordernumber.setVisibility(View.VISIBLE);
				holder.tv_orderstatus.setText("订单号");
				holder.tv_ordernumber.setText(list.get(position).getSn());
				holder.iv_orderstatus.setVisibility(View.INVISIBLE);
				holder.tv_outime.setTextColor(Color.parseColor("#a0a0a0"));
				holder.tv_outime.setText("已付款");
			} else if ("20".equals(orderStatus)) {
				holder.tv_ordernumber.setVisibility(View.VISIBLE);
				holder.tv_orderstatus.setText("订单号");
				holder.tv_ordernumber.setText(list.get(position).getSn());
				holder.iv_orderstatus.setVisibility(View.INVISIBLE);
				holder.tv_outime.setTextColor(Color.parseColor("#a0a0a0"));
				holder.tv_outime.setText("已付款");
			}
			// These fields are set for every state; the car number is reached through
			// getRelate().getCar(), so every order needs that chain filled in.
			holder.tv_ordertime.setText(list.get(position).getOrderTimeStart());
			holder.tv_carnum.setText(list.get(position).getRelate().getCar()
					.getNumber());
			holder.tv_caraddress.setText(list.get(position).getCarLocation());
			return convertView;
		}

		class Holder {
			TextView tv_carnum, tv_caraddress, tv_orderstatus, tv_ordernumber,
					tv_outime, tv_ordertime;
			ImageView iv_orderstatus;
		}

		/**
		 * Appends to list in place, so list must already hold a loaded page; the caller has to
		 * call notifyDataSetChanged afterwards.
		 */
		public void addItem(List<OrderBean> listMore) {
			list.addAll(listMore);
		}

	}

	/**
	 * Reloads the wash list from page one: it resets page first so that the next loadMore asks for
	 * page 2, then replaces list with the response.
	 */
	private void getOrderlist() {
		page = 1;
		http.post("https://service.example" + AppURLFinalHelper.getOrderList(page),
				new AjaxCallBack<String>() {
					@Override
					public void onSuccess(String s) {
						super.onSuccess(s);
						try {
							// The parsed map's key names are collected in iteration order, and the
							// first key decides whether the body is treated as a result or an
							// error.
							Map<String, ?> globalMap = JsonParser
									.parseJSONRegister(s);
							List<String> mesgList = new ArrayList<String>();

							for (Map.Entry<?, ?> entry : globalMap.entrySet()) {
								String mesgType = entry.getKey().toString();
								mesgList.add(mesgType);
								Log.d("TAG", "" + mesgList);
							}
							if ("result".equals(mesgList.get(0))) {
								Log.i("TAG", s + "_suc");
								JSONObject object = new JSONObject(s)
										.getJSONObject("result");
								// pageCount arrives as a string and is parsed to an int; it sets
								// the upper bound that loadMore checks.
								pagecount = Integer.valueOf(object
										.getString("pageCount"));
								Log.i("TAG", "list  "
										+ object.getJSONArray("list")
												.toString());
								list = JsonParser
										.parseJSONOrderList(object
												.getJSONArray("list")
												.toString());
								// The adapter is set again on every reload instead of being
								// notified, which rebinds the list to the new contents from the
								// top.
								if (list != null) {
									plv.setAdapter(adapter);
									plv.onRefreshComplete();
								}
								// The progress bar is hidden on the result path, the error path
								// and on failure, so the first load never leaves it spinning.
								progressbar.setVisibility(View.GONE);
							} else if ("error".equals(mesgList.get(0))) {
								String msg = new JSONObject(s).getJSONObject(
										"error").getString("message");
								ToastUtil
										.show(MyOrderInActivity.this, "" + msg);
								// Only this exact message text (请先登录, "please log in first") opens
								// LoginActivity; any other error only shows a toast.
								if ("请先登录".equals(msg)) {
									Intent itLogin = new Intent(
											MyOrderInActivity.this,
											LoginActivity.class);
									startActivity(itLogin);
								}
								plv.onRefreshComplete();

								progressbar.setVisibility(View.GONE);

							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}

					// A network failure still ends the pull-down indicator and hides the progress
					// bar.
					@Override
					public void onFailure(Throwable t, int errorNo,
							String strMsg) {
						super.onFailure(t, errorNo, strMsg);
						Log.i("TAG", strMsg + "_fail");
						plv.onRefreshComplete();
						progressbar.setVisibility(View.GONE);
					}
				});
	}
	
	/**
	 * Reloads the repair list from page one. The page number is sent as a POST parameter, and the
	 * top-level keys are checked with has(), so a body holding both keys is treated as a result.
	 */
	private void getRepairOrderList(){
		repairPage = 1;
		AjaxParams params = new AjaxParams();
		params.put("page",""+(repairPage));
		http.post("https://service.example/api/3.0/fix-order-list",params, new AjaxCallBack<String>() {
			@Override
			public void onSuccess(String s) {
				super.onSuccess(s);
				Log.i("TAG", s+"fixorder*****succeed");
				JSONObject jsonObject = null;
				try {
					jsonObject = new JSONObject(s);
					if(jsonObject.has("result")){
						JSONObject object = jsonObject.getJSONObject("result");
						// Sets the upper bound for loadMoreRep from this response's pageCount.
						repairPageCount = Integer.valueOf(object.getString("pageCount"));
						mList = JsonParser.parseJSONRpOrderList(object.getJSONArray("list").toString());
						if(mList != null){
							plvOrder.setAdapter(rpAdapter);
							plvOrder.onRefreshComplete();
						}
					}else if(jsonObject.has("error")){
						String msg = new JSONObject(s).getJSONObject("error").getString("message");
						ToastUtil.show(MyOrderInActivity.this, ""+msg);
						// On a repair error the message is shown as a toast and the refresh ends;
						// no login redirect happens here.
						plvOrder.onRefreshComplete();
					}
					
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			@Override
			public void onFailure(Throwable t, int errorNo, String strMsg) {
				super.onFailure(t, errorNo, strMsg);
				Log.i("TAG", strMsg+"fixorder*****failed");
				plvOrder.onRefreshComplete();
			}
		});
	}


	/**
	 * Fetches the next wash page when one remains. For example, with pagecount 3 and page 1, page
	 * becomes 2 and page 2 is requested; with page 3, 3 + 1 <= 3 is false and the no-more-data
	 * branch runs.
	 */
	private void loadMore() {
		if (page + 1 <= pagecount) {
			// page is advanced before the request goes out, so the counter already names the page
			// being fetched.
			page++;
			// Each load-more builds its own client and reads the token again, instead of using the
			// shared one.
			FinalHttp http = new FinalHttp();
			http.addHeader("x-token", CommonTools.getUserToken(this));
			http.post("https://service.example" + AppURLFinalHelper.getOrderList(page),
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
									String mesgType = entry.getKey().toString();
									mesgList.add(mesgType);
									Log.d("TAG", "" + mesgList);
								}
								if ("result".equals(mesgList.get(0))) {
									Log.i("TAG", s + "_suc");
									JSONObject object = new JSONObject(s)
											.getJSONObject("result");
									Log.i("TAG", "list  "
											+ object.getJSONArray("list")
													.toString());
									List<OrderBean> listMore = JsonParser
											.parseJSONOrderList(object
													.getJSONArray("list")
													.toString());
									// New rows are appended to the existing list and the adapter
									// is notified, so the scroll position is kept, unlike a
									// reload.
									if (listMore != null) {
										adapter.addItem(listMore);
										adapter.notifyDataSetChanged();
										plv.onRefreshComplete();
									}
								} else if ("error".equals(mesgList.get(0))) {
									String msg = new JSONObject(s)
											.getJSONObject("error").getString(
													"message");
									ToastUtil.show(MyOrderInActivity.this, ""
											+ msg);
									if ("请先登录".equals(msg)) {
										Intent itLogin = new Intent(
												MyOrderInActivity.this,
												LoginActivity.class);
										startActivity(itLogin);
									}
									plv.onRefreshComplete();
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}

						@Override
						public void onFailure(Throwable t, int errorNo,
								String strMsg) {
							super.onFailure(t, errorNo, strMsg);
							Log.i("TAG", strMsg + "_fail");
							plv.onRefreshComplete();
						}
					});

		} else {
			// With no pages left, the Runnable waits 2000 ms before it ends the pull-up indicator
			// and shows "没有更多数据" (no more data), so the indicator stays visible until then.
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					adapter.notifyDataSetChanged();
					plv.onRefreshComplete();
					ToastUtil.show(MyOrderInActivity.this, "没有更多数据");
				}
			}, 2000);
		}
	}
    
	
	/**
	 * Repair counterpart of loadMore: it uses the same page + 1 <= count rule against
	 * repairPageCount and sends the page as a POST parameter.
	 */
	private void loadMoreRep(){
		if (repairPage + 1 <= repairPageCount) {
			repairPage++;
			// A fresh client with the current token is used here as well, so the shared client's
			// header is not involved.
			FinalHttp http = new FinalHttp();
			http.addHeader("x-token", CommonTools.getUserToken(this));
			AjaxParams params = new AjaxParams();
			params.put("page",""+(repairPage));
			http.post("https://service.example/api/3.0/fix-order-list",params, new AjaxCallBack<String>() {
				@Override
				public void onSuccess(String s) {
					super.onSuccess(s);
					Log.i("TAG", s+"******rploadmorefail");
					JSONObject jsonObject = null;
					try {
						jsonObject = new JSONObject(s);
						
						// Appends through rpAdapter.addItem, which requires that mList was filled
						// by a successful getRepairOrderList.
						if(jsonObject.has("result")){
							JSONObject object = jsonObject.getJSONObject("result");
							List<RepairOrderBean> mListMore = JsonParser.parseJSONRpOrderList(object.getJSONArray("list").toString());
							if(mListMore != null){
								rpAdapter.addItem(mListMore);
								rpAdapter.notifyDataSetChanged();
								plvOrder.onRefreshComplete();
							}
						}else if(jsonObject.has("error")){
							String msg = new JSONObject(s).getJSONObject("error").getString("message");
							ToastUtil.show(MyOrderInActivity.this, ""+msg);
							plvOrder.onRefreshComplete();
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				@Override
				public void onFailure(Throwable t, int errorNo, String strMsg) {
					super.onFailure(t, errorNo, strMsg);
					Log.i("TAG", strMsg+"******rploadmorefail");
					plvOrder.onRefreshComplete();
				}
			});
		}else{
			// Same delayed no-more-data ending as loadMore, applied to the repair list.
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					rpAdapter.notifyDataSetChanged();
					plvOrder.onRefreshComplete();
					ToastUtil.show(MyOrderInActivity.this, "没有更多数据");
				}
			}, 2000);
		}
	}

	/**
	 * 切换洗车/维修订单页
	 * 
	 */
	public void onClick(View v) {
		// Both tab labels are bound to this method through their ViewInject click attribute;
		// changing the pager page fires onPageSelected, which moves the cursor.
		switch (v.getId()) {
		case R.id.tv_washcar:
			vp_list.setCurrentItem(0);

			break;

		case R.id.tv_repaircar:
			vp_list.setCurrentItem(1);
			break;

		default:
			break;
		}

	}

	/** 初始化ImageView */
	private void InitImageView() {
		// Finds the cursor view again and places it under the first tab before any page change
		// happens.
		cursor = (ImageView) findViewById(R.id.cursor);
		bmpW = BitmapFactory.decodeResource(getResources(),
				R.drawable.focus).getWidth();
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		int screenW = dm.widthPixels;// 获取分辨率宽度

		// Centres the cursor in the left half of the screen. For example, with a 1080 px screen
		// and a 200 px bitmap, offset = (540 - 200) / 2 = 170.
		offset = (screenW / 2 - bmpW) / 2;
		Matrix matrix = new Matrix();
		// The cursor's starting position comes from its image matrix, not from its layout
		// position.
		matrix.postTranslate(offset, 0);
		cursor.setImageMatrix(matrix);
	}

	/** 页卡切换监听 */
	public class MyOnPageChangeListener implements ViewPager.OnPageChangeListener {
		/**
		 * Distance from the cursor under tab one to the cursor under tab two: 2 × offset + bmpW,
		 * which is 2 × 170 + 200 = 540 in the example above, half the screen width.
		 */
		int one = offset * 2 + bmpW;// 页卡1 -> 页卡2 偏移量

		@Override
		public void onPageSelected(int arg0) {
			Animation animation = null;
			switch (arg0) {
			// Moving from page 1 back to page 0 slides the cursor from one back to 0.
			case 0: // 点击到上一页
				if (currIndex == 1) {
					animation = new TranslateAnimation(one, 0, 0, 0);
					
				} 
				break;
			case 1: // 点击到下一页
				if (currIndex == 0) {
					// Moving from page 0 to page 1 slides the cursor from offset to one.
					animation = new TranslateAnimation(offset, one, 0, 0);
		
				} 
				break;
			
			}
			// currIndex is updated before the animation starts, so the next selection compares
			// against the page just chosen.
			currIndex = arg0;
			// setFillAfter keeps the cursor at the animation's end position after the 300 ms
			// slide.
			animation.setFillAfter(true);
			animation.setDuration(300);
			cursor.startAnimation(animation);
		}

		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2) {
		}

		@Override
		public void onPageScrollStateChanged(int arg0) {
		}
	}

	/**
	 * Serves exactly two pages, wash orders and then repair orders. Each page is its own
	 * pull-to-refresh list that the adapter both inflates and registers in plv or plvOrder.
	 */
	private class ListViewPagerAdapter extends PagerAdapter {

		@Override
		public int getCount() {
			return 2;
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			Context context = container.getContext();
			View rootView = null;
			// Building page 0 wires up the wash list and sends its first request immediately. A
			// page that the pager destroys and builds again therefore reloads from page one.
			if (position == 0) {
				plv = (PullToRefreshListView) LayoutInflater.from(context)
						.inflate(R.layout.viewpager_lay1, container, false);
				plv.setOnScrollListener(new mOnScrollListener());

				// Mode BOTH turns on both pull-down (reload) and pull-up (load more); the listener
				// below routes each to its request.
				plv.setMode(PullToRefreshBase.Mode.BOTH);
				plv.setOnItemClickListener(new mOnItemClickListener());
				plv.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
					@Override
					public void onPullDownToRefresh(
							PullToRefreshBase<ListView> refreshView) {
						getOrderlist();
					}

					@Override
					public void onPullUpToRefresh(
							PullToRefreshBase<ListView> refreshView) {
						loadMore();
					}
				});
				getOrderlist();

				container.addView(plv, ViewGroup.LayoutParams.MATCH_PARENT,
						ViewGroup.LayoutParams.MATCH_PARENT);
				rootView = plv;

			} else if (position == 1) {
				// Page 1 is set up the same way for repair orders, except that it has no scroll
				// listener.
				plvOrder = (PullToRefreshListView) LayoutInflater.from(context)
						.inflate(R.layout.viewpager_lay2, container, false);
				plvOrder.setMode(PullToRefreshBase.Mode.BOTH);
				plvOrder.setOnItemClickListener(new mRPOnItemClickListener());
				plvOrder.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
					@Override
					public void onPullDownToRefresh(
							PullToRefreshBase<ListView> refreshView) {
						getRepairOrderList();
					}

					@Override
					public void onPullUpToRefresh(
							PullToRefreshBase<ListView> refreshView) {
						loadMoreRep();
					}
				});
				getRepairOrderList();
				container.addView(plvOrder, ViewGroup.LayoutParams.MATCH_PARENT,
						ViewGroup.LayoutParams.MATCH_PARENT);
				rootView = plvOrder;

			}
			return rootView;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			// The removed view stays referenced by plv or plvOrder, and callbacks that arrive
			// later still act on it.
			container.removeView((View) object);
		}

	}
	
	/**
	 * Binds mList to repair-order rows; as with the wash adapter, an unloaded null list reports
	 * zero rows.
	 */
	class RepairOrderListAdapter extends BaseAdapter{

		@Override
		public int getCount() {
			return mList == null?0:mList.size();
		}

		@Override
		public Object getItem(int i) {
			return mList.get(i);
		}

		@Override
		public long getItemId(int i) {
			return i;
		}

		@Override
		public View getView(int i, View view, ViewGroup viewGroup) {
            Holder holder;
            if(view==null){
            	holder = new Holder();
            	view = getLayoutInflater().inflate(R.layout.listview_myorder_repairitem,null);
            	holder.iv_orderstatus = (ImageView) view.findViewById(R.id.iv_orderstatus);
            	holder.tv_carnum = (TextView) view.findViewById(R.id.tv_carnum);
            	holder.tv_outime = (TextView) view.findViewById(R.id.tv_outime);
            	holder.tv_ordertime = (TextView) view.findViewById(R.id.tv_ordertime);
            	holder.tv_ordernumber = (TextView) view.findViewById(R.id.tv_ordernumber);
            	view.setTag(holder);
            }else{
            	holder = (Holder)view.getTag();
            }
            repairOrderState = mList.get(i).getOrderState();
            // The order number always shows on repair rows; only the icon and the tail text change
            // with the state.
            holder.tv_ordernumber.setText(mList.get(i).getSn()); //订单号
            holder.tv_outime.setText("");
            // Mapping: "-30" grey 已退款 (refunded); "-20" red 退款中 (refunding); "-10" btn_cancel
            // icon; "-5" grey 已过期 (expired); "0" or "10" icon_oking; "20" btn_finish or
            // btn_appraise.
            if("-30".equals(repairOrderState)){  //已退款
            	holder.iv_orderstatus.setVisibility(View.INVISIBLE);
				holder.tv_outime.setTextColor(Color.parseColor("#a0a0a0"));
				holder.tv_outime.setText("已退款");
            }else if("-20".equals(repairOrderState)){  //退款中
            	holder.iv_orderstatus.setVisibility(View.INVISIBLE);
            	holder.tv_outime.setText("退款中");
            	holder.tv_outime.setTextColor(Color.parseColor("#f57b7b"));
            }else if("-10".equals(repairOrderState)){  //已取消
            	holder.iv_orderstatus.setVisibility(View.VISIBLE);
            	holder.iv_orderstatus.setBackgroundResource(R.drawable.btn_cancel);
            }else if("-5".equals(repairOrderState)){ //已过期
            	holder.iv_orderstatus.setVisibility(View.INVISIBLE);
				holder.tv_outime.setTextColor(Color.parseColor("#a0a0a0"));
				holder.tv_outime.setText("已过期");
            }else if("0".equals(repairOrderState) ||"10".equals(repairOrderState)){
            	holder.iv_orderstatus.setVisibility(View.VISIBLE);
            	holder.iv_orderstatus.setBackgroundResource(R.drawable.icon_oking);
            }else if("20".equals(repairOrderState)){ //评价状态
            	holder.iv_orderstatus.setVisibility(View.VISIBLE);
            	// A null or empty evaluate time counts as not yet rated and shows btn_appraise;
            	// any other value shows btn_finish.
            	if(mList.get(i).getEvaluateTime() != null && !mList.get(i).getEvaluateTime().equals("")){
            		holder.iv_orderstatus.setVisibility(View.VISIBLE);
                	holder.iv_orderstatus.setBackgroundResource(R.drawable.btn_finish);
            	}else{
            		holder.iv_orderstatus.setVisibility(View.VISIBLE);
                	holder.iv_orderstatus.setBackgroundResource(R.drawable.btn_appraise);
            	}
            }
            // Car number and order time are set for every state.
            holder.tv_carnum.setText(mList.get(i).getCarNumber()); //车牌号
            holder.tv_ordertime.setText(mList.get(i).getOrderTime());//下单时间			
			return view;
		}
		
		class Holder{
			TextView tv_carnum,tv_outime, tv_ordertime,tv_ordernumber;
			ImageView iv_orderstatus;
		}
		
		public void addItem(List<RepairOrderBean> listMore){
			mList.addAll(listMore);
		}
	}

	/**
	 * Opens OrderItemActivity for the tapped wash order, passing its id and state under "orderid"
	 * and "orderstatus".
	 */
	class mOnItemClickListener implements AdapterView.OnItemClickListener {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			
			Intent itOrderItem = new Intent(MyOrderInActivity.this,
					OrderItemActivity.class);
			// Row positions here run one above list indices, so the third order arrives as
			// position 3 and is read from index 2. The size check keeps the upper end within list.
			if (list !=null && list.size()>0 && position-1<list.size()) {
			itOrderItem.putExtra("orderid", list.get(position - 1).getOrderId());
			itOrderItem.putExtra("orderstatus", list.get(position - 1).getOrderState());
			Log.i("TAG", "" + list.get(position - 1).getOrderId());
			startActivity(itOrderItem);
			}
		}
	}
	
	/**
	 * Opens OrderItemRepairCarActivity for the tapped repair order; it uses the same position
	 * minus one mapping as the wash list.
	 */
	class mRPOnItemClickListener implements AdapterView.OnItemClickListener{
		@Override
		public void onItemClick(AdapterView<?> adapterView, View view,
				int i, long l) {
			Intent intent = new Intent(MyOrderInActivity.this,OrderItemRepairCarActivity.class);
			if(mList !=null && mList.size()>0 && i-1<mList.size()){
				intent.putExtra("orderId", mList.get(i-1).getOrderId());
				// Passes the flag "fromlist" set to true together with the id under "orderId", a
				// different key spelling from the wash list's "orderid".
				intent.putExtra("fromlist", true);
				startActivity(intent);
			}
		}
	}

	/**
	 * Tracks whether the wash list has been scrolled to its end by means of isLastRow.
	 */
	class mOnScrollListener implements AbsListView.OnScrollListener {
		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {

			// The flag is cleared once scrolling comes to rest.
			if (isLastRow && scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
				isLastRow = false;
				
			}

		}

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {
			// For example, first item 5 with 5 visible out of 10 in total gives 5 + 5 = 10, so the
			// last row is on screen; the check on totalItemCount skips an empty list.
			if ((firstVisibleItem + visibleItemCount == totalItemCount)
					&& totalItemCount > 0) {
				isLastRow = true;
			}

		}
	};

}
