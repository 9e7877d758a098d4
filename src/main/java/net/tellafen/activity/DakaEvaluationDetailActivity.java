/*
 * Shows a mechanic's evaluations in three ViewPager tabs (high, middle and low), each a pull-up
 * list that fetches pages of evaluations from the server. When the pager builds a tab, it inflates
 * that tab's list, points its pull-from-end listener at the matching loadMore method and at once
 * asks for page one through the matching getEvaList method. Each tab has its own page counter,
 * page count, data list and adapter. The first-page response stores the total page count, which
 * load-more checks before asking for the next page. A cursor under the tab titles slides between
 * screen thirds as pages change, and row avatars are cached on disk and decoded downsampled.
 */
package net.tellafen.activity;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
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
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.io.File;
import java.util.List;

import net.tsz.afinal.FinalActivity;
import net.tsz.afinal.FinalBitmap;
import net.tsz.afinal.FinalHttp;
import net.tsz.afinal.annotation.view.ViewInject;
import net.tsz.afinal.http.AjaxCallBack;
import net.tsz.afinal.http.AjaxParams;
import net.tellafen.R;
import net.tellafen.classbean.DakaEvaBean;
import net.tellafen.customview.AsortList.CircleImageView;
import net.tellafen.customview.CustomTitleView;
import net.tellafen.helper.CommonTools;
import net.tellafen.helper.JsonParser;
import net.tellafen.utils.ToastUtil;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every request reads the mechanic id from the launching intent's "dakaId" extra, so the intent
 * must carry it.
 */
