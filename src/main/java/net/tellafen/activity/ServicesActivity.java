/*
 * Shows the service items available for the car and date held in the shared OrderDataHelper, lets
 * the user tick items to build a running total, then shows a discount panel and submits an order.
 * getServiceList posts carId and orderTimeEnd, stores the returned JSON array in services and
 * attaches ServiceAdapter. The adapter's tick icons add or remove list positions in choosedService
 * and recompute totalPrice. Pressing payment copies the chosen serviceIds into the helper, shows
 * the panel and requests a discount hint. Confirming on the panel calls insertOrder, which posts a
 * form-encoded body and moves to PayActivity or HomeActivity depending on orderState.
 */
package net.tellafen.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import net.tsz.afinal.FinalHttp;
import net.tsz.afinal.http.AjaxCallBack;
import net.tsz.afinal.http.AjaxParams;
import net.tellafen.R;
import net.tellafen.helper.CommonTools;
import net.tellafen.helper.HttpUtils_2;
import net.tellafen.helper.HttpUtils_2.getResultCallback;
import net.tellafen.helper.OrderDataHelper;
import net.tellafen.utils.ToastUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ServicesActivity extends Activity {

	/**
	 * rl_discount_chooser is the overlay panel that showDialog makes visible and that the panel's
	 * buttons or a tap on the panel hide again.
	 */
	private RelativeLayout rl_discount, rl_discount_chooser;
	private ProgressDialog progressDialog;
	private ListView serviceList;
	private TextView tvTotalPrice;
	private OrderDataHelper orderDataHelper;

	private String orderId;

	/**
	 * JSON array from the service list response; it is null until getServiceList succeeds, and
	 * every index in choosedService points into it.
	 */
	private JSONArray services;
	private FinalHttp http;
	private EditText et_remarks;
	private TextView optionNum, tv_discountnum, tv_dia_totalprice,
			tv_dia_discount, tv_dia_shouldpay;
	private Button btn_dia_cancel, btn_dia_topay;
	/**
	 * Positions into services, in the order the user ticked them; toggling removes a position that
	 * is already present, so no position appears twice.
	 */
	private List<Integer> choosedService;
	private ServiceAdapter serviceAdapter;
	/**
	 * totalPrice is in currency units, because each item's price field is divided by 100; discount
	 * holds the last value parsed from a discount-hint response.
	 */
	private float totalPrice, discount = 0;
	private boolean isDiscount = true;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_services);
		init();
	}

	@Override
	protected void onResume() {
		// The shared isCancel flag is read before super.onResume, so this screen closes as soon as
		// it returns to the front after the flag was set, for example by iv_cancle below.
		if (OrderDataHelper.getInstance(this).isCancel) {
			finish();
		}
		super.onResume();
	}

	private void init() {
		((TextView) findViewById(R.id.tv_title)).setText("服务项目");
		progressDialog = new ProgressDialog(this);
		progressDialog.setProgressStyle(5);
		et_remarks = (EditText) findViewById(R.id.et_remarks);
		rl_discount = (RelativeLayout) findViewById(R.id.rl_discount);
		tv_discountnum = (TextView) findViewById(R.id.tv_discountnum);
		tv_dia_totalprice = (TextView) findViewById(R.id.tv_dia_totalprice);
		tv_dia_discount = (TextView) findViewById(R.id.tv_dia_discount);
		tv_dia_shouldpay = (TextView) findViewById(R.id.tv_dia_shouldpay);
		rl_discount_chooser = (RelativeLayout) findViewById(R.id.rl_discount_chooser);
		btn_dia_cancel = (Button) findViewById(R.id.btn_dia_cancel);
		btn_dia_topay = (Button) findViewById(R.id.btn_dia_topay);
		
		// A tap anywhere on the overlay hides it; the two buttons inside get their own listeners
		// in showDialog.
		OnClickListener rlDisCountChooserClickListener = new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				rl_discount_chooser.setVisibility(View.GONE);
			}
		};
		rl_discount_chooser.setOnClickListener(rlDisCountChooserClickListener);
		
		
		http = new FinalHttp();
		orderDataHelper = OrderDataHelper.getInstance(getApplicationContext());
		choosedService = new ArrayList<>();
		serviceList = (ListView) findViewById(R.id.lv_service_list);
		optionNum = (TextView) findViewById(R.id.tv_option_num);
		tvTotalPrice = (TextView) findViewById(R.id.tv_total_price);
		// A row tap outside the tick icon opens the detail screen and passes that row's JSON
		// object as a string.
		serviceList.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				try {
					Intent intent = new Intent(ServicesActivity.this,
							ServiceDetailActivity.class);
					intent.putExtra("serviceItem", services
							.getJSONObject(position).toString());
					startActivity(intent);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		// The request is asynchronous, so the list stays empty, with no adapter attached, until
		// the response arrives.
		getServiceList();
	}

	private void getServiceList() {
		http.addHeader("x-token", CommonTools.getUserToken(this));
		AjaxParams params = new AjaxParams();

		// If the car JSON cannot be parsed, the remaining params are skipped but the request is
		// still sent.
		try {
			params.put("carId", new JSONObject(orderDataHelper.getCarJson())
					.getString("carId"));
			params.put("orderTimeEnd", orderDataHelper.getDate());

		} catch (JSONException e) {
			e.printStackTrace();
		}

		http.post("https://api.example/api/2.0/service-item-list", params,
				new AjaxCallBack<String>() {
					@Override
					public void onSuccess(String result) {
						super.onSuccess(result);
						try {
							// Expects {"result":{"list":[...]}}; if parsing fails, services and
							// the adapter are left as they were, and the raw response is logged
							// either way.
							JSONObject res = new JSONObject(result)
									.getJSONObject("result");
							services = res.getJSONArray("list");

							serviceAdapter = new ServiceAdapter();
							serviceList.setAdapter(serviceAdapter);

						} catch (Exception e) {
							e.printStackTrace();
						}
						Log.i("tag", result + "_suc");
					}

					@Override
					public void onFailure(Throwable t, int errorNo,
							String strMsg) {
						super.onFailure(t, errorNo, strMsg);
						Log.i("tag", strMsg + "_fail");
					}
				});
	}

	/**
	 * Dispatches clicks by view id for back, payment and cancel; payment with nothing ticked only
	 * shows a toast.
	 */
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_back:
			finish();
			break;
		case R.id.btn_payment:
			if (choosedService.size() == 0) {
				ToastUtil.show(this, "请选择服务项目");
			
			} else {
				// Maps each chosen position to its serviceId, e.g. positions [2,0] give [id of
				// item 2, id of item 0], which getDiscount and insertOrder later read from the
				// helper.
				JSONArray serviceIDArr = new JSONArray();
				try {
					for (Integer i : choosedService) {

						serviceIDArr.put(services.getJSONObject(i)
								.getString("serviceId"));
					}
					orderDataHelper.setServicesIDArr(serviceIDArr);
				} catch (Exception e) {
					e.printStackTrace();
				}
				// The panel shows totalPrice at once; the discount and amount-to-pay fields are
				// filled only when getDiscount's response arrives.
				showDialog();
				getDiscount();// 拿到优惠价格
			}
			break;
		case R.id.iv_cancle:
			// Sets the shared flag before finishing, so onResume checks of it, like the one in
			// this class, close those screens as well.
			orderDataHelper.isCancel = true;
			finish();
			break;
		default:
			
			break;
		}

	}

	/**
	 * Both button listeners are set again on each call, replacing the earlier ones; confirming
	 * hides the panel, shows progress and submits the order.
	 */
	private void showDialog() {
		rl_discount_chooser.setVisibility(View.VISIBLE);
		tv_dia_totalprice.setText("￥ " + totalPrice);
		

	
		btn_dia_topay.setOnClickListener(new OnClickListener() {
		
		
			@Override
			public void onClick(View v) {
				rl_discount_chooser.setVisibility(View.GONE);
				showProgress();
				insertOrder();
				
			}
		});
		btn_dia_cancel.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				rl_discount_chooser.setVisibility(View.GONE);
			}
		});
	}
		
		/**
		 * Uses its own FinalHttp instance and joins the stored IDs with commas, e.g. ["a","b","c"]
		 * becomes "a,b,c", because the comma is appended only when i is not the last index.
		 */
		private void getDiscount(){
			FinalHttp http = new FinalHttp();
			http.addHeader("x-token", CommonTools.getUserToken(this));
			AjaxParams params = new AjaxParams();
			StringBuilder builder = new StringBuilder();
			JSONArray servicesIDArr=orderDataHelper.getServicesIDArr();
			try {
				params.put("carId", new JSONObject(orderDataHelper.getCarJson())
						.getString("carId"));
				params.put("orderTimeEnd", orderDataHelper.getDate());
				
				for (int i = 0; i < servicesIDArr.length(); i++) {
                       builder.append(servicesIDArr.getString(i));
                       if(i!=servicesIDArr.length()-1){
                    	 builder.append(",");  
                       }
				}
				
                Log.i("TAG", builder.toString());
				params.put("serviceIds", builder.toString());
				http.post("https://api.example/api/2.0/discount-hint", params,
						new AjaxCallBack<String>() {
							@Override
							public void onSuccess(String result) {
								super.onSuccess(result);
								Log.i("TAG", result + "disount_hint_suc");
								try {
									JSONObject json = new JSONObject(result);
									// If result or discount is absent, the panel keeps its
									// previous text and the discount field keeps its old value.
									if (json.has("result")) {
										JSONObject res = json
												.getJSONObject("result");
										if (res.has("discount")) {
											// The server value is divided by 100, e.g. "500" gives
											// 5.0, and with totalPrice 30.0 the amount to pay
											// shows 25.0.
											discount = Float.parseFloat(res
													.getString("discount"))/100;
											tv_dia_discount.setText("￥ " + discount);
											tv_dia_shouldpay.setText("￥ "
													+ (totalPrice-discount));
										}
									}

								} catch (JSONException e) {
									e.printStackTrace();
								}

							}

							@Override
							public void onFailure(Throwable t, int errorNo,
									String strMsg) {
								super.onFailure(t, errorNo, strMsg);
								Log.i("TAG", strMsg + "disount_hint_fail");
							}
						});
			} catch (JSONException e) {
				e.printStackTrace();
			}
		
		
		
	}
	
	/**
	 * Linear scan that returns where position sits in choosedService, or -1; e.g. with [4,1] and
	 * position 1 it returns 1, the index used for removal.
	 */
	private int containPosition(int position) {
		int n = 0;
		for (Integer p : choosedService) {
			if (p == position) {
				return n;
			}
			n++;
		}
		return -1;
	}

	/**
	 * Recomputes the sum from scratch on each toggle; if any item fails to parse, the exception is
	 * swallowed and the total stays at the items added before it.
	 */
	private void measureTotalPrice() {
		totalPrice = 0;
		try {
			for (Integer i : choosedService) {
				totalPrice += (services.getJSONObject(i).getLong("price") / 100f);
			}
			if (totalPrice < 0)
				totalPrice = 0;
		} catch (Exception e) {

		}
	}



	/**
	 * Shown before insertOrder and dismissed in the response callback's finally block.
	 */
	private void showProgress() {
		progressDialog.setMessage("正在提交订单");
		progressDialog.show();
	}

	private void dismissProgress() {
		progressDialog.dismiss();
	}

	/**
	 * Builds the form body by hand: city, district, carLocation and note are URL-encoded as UTF-8,
	 * while carId, the coordinates and the date are appended as they are.
	 */
	private void insertOrder() {

		try {
			JSONObject data = new JSONObject(orderDataHelper.getCarJson());

			StringBuilder params = new StringBuilder();
			params.append("carId").append("=")
					.append(data.getString("carId")).append("&").append("city")
					.append("=").append(URLEncoder.encode(orderDataHelper.getCity(), "UTF-8")).append("&")
					.append("district").append("=")
					.append(URLEncoder.encode(orderDataHelper.getDistrict(), "UTF-8")).append("&")
					.append("LocationX").append("=")
					.append(orderDataHelper.getCarLocationX()).append("&")
					.append("carLocation").append("=")
					.append(URLEncoder.encode(orderDataHelper.getCarlocation(), "UTF-8")).append("&")
					.append("LocationY").append("=")
					.append(orderDataHelper.getCarLocationY()).append("&")
					.append("orderTimeStart").append("=")
					.append(orderDataHelper.getDate()).append("&")
					.append("note").append("=")
					.append(URLEncoder.encode(et_remarks.getText().toString(), "UTF-8"));

			JSONArray servicesIDArr = orderDataHelper.getServicesIDArr();
			// Repeats the key once per ID, e.g. "&serviceIds=a&serviceIds=b", unlike the
			// comma-joined form sent to the discount-hint call.
			for (int i = 0; i < servicesIDArr.length(); i++) {
				params.append("&").append("serviceIds").append("=")
						.append(servicesIDArr.getString(i));
			}

			Log.i("TAG", "" + params.toString());
			HttpUtils_2.getPostResult(
					"https://api.example/api/2.0/order-insert",
					params.toString(), this, new getResultCallback() {

						@Override
						public void getMessage(String message) {
							Log.i("TAG", message + "suc");
							try {
								JSONObject jsonObject = new JSONObject(message);
								if (jsonObject.has("result")) {
									dismissProgress();
									Log.i("TAG", jsonObject.getJSONObject(
											"result").getString("orderId"));
									orderId = jsonObject.getJSONObject(
											"result").getString("orderId");
									String sn = jsonObject.getJSONObject(
											"result").getString("sn");
									String orderState = jsonObject.getJSONObject(
											"result").getString("orderState");
									
									ToastUtil.show(ServicesActivity.this, "提交订单成功");
									if("0".equals(orderState)){
										
										Log.i("TAG",sn + "********sn");
										Intent intent = new Intent(ServicesActivity.this,
												PayActivity.class);
										intent.putExtra("orderId", orderId);
										intent.putExtra("sn", sn);
										startActivity(intent);
									}
									else {
										Intent intent = new Intent(ServicesActivity.this,
												HomeActivity.class);
										intent.putExtra("sn", sn);
										intent.putExtra("orderSuc", true);
										startActivity(intent);
										finish();
									}
								} else if (jsonObject.has("error")) {
									JSONObject json = new JSONObject(message)
											.getJSONObject("error");
									ToastUtil.show(ServicesActivity.this,
											json.getString("message") + "");
								}

							} catch (Exception e) {

								e.printStackTrace();
								ToastUtil.show(ServicesActivity.this, "提交订单失败");
							} finally {
								// Runs on every outcome, so the progress dialog closes even after
								// an exception.
								dismissProgress();
							}

						}
					});

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * getCount follows services, while getItem and getItemId return fixed values; getView reuses
	 * convertView and rebinds every field on each call.
	 */
	class ServiceAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return services.length();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			if (convertView == null) {
				convertView = LayoutInflater.from(ServicesActivity.this)
						.inflate(R.layout.list_service_item, null);
			}

			TextView serviceName = (TextView) convertView
					.findViewById(R.id.tv_service_name);
			TextView price = (TextView) convertView.findViewById(R.id.tv_price);
			TextView oldPrice = (TextView) convertView
					.findViewById(R.id.tv_old_price);
			ImageView choose = (ImageView) convertView
					.findViewById(R.id.iv_choose);
			TextView tv_describe = (TextView) convertView
					.findViewById(R.id.tv_describe);
			try {
				JSONObject serviceItem = services.getJSONObject(position);
				serviceName.setText(serviceItem.getString("name"));
				float numPrice = Float.parseFloat(serviceItem
						.getString("price")) / 100;
				float numOldPrice = Float.parseFloat(serviceItem
						.getString("originalPrice")) / 100;
				// The description text is set only when details is non-empty.
				if (!serviceItem.getString("details").equals("")) {
					tv_describe
							.setText(serviceItem.getString("details")
									+ "");
				}
				price.setText("￥" + numPrice);
				oldPrice.setText("￥" + numOldPrice);
				// setFlags replaces the paint's existing flags with the strike-through flag, so
				// the original price is drawn crossed out.
				oldPrice.getPaint().setFlags(
						oldPrice.getPaint().STRIKE_THRU_TEXT_FLAG);

				// The icon shows whether this position is currently in choosedService.
				if (containPosition(position) != -1) {
					choose.setImageResource(R.drawable.ic_car_choose);
				} else {
					choose.setImageResource(R.drawable.ic_car_unchoose);
				}
				// The listener is recreated on each bind and captures this row's position; a
				// toggle updates the selection, the count, the total and its fade-in, and
				// notifyDataSetChanged redraws every icon.
				choose.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						int i = containPosition(position);
						if (i == -1)
							choosedService.add(position);
						else
							choosedService.remove(i);
						measureTotalPrice();
						optionNum.setText(choosedService.size() + "");
						tvTotalPrice.setText("￥" + totalPrice);
						tvTotalPrice.setAnimation(AnimationUtils.loadAnimation(
								ServicesActivity.this,
								android.R.anim.fade_in));
						notifyDataSetChanged();
					}
				});
			} catch (Exception e) {
				e.printStackTrace();
			}
			return convertView;
		}

	}

}
