/*
 * Shows a shop's evaluations in a list that loads more when pulled from the bottom, fetching them
 * page by page from the server using the shop id in the launching intent. The first page is
 * requested when the activity is created. Its parsed entries become the shared list field that the
 * inner adapter reads, and the adapter is attached to the list view only then. Pulling from the
 * end calls loadMore, which requests the next page while it does not exceed the page count from
 * the first response, and appends those entries to the same list. Each row's avatar is read from a
 * file in the app cache directory, or downloaded into it first.
 */
package net.tellafen.activity;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.io.File;
import java.util.List;

import net.tsz.afinal.FinalActivity;
import net.tsz.afinal.FinalHttp;
import net.tsz.afinal.annotation.view.ViewInject;
import net.tsz.afinal.http.AjaxCallBack;
import net.tsz.afinal.http.AjaxParams;
import net.tellafen.R;
import net.tellafen.classbean.ShopEvaBean;
import net.tellafen.customview.CustomTitleView;
import net.tellafen.helper.CommonTools;
import net.tellafen.helper.JsonParser;
import net.tellafen.utils.ToastUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 店铺评价列表页
 */
public class ShopEvaluationListActivity extends FinalActivity {
	@ViewInject(id = R.id.lv_shopeva)
	PullToRefreshListView lv_shopeva;
	/**
	 * The single adapter instance, created in initView before any request finishes, so the first
	 * page and every appended page use the same object.
	 */
	private mShopEvaAdapter shopEvaAdapter;
	/**
	 * Shared by both request callbacks and the adapter; it stays null until the first page returns
	 * at least one entry, and getCount reports 0 while it is null.
	 */
	private List<ShopEvaBean> list;
	/**
	 * Total pages as reported by the first-page response; it is zero until then, so loadMore
	 * treats any pull before that as having no more data.
	 */
	int pagecount;
	/**
	 * Number of the page most recently requested, starting at 1; setEvaList resets it to 1 and
	 * loadMore moves it forward.
	 */
	int currentPage=1;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_shopevaluationlist);
		// initView must run first because it creates the adapter that the first-page callback
		// attaches to the list view.
		initView();
		setEvaList();
	}
	/**
	 * Requests page 1 and, on success, replaces the list with its entries and attaches the
	 * adapter, so calling it again starts the list over.
	 */
	private void setEvaList() {
		currentPage=1;
		FinalHttp http=new FinalHttp();
		http.addHeader("x-token", CommonTools.getUserToken(this));
		AjaxParams params=new AjaxParams();
		params.put("shopId", this.getIntent().getStringExtra("shopId"));
		params.put("page", currentPage+"");
		http.post("https://shop-api.example/api/3.0/repair-shop-evaluation-list", params, new AjaxCallBack<String>() {
			@Override
			public void onSuccess(String t) {
				super.onSuccess(t);
				Log.i("TAG", t+"***shopevasucceed");
				try {
					JSONObject jo=new JSONObject(t);
					if (jo.has("result")) {
						JSONArray array=jo.getJSONObject("result").getJSONArray("list");
						// pageCount arrives as a string and is parsed; for example "3" lets
						// loadMore fetch pages 2 and 3.
						pagecount=Integer.parseInt( jo.getJSONObject("result").getString("pageCount"));
						// An empty page leaves the list and adapter untouched, so the list view
						// stays empty.
						if(array!=null&&array.length()!=0){
							list=JsonParser.parseJSONShopEva(array.toString());
							lv_shopeva.setAdapter(shopEvaAdapter);
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			@Override
			public void onFailure(Throwable t, int errorNo, String strMsg) {
				super.onFailure(t, errorNo, strMsg);
				Log.i("TAG", strMsg+"***shopevafailed");
			}
		});
	}
	/**
	 * Example: with pagecount 3 and currentPage 1, the first pull requests page 2 and the second
	 * requests page 3. On the third pull 4 > 3, so only the no-more-data message is shown.
	 */
	private void loadMore() {
		//加载更多
		if(currentPage+1<=pagecount){
			// Incremented before sending so that the request below asks for the new page number.
			currentPage+=1;
			FinalHttp http=new FinalHttp();
			http.addHeader("x-token", CommonTools.getUserToken(this));
			AjaxParams params=new AjaxParams();
			params.put("shopId", this.getIntent().getStringExtra("shopId"));
			params.put("page", currentPage+"");
			http.post("https://shop-api.example/api/3.0/repair-shop-evaluation-list", params, new AjaxCallBack<String>() {
				@Override
				public void onSuccess(String t) {
					super.onSuccess(t);
					try {
						JSONObject jo=new JSONObject(t);
						if (jo.has("result")) {
							Log.i("TAG", t+"loadmore_suc");
							// New entries are appended to the shared list through the adapter
							// instead of replacing it, so earlier pages stay visible.
							List<ShopEvaBean> listMore=JsonParser.parseJSONShopEva(jo.getJSONObject("result").getJSONArray("list").toString());
							if(listMore!=null){
								shopEvaAdapter.addItem(listMore);
								shopEvaAdapter.notifyDataSetChanged();
								// Ends the pull indicator once the appended rows have been
								// announced to the list.
								lv_shopeva.onRefreshComplete();
							}
						}else if(jo.has("error")){
							String msg=new JSONObject(t).getJSONObject("error").getString("message");
							ToastUtil.show(ShopEvaluationListActivity.this, msg+"");
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				@Override
				public void onFailure(Throwable t, int errorNo, String strMsg) {
					super.onFailure(t, errorNo, strMsg);
					Log.i("TAG", strMsg+"loadmore_fail");
					// Releases the pull indicator even when the request fails.
					lv_shopeva.onRefreshComplete();
				}
			});
		}else{
			// With no further page, the refresh is completed after a 2-second delay and a toast
			// says there is no more data.
			new Handler().postDelayed(new Runnable() {
				public void run() {
					
					shopEvaAdapter.notifyDataSetChanged();
					// Call onRefreshComplete when the list has been refreshed.
					lv_shopeva.onRefreshComplete();
					ToastUtil.show(ShopEvaluationListActivity.this, "没有更多数据");
				}
			}, 2000);
		}
		
	}
	private void initView() {
		/**
		 * 初始化标题栏控件
		 */
		CustomTitleView customTitle = (CustomTitleView) findViewById(R.id.customTitle);
		customTitle.setIv_title_title("评价列表");

		/**
		 * 标题栏返回按钮点击事件
		 */
		customTitle.getIv_left_button().setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ShopEvaluationListActivity.this.onBackPressed();
			}
		});
		shopEvaAdapter=new mShopEvaAdapter();
		// Only pulling up from the bottom triggers the listener, and this page uses it solely to
		// load the next page.
		lv_shopeva.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
		lv_shopeva.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				loadMore();
			}

			
		});
	}
	/**
	 * Reads the activity's list field and keeps no copy of its own, so replacing or extending that
	 * field changes what it shows once notifyDataSetChanged runs.
	 */
	class mShopEvaAdapter extends BaseAdapter{

		@Override
		public int getCount() {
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
		public View getView(final int position, View convertView, ViewGroup parent) {
		Holder holder;
			// A new row is inflated and its child views are looked up only once; recycled rows
			// reuse the Holder stored in their tag.
			if(convertView==null){
				holder=new Holder();
				convertView=getLayoutInflater().inflate(R.layout.listview_item_shopeva, null);
				holder.tv_content=(TextView) convertView.findViewById(R.id.tv_content);
				holder.tv_creattime=(TextView) convertView.findViewById(R.id.tv_creattime);
				holder.tv_userName=(TextView) convertView.findViewById(R.id.tv_userName);
				holder.rb_evironment=(RatingBar) convertView.findViewById(R.id.rb_evironment);
				holder.rb_strength=(RatingBar) convertView.findViewById(R.id.rb_strength);
				holder.rb_service=(RatingBar) convertView.findViewById(R.id.rb_service);
				holder.iv_avatar=(ImageView) convertView.findViewById(R.id.iv_avatar);
				convertView.setTag(holder);
			}else{
				holder=(Holder) convertView.getTag();
			}
		holder.tv_content.setText(list.get(position).getComment());
		holder.tv_creattime.setText(list.get(position).getCreateTime());
		// The three rates arrive as strings and are parsed to whole numbers for the rating bars;
		// for example "4" shows four stars.
		holder.rb_evironment.setRating(Integer.parseInt(list.get(position).getEnvironmentRate()));
		holder.rb_service.setRating(Integer.parseInt(list.get(position).getServiceRate()));
		holder.rb_strength.setRating(Integer.parseInt(list.get(position).getAbilityRate()));
		holder.tv_userName.setText(list.get(position).getUser().getNickname());
		// Loading an avatar starts only when the user has an avatar URL.
		if(list.get(position).getUser().getAvatar()!=null)
			showImage(holder.iv_avatar, list.get(position).getUser().getAvatar());
		return convertView;
		}
		/**
		 * Appends to the shared list; the caller calls notifyDataSetChanged afterwards.
		 */
		public void addItem(List<ShopEvaBean> listMore) {
			list.addAll(listMore);
		}
		class Holder{
			TextView tv_content;
			TextView  tv_creattime;
			TextView tv_userName;
			RatingBar rb_evironment;
			RatingBar  rb_strength;
			RatingBar   rb_service;
			ImageView   iv_avatar;
		}
		
	}
	/*
	 * 用于显示图片的代码，存在缓存
	 */
	private void showImage(final ImageView imageView,final String url) {
		// The last path segment of the URL names the cache file; for example ".../a/b.png" gives
		// "b.png".
		final String[] strArray = url.split("/");
		final String fileName = strArray[strArray.length - 1];
		// Tagging the view with its URL lets the download callback check that the row was not
		// recycled for another user before it sets the bitmap.
		imageView.setTag(url);
		File cacheDir = new File(this.getCacheDir().getAbsolutePath() + "/car_brand_cache");
		if (!cacheDir.exists()) {
			cacheDir.mkdirs();
		}
		File file = new File(cacheDir.getAbsolutePath() + fileName);
		// A cached file is decoded at once with sample size 10. Otherwise it is downloaded to the
		// same path and decoded with sample size 8 when the download finishes.
		if (file.exists()) {
			final Bitmap bmp = getReduceBitmap(cacheDir.getAbsolutePath() + fileName, 10);
			imageView.setImageBitmap(bmp);
		} else {
			FinalHttp fh = new FinalHttp();
			fh.download(url, cacheDir.getAbsolutePath() + fileName, new AjaxCallBack<File>() {

				@Override
				public void onFailure(Throwable t, int errorNo, String strMsg) {
					super.onFailure(t, errorNo, strMsg);
					Log.i("tag", strMsg+"download_fail");
				}

				@Override
				public void onSuccess(File t) {
					super.onSuccess(t);
					Log.i("tag", "download_suc");
		
					// Rows are recycled, so the bitmap is set only if the view still carries this
					// URL.
					if(url.equals(imageView.getTag())){
						imageView.setImageBitmap(getReduceBitmap(t.getAbsolutePath(), 8));
					}
					
				}
			});
		}
	}
	/**
	 * inSampleSize asks the decoder to shrink each dimension by about that factor, so a 1000x800
	 * image at 10 becomes roughly 100x80, which keeps small avatars cheap in memory.
	 */
	private Bitmap getReduceBitmap(String path, int sampleSize) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inSampleSize = sampleSize;
		options.inJustDecodeBounds = false;
		return BitmapFactory.decodeFile(path, options);
	}
	
}
