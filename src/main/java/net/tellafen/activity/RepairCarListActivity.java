/*
 * Loads the user's cars from the car-list endpoint into a ListView of swipeable rows, lets the
 * user choose one, and acts on that choice. getCarList runs from initView, again on every
 * onResume, and after an OK activity result. Each time it rebuilds CarListAdapter over a new
 * carList JSONArray. The adapter and the confirm button share the selection index, where -1 means
 * no car is chosen. Confirm writes the chosen car's fields into the ACache store. It then returns
 * them to the caller, opens DakaListActivity, or, when the car's fixable flag is not "true", sends
 * the user to CarDetailActivity to complete the car.
 */
package net.tellafen.activity;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.tsz.afinal.FinalActivity;
import net.tsz.afinal.FinalBitmap;
import net.tsz.afinal.FinalHttp;
import net.tsz.afinal.annotation.view.ViewInject;
import net.tsz.afinal.http.AjaxCallBack;
import net.tsz.afinal.http.AjaxParams;
import net.tellafen.R;
import net.tellafen.customview.CustomTitleView;
import net.tellafen.customview.SwipeView;
import net.tellafen.helper.CommonTools;
import net.tellafen.helper.JsonParser;
import net.tellafen.utils.ACache;
import net.tellafen.utils.ToastUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RepairCarListActivity extends FinalActivity{
	
	/**
	 * Rebuilt and reattached on each successful list response. It reads the carList field live, so
	 * replacing carList and calling notifyDataSetChanged is enough to refresh the rows.
	 */
	private CarListAdapter carListAdapter;
	/**
	 * Created once in initView and shared by getCarList and deleteCar, which each add the token
	 * header before posting.
	 */
	private FinalHttp http;
	private ListView lvCarList;
	/**
	 * Null until the first successful response. It is only ever replaced as a whole, by a reload
	 * or by deleteCar, and never edited in place.
	 */
	private JSONArray carList;
	/**
	 * Index into carList of the chosen row, or -1 for none. A reload does not reset it, so it can
	 * point past the end of a shorter list; the confirm handler's bounds check catches that case.
	 */
	private int selection = 0; // 车辆默认选择为第一辆车
	
    /**
     * ACache store that passes the chosen car to other screens under fixed keys such as carId,
     * carNum, carbrand, carmodel and Completion.
     */
    private ACache mCache;

	@ViewInject(id = R.id.progressbar)
	ProgressBar progressbar;



	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_repaircarlist);
		initView();
	}

	@Override
	protected void onDestroy() {
		progressbar.setVisibility(View.GONE);
		super.onDestroy();
	}
	
	
	/**
	 * Reloads whenever the screen comes back to the foreground. Together with the call in
	 * initView, the list request is posted twice on first launch.
	 */
	@Override
	protected void onResume() {
		Log.i("TAg", "refreshlist***************");
		getCarList();
		super.onResume();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode,Intent data) {
			super.onActivityResult(requestCode, resultCode, data);
			// Only an OK result from a child started for a result triggers a reload. The request
			// code is not checked.
			if(resultCode == RESULT_OK){
				Log.i("TAg", "refreshlist***************");
				getCarList();
			}
	}

	private Button btn_confirm;
	private void initView() {
		CustomTitleView customTitle = (CustomTitleView) findViewById(R.id.customTitle);
		customTitle.setIv_title_title("我的车辆列表");
		customTitle.getIv_left_button().setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
		
		mCache = ACache.get(this); //创建缓存对象
		
		btn_confirm = (Button) findViewById(R.id.btn_confirm);
		btn_confirm.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Rejects three cases: no choice, no data loaded yet, or an index left over from
				// before a reload that returned fewer cars.
				if(selection == -1||carList==null||selection>=carList.length()) {
					ToastUtil.show(RepairCarListActivity.this,"请选择车辆");
					return;
				}
				try {
					// fixable arrives as a string, so only the exact text "true" counts. If a
					// field is missing, getString throws a JSONException, which is caught below
					// and ends the click.
					if("true".equals(carList.getJSONObject(selection).getString("fixable"))) {
						// Other screens read these cache entries as the current car. deleteCar
						// removes them again when this car is deleted.
						mCache.put("carId", carList.getJSONObject(selection).getString("carId"));
						mCache.put("carNum", carList.getJSONObject(selection).getString("number"));
						mCache.put("carbrand",carList.getJSONObject(selection).getString("brand"));
						mCache.put("carmodel",carList.getJSONObject(selection).getString("model"));
						if(getIntent().getBooleanExtra("fromdakalist", false)){ //判断是否是从打卡列表传递选择的车辆过来
							// The car goes back to the caller in a "car" Bundle extra and this
							// screen closes. The other branch leaves this screen open beneath
							// DakaListActivity.
							Intent intent = new Intent(RepairCarListActivity.this, DakaDetailActivity.class);
							Bundle bundle = new Bundle();
							bundle.putString("number", carList.getJSONObject(selection).getString("number"));
							bundle.putString("color", carList.getJSONObject(selection).getString("color"));
							bundle.putString("model", carList.getJSONObject(selection).getString("model"));
							bundle.putString("brand", carList.getJSONObject(selection).getString("brand"));	
							bundle.putString("carId", carList.getJSONObject(selection).getString("carId"));	
							intent.putExtra("car", bundle);
							setResult(RESULT_OK, intent);
							RepairCarListActivity.this.finish();
						}else{
							Intent intent = new Intent(RepairCarListActivity.this, DakaListActivity.class);
							startActivity(intent);
						}
					}else{
						ToastUtil.show(RepairCarListActivity.this, "请补全当前车辆信息~");
						// For an incomplete car, the Completion flag is set in both the intent and
						// the cache, and brand, model and id are cached. The screen then waits for
						// a result so that an OK return reloads the updated list.
						Intent intent = new Intent(RepairCarListActivity.this, CarDetailActivity.class);
						intent.putExtra("Completion", true);
						mCache.put("Completion", "true");
						mCache.put("carbrand",carList.getJSONObject(selection).getString("brand"));
						mCache.put("carmodel",carList.getJSONObject(selection).getString("model"));
						mCache.put("carId", carList.getJSONObject(selection).getString("carId"));	
						startActivityForResult(intent, 0);
						
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				
				
							
			}
		});
		// Must be assigned before the getCarList call below, which uses it straight away.
		http = new FinalHttp();
		lvCarList = (ListView) findViewById(R.id.lv_car_list);

		getCarList();
	}

	/**
	 * Posts an empty form with the user token. The kind of reply is taken from the first key in
	 * the map built by JsonParser. "result" carries the cars under result.list, and "error"
	 * carries a message shown as a toast. The progress bar is hidden after a parsed list, an error
	 * reply or a network failure.
	 */
	private void getCarList() {
		
		http.addHeader("x-token", CommonTools.getUserToken(RepairCarListActivity.this));
		AjaxParams params = new AjaxParams();
		http.post("https://app.example/api/2.0/car-list", params, new AjaxCallBack<String>() {

			@Override
			public void onSuccess(String s) {
				super.onSuccess(s);
				// An empty body skips parsing completely and leaves the previous list on screen.
				if(!"".equals(s)){
					Map<String, ?> map = JsonParser.parseJSONRegister(s);
					List<String> mesgList = new ArrayList<String>();
					for (Map.Entry<?, ?> entry : map.entrySet()) {
						String mesgType = entry.getKey().toString();
						mesgList.add(mesgType);
						Log.d("TAG", "" + mesgList);
					}
					if ("result".equals(mesgList.get(0))) {
						try {
							// The map only decides the branch; the list itself is read by parsing
							// s again with org.json.
							JSONObject result = (new JSONObject(s)).getJSONObject("result");
							carList = result.getJSONArray("list");
							carListAdapter = new CarListAdapter();

							lvCarList.setAdapter(carListAdapter);
							progressbar.setVisibility(View.GONE);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}else if("error".equals(mesgList.get(0))){
						try {
							String msg=null;
							msg = (new JSONObject(s)).getJSONObject("error").getString("message");
							ToastUtil.show(RepairCarListActivity.this, msg+"msg");
							progressbar.setVisibility(View.GONE);
							// When the error message equals this fixed text, LoginActivity is
							// opened in addition to the toast.
							if("请先登录".equals(msg)){
								Intent itLogin = new Intent(RepairCarListActivity.this,
										LoginActivity.class);
								startActivity(itLogin);
							}


						} catch (JSONException e) {
							e.printStackTrace();
						}
					}	
				}
				Log.i("tag", s+"_suc");
			}

			@Override
			public void onFailure(Throwable t, int errorNo, String strMsg) {
				super.onFailure(t, errorNo, strMsg);
				Log.i("tag", strMsg+"_fail");
				progressbar.setVisibility(View.GONE);
				ToastUtil.show(RepairCarListActivity.this,"可能是网络开小差了,请重试~");
			}
		});
	}

	/**
	 * Handles the back, add and cancel views by id. Adding a car starts RepairAddCarInfoActivity
	 * for a result with isAdd set and clears the cached Completion flag, so an OK return reloads
	 * the list.
	 */
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_back:
			finish();
			break;
		case R.id.iv_add_car:
			Intent intent = new Intent(RepairCarListActivity.this,
					RepairAddCarInfoActivity.class);
			intent.putExtra("isAdd", true); // 表示是新增车辆
			mCache.put("Completion", "false");
			startActivityForResult(intent, 0);
			break;
		case R.id.iv_cancle:
			finish();
			break;
		default:
			break;
		}
	}
	
	/**
	 * Builds one swipeable row per carList entry: the front shows the car and its choose mark, and
	 * the back shows a delete button. getItem and getItemId return fixed values, so rows are known
	 * only by their position.
	 */
	class CarListAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return carList.length();
		}
		@Override
		public Object getItem(int location) {
			return null;
		}
		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {

			// For a position past the end, the convertView passed in is returned unchanged.
			if(position < carList.length()) {
				// convertView is never reused. Every call inflates fresh views, so each row's
				// listeners are bound to its current position.
				convertView = LayoutInflater.from(RepairCarListActivity.this).inflate(
						R.layout.list_car_swipe, null);
				View left = LayoutInflater.from(RepairCarListActivity.this).inflate(R.layout.list_car_item, null);
				View right = LayoutInflater.from(RepairCarListActivity.this).inflate(R.layout.list_car_item_back,null);
				final SwipeView swipeView = (SwipeView) convertView.findViewById(R.id.swipe);
				swipeView.setFrontAndBackView(left,right);
				// Back view width is 89dp in pixels. For example, at density 2.0, 89 * 2.0 + 0.5 =
				// 178.5, which is cast to 178.
				swipeView.setRightSwipeWidth(Dp2Px(89));
				swipeView.setScrollContent(lvCarList);
				// Each rebuild, including the one after notifyDataSetChanged, shows the row closed
				// again.
				swipeView.close();
				ImageView image = (ImageView) convertView.findViewById(R.id.iv_car_image);
				TextView carNum = (TextView) convertView.findViewById(R.id.tv_car_num);
				TextView carBrand = (TextView) convertView.findViewById(R.id.tv_car_brand);
				TextView carColor = (TextView) convertView.findViewById(R.id.tv_car_color);
				ImageView choose = (ImageView) convertView.findViewById(R.id.iv_choose);
				RelativeLayout rl_addcar = (RelativeLayout) convertView.findViewById(R.id.rl_addcar);
				choose.setImageResource(selection == position?R.drawable.ic_car_choose:R.drawable.ic_car_unchoose);
				rl_addcar.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						selection = position==selection?-1:position; // 二次选择默认取消
						// The refresh is posted with a 10 ms delay rather than run inside the
						// click, so the row views are rebuilt after this listener has returned.
						// For example, with selection 2, tapping row 2 gives -1 and tapping row 0
						// gives 0.
						v.postDelayed(new Runnable() {
							@Override
							public void run() {
								CarListAdapter.this.notifyDataSetChanged();
							}
						},10);
						
					}
				});			
				View delete = convertView.findViewById(R.id.iv_delete);
				delete.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// deleteCar removes the entry only after the server confirms, but the row
						// is closed at once either way.
						deleteCar(position);
						swipeView.close();
					}
				});
				
				try {
					JSONObject data = carList.getJSONObject(position);
					carNum.setText(data.getString("number"));
					carBrand.setText(data.getString("brand") + " " + data.getString("model"));
					carColor.setText(data.getString("color"));
					// The picture is loaded only when image is present and is not the literal text
					// "null". A size suffix is appended to the path on the image host.
					if(data.getString("image") != null && !"null".equals(data.getString("image"))) {
						FinalBitmap fb = FinalBitmap.create(RepairCarListActivity.this);	
						fb.display(image, "http://p.app.example" + data.getString("image") + "-250x250");
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			return convertView;
		}
		
		/**
		 * 删除车辆
		 * @param position
		 */
		private void deleteCar(final int position) {
			// Posts carId to the delete endpoint. If the reply has no result key, the error
			// message is shown and nothing changes. Otherwise the cached current-car fields are
			// cleared if they belong to this car, carList is rebuilt without the entry, and
			// selection is adjusted.
			http.addHeader("x-token", CommonTools.getUserToken(RepairCarListActivity.this));
			AjaxParams params = new AjaxParams();
			try {
				params.put("carId", carList.getJSONObject(position).getString("carId"));
				http.post("https://app.example/api/2.0/car-delete", params, new AjaxCallBack<String>() {

					@Override
					public void onSuccess(String s) {
						super.onSuccess(s);
						Log.i("tag", s+"suc");
						try {
							if(!new JSONObject(s).has("result")){
								ToastUtil.show(RepairCarListActivity.this, new JSONObject(s).getJSONObject("error").getString("message"));
								return;
							}
							JSONArray tempArray = new JSONArray();
							// Compared before carList is replaced, so position still refers to the
							// deleted car.
							if(mCache.getAsString("carId")!=null&&mCache.getAsString("carId").equals(carList.getJSONObject(position).getString("carId"))){
								mCache.remove("carId");
								mCache.remove("carbrand");
								mCache.remove("carmodel");
								mCache.remove("carNum");
								mCache.remove("cardate");
								mCache.remove("carversion");
								mCache.remove("capacity");
								
							}
							
							for(int index=0;index<carList.length();index++){
								if(index!=position){
									tempArray.put(carList.getJSONObject(index));
								}
							}
							carList = tempArray;
							// Keeps selection on the same car. Deleting the chosen car gives -1
							// and deleting an earlier one shifts it down. For example, with
							// selection 3, deleting 1 gives 2 and deleting 4 leaves 3.
							selection = selection==position?-1:selection>position?selection-1:selection;
							notifyDataSetChanged();					
						} catch (Exception e) {
							e.printStackTrace();
						}
						Log.i("tag", s+"_suc");
					}

					@Override
					public void onFailure(Throwable t, int errorNo, String strMsg) {
						super.onFailure(t, errorNo, strMsg);
						Log.i("tag", strMsg+"_fail");
					}
				});
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		
		/**
		 * 根据手机的分辨率从 dp 的单位 转成为 px(像素)
		 */
		private int Dp2Px(float dpValue){
			final float scale = getResources().getDisplayMetrics().density;
			// Adding 0.5 before the int cast rounds positive values to the nearest pixel instead
			// of truncating them.
			return (int) (dpValue * scale + 0.5f); 
		}
	}
}