public class DakaEvaluationDetailActivity extends FinalActivity {
	/**
	 * FinalActivity injects these from the layout, but instantiateItem reassigns each one to the
	 * list it inflates, and the refresh listeners read the field when a pull happens.
	 */
	@ViewInject(id = R.id.evalay1)
	PullToRefreshListView evalay1;
	@ViewInject(id = R.id.evalay2)
	PullToRefreshListView evalay2;
	@ViewInject(id = R.id.evalay3)
	PullToRefreshListView evalay3;
	@ViewInject(id = R.id.cursor)
	ImageView cursor;// 动画图片
	/**
	 * Set in InitImageView to the left margin that centres the cursor image inside the first third
	 * of the screen.
	 */
	private int offset = 0;// 动画图片偏移量
	/**
	 * Changed only in onPageSelected; it tells the next animation where the cursor starts.
	 */
	private int currIndex = 0;// 当前页卡编号
	private int bmpW;// 动画图片宽度
	@ViewInject(id = R.id.vp_list)
	ViewPager vp_list;// 页卡内容
	@ViewInject(click = "onClick", id = R.id.tv_highopinion)
	TextView tv_highopinion;// 高评价
	@ViewInject(click = "onClick", id = R.id.tv_midopinion)
	TextView tv_midopinion;// 中评价
	@ViewInject(click = "onClick", id = R.id.tv_lowopinion)
	TextView tv_lowopinion;// 低评价
	private String userToken;
	/**
	 * Each first-page fetch replaces this shared client, and showImage downloads avatars through
	 * whichever instance was assigned last.
	 */
	private FinalHttp http;
	private List<DakaEvaBean> listH,listM,listL;
	private mDakaEvaAdapter adapterH,adapterM,adapterL;
    private FinalBitmap bitmap;
    /**
     * One-based number of the last page requested per tab: getEvaList resets it to 1, load-more
     * raises it before a request and lowers it again if that request fails.
     */
    int pageH=1;
    int pageM=1;
    int pageL=1;
    /**
     * Total pages reported in each tab's first-page response; they stay 0 until that arrives, so
     * an earlier pull finds page 2 > 0 and shows the no-more-data message.
     */
    int pageCountH,pageCountL,pageCountM;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_dakaevaluationdetail);
		
		initView();
	}

	private void initView() {
		//自定义标题栏
		CustomTitleView ctv_titlebar = (CustomTitleView) findViewById(R.id.customTitle);
		ctv_titlebar.setIv_title_title("技师评价详情");
		ctv_titlebar.getIv_left_button().setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						onBackPressed();

					}
				});
		// Read once here and sent as the x-token header on every list request.
		userToken = CommonTools.getUserToken(this);
		
		//初始化滑动条
		InitImageView();
		//初始化viewpager
		vp_list.setAdapter(new ListViewPagerAdapter());
		// The listener computes its tab distances from offset and bmpW when it is constructed, so
		// this must stay after InitImageView.
		vp_list.setOnPageChangeListener(new MyOnPageChangeListener());
		
		

     //获取加载图片类
     bitmap = FinalBitmap.create(this);
	}

	/**
	 * Bound through the click attribute of ViewInject; changing the current item fires
	 * onPageSelected, which moves the cursor.
	 */
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.tv_highopinion:// 好评
			vp_list.setCurrentItem(0);
			break;
		case R.id.tv_midopinion:// 中评
			vp_list.setCurrentItem(1);
			break;
		case R.id.tv_lowopinion:// 差评
			vp_list.setCurrentItem(2);
			break;
		}
	}
	
	/**
	 * 从服务器获取某技师评价列表(好)
	 * @param type	评价类型 10：差评,20：中评,30：好评
	 */
	private void getEvaListH(final String type,final PullToRefreshListView listView,final String rate){
		// Always fetches page one: the counter is reset first so later loadMore calls count on
		// from here.
		pageH=1;
		http = new FinalHttp();
		http.addHeader("x-token", userToken);
		AjaxParams params = new AjaxParams();
		params.put("mechanicId", getIntent().getStringExtra("dakaId"));
		params.put("page", pageH+"");
		params.put("rate",type);
		// A successful body holds either "result" with "pageCount" and "list", or "error" with a
		// "message" to show.
		http.post("https://carservice.example/api/3.0/fix-order-evaluation-list", params,
				new AjaxCallBack<String>() {

					@Override
					public void onSuccess(String result) {
						super.onSuccess(result);
						Log.i("TAG", result+"***evalistsucceed");
						JSONObject rootJson;
						try {
							rootJson = new JSONObject(result);
							if (rootJson.has("result")) {
								JSONObject jObject=rootJson.getJSONObject("result");
								// pageCount comes as a string; for example "3" lets loadMore fetch
								// pages 2 and 3 before it reports no more data.
								pageCountH=Integer.valueOf(jObject.getString("pageCount"));
								if(jObject.getJSONArray("list").toString()!=null){
									listH=JsonParser.parseJSONDakaEva(jObject.getJSONArray("list").toString());	
								}
								
								if(listH!=null){
									// A fresh adapter replaces any earlier one and is kept in
									// adapterH, so loadMore appends to this same list; every row
									// shows the rate label passed in.
									listView.setAdapter(adapterH = new mDakaEvaAdapter(rate,listH));
								}
								
							} else if (rootJson.has("error")) {
								String errorDetail = new JSONObject(result)
										.getJSONObject("error").getString(
												"message");
								ToastUtil.show(DakaEvaluationDetailActivity.this, "" + errorDetail);
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}

					@Override
					public void onFailure(Throwable t, int errorNo,
							String strMsg) {
						super.onFailure(t, errorNo, strMsg);
						Log.i("TAG", strMsg + "******evalistfailed");
						// On network failure only a message is shown; the list keeps whatever
						// adapter it already had.
						ToastUtil.show(DakaEvaluationDetailActivity.this, "可能是网络开小差了,请重试~");
					}
				});
	}

	/**
	 * 从服务器获取某技师评价列表(中)
	 * @param type	评价类型 10：差评,20：中评,30：好评
	 */
	private void getEvaListM(final String type,final PullToRefreshListView listView,final String rate){
		// Same flow as getEvaListH but uses the middle-tab counter, page count, list and adapter.
		pageM=1;
		http = new FinalHttp();
		http.addHeader("x-token", userToken);
		AjaxParams params = new AjaxParams();
		params.put("mechanicId", getIntent().getStringExtra("dakaId"));
		params.put("page", pageM+"");
		params.put("rate",type);
		http.post("https://carservice.example/api/3.0/fix-order-evaluation-list", params,
				new AjaxCallBack<String>() {

					@Override
					public void onSuccess(String result) {
						super.onSuccess(result);
						Log.i("TAG", result+"***evalistsucceed");
						JSONObject rootJson;
						try {
							rootJson = new JSONObject(result);
							if (rootJson.has("result")) {
								JSONObject jObject=rootJson.getJSONObject("result");
								pageCountM=Integer.valueOf(jObject.getString("pageCount"));
								if(jObject.getJSONArray("list").toString()!=null){
									listM=JsonParser.parseJSONDakaEva(jObject.getJSONArray("list").toString());	
								}
								
								if(listM!=null){
									// Stored in adapterM so loadMoreM appends to the list now
									// shown.
									listView.setAdapter(adapterM = new mDakaEvaAdapter(rate,listM));
								}
								
							} else if (rootJson.has("error")) {
								String errorDetail = new JSONObject(result)
										.getJSONObject("error").getString(
												"message");
								ToastUtil.show(DakaEvaluationDetailActivity.this, "" + errorDetail);
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}

					@Override
					public void onFailure(Throwable t, int errorNo,
							String strMsg) {
						super.onFailure(t, errorNo, strMsg);
						Log.i("TAG", strMsg + "******evalistfailed");
						ToastUtil.show(DakaEvaluationDetailActivity.this, "可能是网络开小差了,请重试~");
					}
				});
	}

	/**
	 * 从服务器获取某技师评价列表(差)
	 * @param type	评价类型 10：差评,20：中评,30：好评
	 */
	private void getEvaListL(final String type,final PullToRefreshListView listView,final String rate){
		// Same flow as getEvaListH for the low tab, using pageL, pageCountL, listL and adapterL.
		pageL=1;
		http = new FinalHttp();
		http.addHeader("x-token", userToken);
		AjaxParams params = new AjaxParams();
		params.put("mechanicId", getIntent().getStringExtra("dakaId"));
		params.put("page", pageL+"");
		params.put("rate",type);
		http.post("https://carservice.example/api/3.0/fix-order-evaluation-list", params,
				new AjaxCallBack<String>() {

					@Override
					public void onSuccess(String result) {
						super.onSuccess(result);
						Log.i("TAG", result+"***evalistsucceed");
						JSONObject rootJson;
						try {
							rootJson = new JSONObject(result);
							if (rootJson.has("result")) {
								JSONObject jObject=rootJson.getJSONObject("result");
								pageCountL=Integer.valueOf(jObject.getString("pageCount"));
								if(jObject.getJSONArray("list").toString()!=null){
									listL=JsonParser.parseJSONDakaEva(jObject.getJSONArray("list").toString());	
								}
								
								if(listL!=null){
									// Stored in adapterL so loadMoreL appends to the list now
									// shown.
									listView.setAdapter(adapterL = new mDakaEvaAdapter(rate,listL));
								}
								
							} else if (rootJson.has("error")) {
								String errorDetail = new JSONObject(result)
										.getJSONObject("error").getString(
												"message");
								ToastUtil.show(DakaEvaluationDetailActivity.this, "" + errorDetail);
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}

					@Override
					public void onFailure(Throwable t, int errorNo,
							String strMsg) {
						super.onFailure(t, errorNo, strMsg);
						Log.i("TAG", strMsg + "******evalistfailed");
						ToastUtil.show(DakaEvaluationDetailActivity.this, "可能是网络开小差了,请重试~");
					}
				});
	}
	
	/**
	 * 加载更多评价-好
	 * 
	 */
	private void loadMore(final String type,final PullToRefreshListView listView,final String rate) {
		// Uses the adapter from the first page; if none exists yet, a new adapter over listH is
		// built that no list view displays.
		final mDakaEvaAdapter adapter=adapterH != null ? adapterH : new mDakaEvaAdapter(type,listH);
		// Example: with pageH 1 and pageCountH 3, pulls request pages 2 and then 3; at page 3, 4 >
		// 3 takes the no-more-data branch.
		if (pageH + 1 <= pageCountH) {
			// Raised before the request so the "page" parameter carries the new number.
			pageH++;
			FinalHttp http = new FinalHttp();
			http.addHeader("x-token", userToken);
			AjaxParams params = new AjaxParams();
			params.put("mechanicId", getIntent().getStringExtra("dakaId"));
			params.put("page", pageH+"");
			params.put("rate",type);
			http.post("https://carservice.example/api/3.0/fix-order-evaluation-list", params,
					new AjaxCallBack<String>() {

						@Override
						public void onSuccess(String result) {
							super.onSuccess(result);
							try {
								JSONObject jsonObject= new JSONObject(result);
								if(jsonObject.has("result")){
									Log.i("TAG",result+"loadmore_suc");
										// Only the "list" array is read here; pageCountH is not
										// refreshed by later pages.
										List<DakaEvaBean> listMore=JsonParser.parseJSONDakaEva(jsonObject.getJSONObject("result").getJSONArray("list").toString());
										if(listMore!=null){
											// The adapter holds the listH reference itself, so
											// appending here also grows listH.
											adapter.addItem(listMore);
											adapter.notifyDataSetChanged();
										}
										
								}else if(jsonObject.has("error")){
									String errorDetail = new JSONObject(result).getJSONObject("error").getString("message");
									ToastUtil.show(DakaEvaluationDetailActivity.this, ""+errorDetail);
								}
								
								
							} catch (JSONException e) {
								e.printStackTrace();
							}
							// Reached after either branch and after a parse exception, so the pull
							// indicator is always cleared once a response arrives.
							listView.onRefreshComplete();
							
						}

						@Override
						public void onFailure(Throwable t, int errorNo,
								String strMsg) {
							super.onFailure(t, errorNo, strMsg);
							Log.i("TAG",strMsg+"loadmore_fail");
							// Undoes the early increment so the next pull asks for the same page
							// again.
							pageH--;
							listView.onRefreshComplete();
						}

					});
		} else {

			// The Handler is bound to the calling thread's looper, which is the UI thread when
			// called from onRefresh; the 2000 ms delay keeps the indicator visible before it
			// resets and the message appears.
			Handler handler = new Handler();
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					adapter.notifyDataSetChanged();
					listView.onRefreshComplete();
					ToastUtil.show(DakaEvaluationDetailActivity.this, "没有更多数据");
				}
			}, 2000);

		}
		
	}

	/**
	 * 加载更多评价-中
	 * 
	 */
	private void loadMoreM(final String type,final PullToRefreshListView listView,final String rate) {
		// Middle-tab copy of loadMore, driven by pageM, pageCountM and adapterM.
		final mDakaEvaAdapter adapter=adapterM != null ? adapterM : new mDakaEvaAdapter(type,listM);
		if (pageM + 1 <= pageCountM) {
			pageM++;
			FinalHttp http = new FinalHttp();
			http.addHeader("x-token", userToken);
			AjaxParams params = new AjaxParams();
			params.put("mechanicId", getIntent().getStringExtra("dakaId"));
			params.put("page", pageM+"");
			params.put("rate",type);
			http.post("https://carservice.example/api/3.0/fix-order-evaluation-list", params,
					new AjaxCallBack<String>() {

						@Override
						public void onSuccess(String result) {
							super.onSuccess(result);
							try {
								JSONObject jsonObject= new JSONObject(result);
								if(jsonObject.has("result")){
										Log.i("TAG",result+"loadmore_suc");
										List<DakaEvaBean> listMore=JsonParser.parseJSONDakaEva(jsonObject.getJSONObject("result").getJSONArray("list").toString());
										if(listMore!=null){
											adapter.addItem(listMore);
											adapter.notifyDataSetChanged();
										}
										
								}else if(jsonObject.has("error")){
									String errorDetail = new JSONObject(result).getJSONObject("error").getString("message");
									ToastUtil.show(DakaEvaluationDetailActivity.this, ""+errorDetail);
								}
								
								
							} catch (JSONException e) {
								e.printStackTrace();
							}
							listView.onRefreshComplete();
							
						}

						@Override
						public void onFailure(Throwable t, int errorNo,
								String strMsg) {
							super.onFailure(t, errorNo, strMsg);
							Log.i("TAG",strMsg+"loadmore_fail");
							// Lets a retry request the same middle-tab page.
							pageM--;
							listView.onRefreshComplete();
						}

					});
		} else {

			Handler handler = new Handler();
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					adapter.notifyDataSetChanged();
					listView.onRefreshComplete();
					ToastUtil.show(DakaEvaluationDetailActivity.this, "没有更多数据");
				}
			}, 2000);

		}
		
	}

	/**
	 * 加载更多评价-坏
	 * 
	 */
	private void loadMoreL(final String type,final PullToRefreshListView listView,final String rate) {
		// Low-tab copy of loadMore, driven by pageL, pageCountL and adapterL.
		final mDakaEvaAdapter adapter=adapterL != null ? adapterL : new mDakaEvaAdapter(type,listL);
		if (pageL + 1 <= pageCountL) {
			pageL++;
			FinalHttp http = new FinalHttp();
			http.addHeader("x-token", userToken);
			AjaxParams params = new AjaxParams();
			params.put("mechanicId", getIntent().getStringExtra("dakaId"));
			params.put("page", pageL+"");
			params.put("rate",type);
			http.post("https://carservice.example/api/3.0/fix-order-evaluation-list", params,
					new AjaxCallBack<String>() {

						@Override
						public void onSuccess(String result) {
							super.onSuccess(result);
							try {
								JSONObject jsonObject= new JSONObject(result);
								if(jsonObject.has("result")){
										Log.i("TAG",result+"loadmore_suc");
										List<DakaEvaBean> listMore=JsonParser.parseJSONDakaEva(jsonObject.getJSONObject("result").getJSONArray("list").toString());
										if(listMore!=null){
											adapter.addItem(listMore);
											adapter.notifyDataSetChanged();
										}
										
								}else if(jsonObject.has("error")){
									String errorDetail = new JSONObject(result).getJSONObject("error").getString("message");
									ToastUtil.show(DakaEvaluationDetailActivity.this, ""+errorDetail);
								}
								
								
							} catch (JSONException e) {
								e.printStackTrace();
							}
							listView.onRefreshComplete();
							
						}

						@Override
						public void onFailure(Throwable t, int errorNo,
								String strMsg) {
							super.onFailure(t, errorNo, strMsg);
							Log.i("TAG",strMsg+"loadmore_fail");
							// Lets a retry request the same low-tab page.
							pageL--;
							listView.onRefreshComplete();
						}

					});
		} else {

			Handler handler = new Handler();
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					adapter.notifyDataSetChanged();
					listView.onRefreshComplete();
					ToastUtil.show(DakaEvaluationDetailActivity.this, "没有更多数据");
				}
			}, 2000);

		}
		
	}
	/**
	 * Adapter for one tab: it wraps the caller's list without copying it, and every row shows the
	 * same rate label.
	 */
	class mDakaEvaAdapter extends BaseAdapter{
		private List<DakaEvaBean> list;
		private String rate;
		public mDakaEvaAdapter(String rate,List<DakaEvaBean> list){
			this.rate=rate;
			this.list=list;
		}

		@Override
		public int getCount() {
			// A null list gives zero rows, so a tab stays empty until its first page arrives.
			return list==null?0:list.size();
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
			Holder holder=null;
			// Row views are recycled: a new row is inflated and its child views cached in a Holder
			// tag, and later calls reuse that Holder.
			if(convertView==null){
				holder=new Holder();
				convertView=getLayoutInflater().inflate(R.layout.listview_item_evaluation, null);
				holder.tv_rate=(TextView) convertView.findViewById(R.id.tv_rate);
				holder.tv_creattime=(TextView) convertView.findViewById(R.id.tv_creattime);
				holder.tv_evaluation=(TextView) convertView.findViewById(R.id.tv_evaluation);
				holder.tv_userName=(TextView) convertView.findViewById(R.id.tv_userName);
				holder.iv_avatar=(CircleImageView) convertView.findViewById(R.id.iv_avatar);
				convertView.setTag(holder);
			}else{
				holder=(Holder) convertView.getTag();
			}
			holder.tv_rate.setText(""+rate);
			// Each row expects a non-null user on its evaluation bean.
			holder.tv_userName.setText(list.get(position).getUser().getNickname());
			holder.tv_evaluation.setText(list.get(position).getEvaluation());
			holder.tv_creattime.setText(list.get(position).getEvaluateTime());
			// With no avatar URL, the tag and image are cleared so a recycled row neither keeps
			// the previous avatar nor gets it back from a late download.
			if(list.get(position).getUser().getAvatar()!=null){
				showImage(holder.iv_avatar,(list.get(position).getUser().getAvatar()));
			}else{
				holder.iv_avatar.setTag(null);
				holder.iv_avatar.setImageDrawable(null);
			}
			
			return convertView;
		}
		
		/**
		 * Appends in place to the wrapped list; the caller must call notifyDataSetChanged
		 * afterwards.
		 */
		public void addItem(List<DakaEvaBean>listMore){
			list.addAll(listMore);
		}
	class Holder{
		TextView tv_evaluation,tv_creattime,tv_rate,tv_userName;
		CircleImageView iv_avatar;
	}
	}

	/**
	 * 滑动条界面初始化
	 */
	private void InitImageView() {
		cursor = (ImageView) findViewById(R.id.cursor);
		// The drawable is decoded in full only to read its width, which sizes the cursor maths.
		bmpW = BitmapFactory.decodeResource(getResources(),
				R.drawable.focus).getWidth();// 获取图片宽度

		// 获取分辨率宽度
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		int screenW = dm.widthPixels;
		// Example: a 1080-pixel-wide screen and a 120-pixel image give (360 - 120) / 2 = 120,
		// centring the image in the first 360-pixel third.
		offset = (screenW / 3 - bmpW) / 2;// 计算偏移量
		Matrix matrix = new Matrix();
		matrix.postTranslate(offset, 0);
		// This only sets the cursor's starting position; later moves are done by animations.
		cursor.setImageMatrix(matrix);// 设置动画初始位置
	}

	/**
	 * 页卡切换监听
	 */
	public class MyOnPageChangeListener implements ViewPager.OnPageChangeListener {
		/**
		 * 2 * offset + bmpW equals one third of the screen up to rounding, for example 2 * 120 +
		 * 120 = 360 pixels; two is then 720.
		 */
		int one = offset * 2 + bmpW;// 页卡1 -> 页卡2 偏移量
		int two = one * 2;// 页卡1 -> 页卡3 偏移量

		@Override
		public void onPageSelected(int position) {

			Animation animation = null;
			// Each case animates from the X of the tab in currIndex to the X of the selected tab,
			// relative to the cursor's layout position.
			switch (position) {
			case 0:
				if (currIndex == 1) {
					animation = new TranslateAnimation(one, 0, 0, 0);
				} else if (currIndex == 2) {
					animation = new TranslateAnimation(two, 0, 0, 0);
				}
				break;
			case 1:
				if (currIndex == 0) {
					animation = new TranslateAnimation(offset, one, 0, 0);
				} else if (currIndex == 2) {
					animation = new TranslateAnimation(two, one, 0, 0);
				}
				break;
			case 2:
				if (currIndex == 0) {
					animation = new TranslateAnimation(offset, two, 0, 0);
				} else if (currIndex == 1) {
					animation = new TranslateAnimation(one, two, 0, 0);
				}
				break;
			}
			// Saved before the animation starts so the next selection begins from this tab.
			currIndex = position;
			// A TranslateAnimation does not move the view's layout, so fill-after is what keeps
			// the cursor under the new tab.
			animation.setFillAfter(true);// True:图片停在动画结束位置
			animation.setDuration(300);
			cursor.startAnimation(animation);
		}

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

		}

		@Override
		public void onPageScrollStateChanged(int state) {

		}
	}
	/**
	 * Always supplies exactly three pages, one list per evaluation type, and builds each page when
	 * the pager asks for it.
	 */
	private class ListViewPagerAdapter extends PagerAdapter{

		
		@Override
		public int getCount() {
			
			return 3;
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// instantiateItem returns the page view itself as its key, so identity comparison is
			// enough.
			return view == object;
		}
		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			// The pager builds a page again after destroying it off screen, so a tab revisited
			// from afar is re-inflated and starts again from page one.
			Context context = container.getContext();
			PullToRefreshListView listView=null;
			if (position == 0) {
				evalay1 = (PullToRefreshListView) LayoutInflater.from(context).inflate(R.layout.viewpager_evalay1, container, false);
				// Only pulling up at the bottom of the list triggers the listener, which is used
				// as load-more.
				evalay1.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
			
				evalay1.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
					@Override
					public void onRefresh(PullToRefreshBase<ListView> refreshView) {
						// The "30" type and good-review label must match the getEvaListH call
						// below so more pages extend the same list.
						loadMore("30", evalay1, "好评!");
					}
				});
				listView=evalay1;
				// Runs before the view is added, but the adapter is set only when the response
				// arrives.
				getEvaListH("30",evalay1,"好评!");
				
				container.addView(evalay1, android.view.ViewGroup.LayoutParams.MATCH_PARENT, android.view.ViewGroup.LayoutParams.MATCH_PARENT);
				
			} else if (position == 1) {
				evalay2 = (PullToRefreshListView) LayoutInflater.from(context).inflate(R.layout.viewpager_evalay2, container, false);
				evalay2.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
				//上拉加载更多
				evalay2.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
					@Override
					public void onRefresh(PullToRefreshBase<ListView> refreshView) {
						// Type "20" and the middle label must match the getEvaListM call below.
						loadMoreM("20", evalay2, "中评!");
					}
				});
				listView=evalay2;	
				getEvaListM("20",evalay2,"中评!");
				
				container.addView(evalay2, android.view.ViewGroup.LayoutParams.MATCH_PARENT, android.view.ViewGroup.LayoutParams.MATCH_PARENT);
				
			} else if (position == 2) {
				evalay3 = (PullToRefreshListView) LayoutInflater.from(context).inflate(R.layout.viewpager_evalay3, container, false);
				evalay3.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
				//上拉加载更多
				evalay3.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
					@Override
					public void onRefresh(PullToRefreshBase<ListView> refreshView) {
						// Type "10" and the low label must match the getEvaListL call below.
						loadMoreL("10", evalay3, "差评!");
					}
				});
				listView=evalay3;
				getEvaListL("10",evalay3,"差评!");
				
				container.addView(evalay3, android.view.ViewGroup.LayoutParams.MATCH_PARENT, android.view.ViewGroup.LayoutParams.MATCH_PARENT);
				
				
			}
			// Stays null only for a position outside 0 to 2, which getCount rules out.
			return listView;
		
		}
		
		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			// Removes the view; the tab's fields keep their old list until the page is built
			// again.
			container.removeView((View) object);
		}
		
	}
	/**
	 * @param imageView //图片控件
	 * @param url	  //图片网络地址
	 */
private void showImage(final ImageView imageView, final String url) {
		
		// The cache file is named after the last path segment of the URL, so two URLs ending in
		// the same name share one file.
		String[] strArray = url.split("/");
		final String fileName = strArray[strArray.length - 1];
		// Tagging the view with the URL lets the download callback skip rows that were recycled
		// for another user meanwhile.
		imageView.setTag(url);
		// The cache directory is created on first use.
		File file = new File(getCacheDir().getAbsolutePath() + "/car_brand_cache");
		if (!file.exists()) {
			file.mkdirs();
		}
		File imageFile = new File(file.getAbsolutePath() + fileName);
		if (imageFile.exists()) {
			// A cached copy is decoded with a sample size of 10, while a fresh download uses 8.
			Bitmap bmp = getReduceBitmap(file.getAbsolutePath() + fileName, 10);
			imageView.setImageBitmap(bmp);
		} else {
			
			
			// The download goes through the shared http field, set by the most recent first-page
			// fetch.
			http.download(url, file.getAbsolutePath() + fileName,
					new AjaxCallBack<File>() {

						@Override
						public void onSuccess(File file) {
							super.onSuccess(file);
							Log.i("tag", "download_suc");
							// Only sets the image if the row still shows this URL, since its view
							// may have been reused during the download.
							if(url.equals(imageView.getTag())){
								imageView.setImageBitmap(getReduceBitmap(file.getAbsolutePath(),8));
							}
						}
						@Override
						public void onFailure(Throwable t, int errorNo,
								String strMsg) {
							super.onFailure(t, errorNo, strMsg);
							Log.i("tag", strMsg+"download_fail");
						}
						
						
					});
		
		}
	}

	/**
	 * 获取合适尺寸图片
	 */
	private Bitmap getReduceBitmap(String filePath, int scale) {
		BitmapFactory.Options opt = new BitmapFactory.Options();
		// inSampleSize shrinks each side of the decoded bitmap; for example 8 turns an 800 × 800
		// image into about 100 × 100.
		opt.inSampleSize = scale;
		opt.inJustDecodeBounds = false;
		return BitmapFactory.decodeFile(filePath, opt);
	}

}
