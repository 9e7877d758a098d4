/*
 * Shows one order's details and the actions allowed for its state. The order id and state come
 * from the launching intent, and initUI lays out the screen from that state at once. getOrderData
 * then fetches the order; its reply callback fills the text, service rows, washing photos,
 * evaluation and staff box, and overwrites orderStatus with the server's value without rerunning
 * initUI. Photo URLs and share texts are fields that reply callbacks write and click listeners
 * read later. Sharing goes through ShareSDK, whose callbacks post messages through UIHandler to
 * handleMessage, which raises a notification that a delayed message removes again.
 */
package net.tellafen.activity;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.tencent.qq.QQ;
import cn.sharesdk.tencent.qzone.QZone;
import cn.sharesdk.wechat.friends.Wechat;
import cn.sharesdk.wechat.moments.WechatMoments;

import com.mob.tools.utils.UIHandler;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import net.tsz.afinal.FinalActivity;
import net.tsz.afinal.FinalBitmap;
import net.tsz.afinal.FinalHttp;
import net.tsz.afinal.annotation.view.ViewInject;
import net.tsz.afinal.http.AjaxCallBack;
import net.tsz.afinal.http.AjaxParams;
import net.tellafen.R;
import net.tellafen.classbean.OrderItemBean;
import net.tellafen.classbean.PhotoBean;
import net.tellafen.customview.AsortList.CircleImageView;
import net.tellafen.customview.CommonDialog;
import net.tellafen.customview.CommonDialog.ClickListenerInterface;
import net.tellafen.customview.CustomDialog;
import net.tellafen.customview.CustomTitleView;
import net.tellafen.helper.CommonTools;
import net.tellafen.helper.JsonParser;
import net.tellafen.utils.ToastUtil;

import org.json.JSONException;
import org.json.JSONObject;

/***
 * 订单详情页面
 */
public class OrderItemActivity extends FinalActivity implements
		PlatformActionListener, Handler.Callback {
	/**
	 * Views in this block are bound by id through afinal's ViewInject annotation and are only used
	 * after onCreate has set the layout; customTitle is the one view looked up by hand.
	 */
	@ViewInject(id = R.id.ll_topviewadd)
	LinearLayout ll_topviewadd;
	@ViewInject(id = R.id.ll_topview)
	LinearLayout ll_topview;
	@ViewInject(id = R.id.rl_servicelist)
	LinearLayout rl_servicelist;
	@ViewInject(id = R.id.ll_midview)
	LinearLayout ll_midview;
	@ViewInject(id = R.id.ll_bottom)
	LinearLayout ll_bottom;
	@ViewInject(id = R.id.rl_payment)
	RelativeLayout rl_payment;
	@ViewInject(id = R.id.tv_status)
	TextView tv_status;
	@ViewInject(id = R.id.tv_weifukuan)
	TextView tv_weifukuan;
	@ViewInject(id = R.id.tv_dingdanhao)
	TextView tv_dingdanhao;
	@ViewInject(id = R.id.tv_sn)
	TextView tv_sn;
	@ViewInject(id = R.id.tv_remarks)
	TextView tv_remarks;
	@ViewInject(id = R.id.tv_sumprice)
	TextView tv_sumprice;
	@ViewInject(id = R.id.tv_discount)
	TextView tv_discount;
	@ViewInject(id = R.id.tv_shouldpay)
	TextView tv_shouldpay;
	@ViewInject(id = R.id.tv_discountnumber)
	TextView tv_discountnumber;
	@ViewInject(click = "onClick", id = R.id.btn_topay)
	Button btn_topay;
	@ViewInject(id = R.id.tv_payment)
	TextView tv_payment;
	@ViewInject(id = R.id.tv_ordertime)
	TextView tv_ordertime;
	@ViewInject(id = R.id.tv_ordertimeend)
	TextView tv_ordertimeend;
	@ViewInject(id = R.id.tv_address)
	TextView tv_address;
	@ViewInject(id = R.id.tv_mobile)
	TextView tv_mobile;
	@ViewInject(id = R.id.tv_car)
	TextView tv_car;
	// 卷标视图：服务人员
	@ViewInject(id = R.id.ll_staffinfo)
	LinearLayout ll_staffinfo;
	@ViewInject(id = R.id.ciriv_staff)
	CircleImageView ciriv_staff;
	@ViewInject(id = R.id.iv_callphone)
	ImageView iv_callphone;
	@ViewInject(id = R.id.tv_staffname)
	TextView tv_staffname;
	@ViewInject(id = R.id.tv_staffid)
	TextView tv_staffid;
	@ViewInject(id = R.id.rating_staffrate)
	RatingBar rating_staffrate;
	@ViewInject(id = R.id.tv_ratingnum)
	TextView tv_ratingnum;
	// 视图：西柚说
	@ViewInject(id = R.id.tv_emgreeting)
	TextView tv_emgreeting;
	// 视图：服务进度
	@ViewInject(id = R.id.iv_washstatus)
	ImageView iv_washstatus;
	@ViewInject(id = R.id.tv_orderprompt)
	TextView tv_orderprompt;
	@ViewInject(id = R.id.btn_carphotoaf)
	Button btn_carphotoaf;
	@ViewInject(id = R.id.btn_carphotofore)
	Button btn_carphotofore;
	@ViewInject(id = R.id.img1)
	ImageView img1;
	@ViewInject(id = R.id.img2)
	ImageView img2;
	@ViewInject(id = R.id.img3)
	ImageView img3;
	@ViewInject(id = R.id.img4)
	ImageView img4;
	// 布局：服务评价
	@ViewInject(id = R.id.ll_editevalution)
	LinearLayout ll_editevalution;
	@ViewInject(id = R.id.rating_rate)
	RatingBar rating_rate;
	@ViewInject(id = R.id.tv_evaluate)
	TextView tv_evaluate;
	@ViewInject(id = R.id.et_evalution)
	EditText et_evalution;
	@ViewInject(id = R.id.btn_submitevalution)
	Button btn_submitevalution;
	@ViewInject(id = R.id.rl_userevalution)
	RelativeLayout rl_userevalution;
	@ViewInject(id = R.id.tv_nickname)
	TextView tv_nickname;
	@ViewInject(id = R.id.tv_evaluatetime)
	TextView tv_evaluatetime;
	@ViewInject(id = R.id.tv_userevaluate)
	TextView tv_userevaluate;

	// 分享按钮
	@ViewInject(id = R.id.iv_share)
	ImageView iv_share;

	/**
	 * Starts as the intent's "orderstatus" extra, which initUI reads; the detail reply then
	 * replaces it with the server's orderState, which setOrderData reads.
	 */
	private String orderStatus; // 订单状态
	/**
	 * Loads the washing photo URLs into img1 to img4; created in initView before any photo can be
	 * shown.
	 */
	private FinalBitmap fb;
	/**
	 * Share link, title, text and image; showShareButton gives each one still null a default, and
	 * getShareContent overwrites all four when its reply parses.
	 */
	private String url, title, text, imageurl;
	private ProgressDialog progressDialog;
	private CustomTitleView customTitle;
	/**
	 * Order fields stay null until the detail reply fills them just before setOrderData renders
	 * them.
	 */
	private String orderId, createTime, mobile, car, address, ordertimeend, sn;
	/**
	 * Number of service rows setOrderItem builds; set to list.size() right before it runs.
	 */
	private int orderItemCount;
	/**
	 * Service items parsed from the reply's orderItems array.
	 */
	private List<OrderItemBean> list;
	/**
	 * URLs of the af photo set, slots 1 to 4, filled by photo tag from the detail reply; a slot
	 * stays null when its tag is absent, and showImageAF skips null slots.
	 */
	private String img1af, img2af, img3af, img4af;
	/**
	 * The same for the bf photo set, shown by showImageBF.
	 */
	private String img1bf, img2bf, img3bf, img4bf;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout must be in place before initView, which looks up the title view and uses the
		// injected views.
		setContentView(R.layout.activity_orderitem);
		initView();

	}

	/***
	 * 初始化数据
	 */
	private void initView() {
		// The title bar supplies the back button, the right text button used for cancelling and
		// the right image button used for complaint or sharing.
		customTitle = (CustomTitleView) findViewById(R.id.customTitle);
		customTitle.setIv_title_title("订单详情");
		customTitle.getIv_left_button().setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						onBackPressed();
					}
				});
		// Created once here; both photo sets are displayed through this instance.
		fb = FinalBitmap.create(this);
		// 初始化分享
		ShareSDK.initSDK(this);
		// 进度条显示
		progressDialog = new ProgressDialog(this);
		// The detail callback dismisses this dialog on its result, error and JSON-exception
		// paths, and onFailure does too.
		progressDialog.setCanceledOnTouchOutside(false);
		progressDialog.setMessage("加载订单中");
		// Shown before the request starts, so it covers the wait for the detail reply.
		progressDialog.show();

		Intent intent = getIntent();
		// The keys read here are lowercase; a missing status leaves orderStatus null, which
		// matches no branch in initUI, and the log line then prints "null".
		orderId = intent.getStringExtra("orderid");
		orderStatus = intent.getStringExtra("orderstatus");
		Log.i("TAG", orderStatus + "orderStatus");
		// The request is asynchronous, so initUI below runs first on the intent's status, and the
		// reply fills in the data later.
		getOrderData();
		initUI();
		// The rating label listener is attached whatever the status is.
		setRatingListener();

	}

	/***
	 * 不同状态下的ui展示
	 */
	private void initUI() {

		// Unpaid branch: offers cancel and pay, hides the top view and the payment-method row, and
		// sets the unpaid label.
		if ("0".equals(orderStatus)) {

			// 取消订单按钮显示

			customTitle.getTvRightButton().setBackgroundResource(
					R.drawable.bg_cancel);
			customTitle.getTvRightButton().setText("取消订单");
			customTitle.getTvRightButton().setOnClickListener(
					new OnClickListener() {

						@Override
						public void onClick(View v) {

							// Asks for confirmation first; only doConfirm sends the cancel
							// request.
							final CommonDialog dialog = new CommonDialog(
									OrderItemActivity.this, "西柚即将上门,您真的忍心取消订单吗?");
							dialog.setClicklistener(new ClickListenerInterface() {

								@Override
								public void doConfirm() {
									dialog.dismiss();
									// A fresh client per request, so the x-token header added next
									// applies to this call alone.
									FinalHttp http = new FinalHttp();
									AjaxParams params = new AjaxParams();

									http.addHeader(
											"x-token",
											CommonTools
													.getUserToken(OrderItemActivity.this));
									params.put("orderId", orderId);
									http.post(
											"https://shop.example/api/2.0/order-cancel",
											params, new AjaxCallBack<String>() {
												@Override
												public void onSuccess(String s) {
													super.onSuccess(s);
													Log.i("TAG", s + "suc");
													// The reply counts as success only when the parsed
													// map has a "result" key; any other reply, such as
													// one carrying "error", shows the retry toast and
													// leaves this screen open.
													if (!JsonParser.parseJSONRegister(s).containsKey("result")) {
														ToastUtil.show(OrderItemActivity.this, "取消订单失败,请重试");
														return;
													}
													ToastUtil.show(
															OrderItemActivity.this,
															"取消订单成功");
													// 刷新我的订单
													Intent intent = new Intent(
															OrderItemActivity.this,
															MyOrderInActivity.class);
													// Opens the order list and finishes this screen, so
													// back does not return to the cancelled order.
													startActivity(intent);
													finish();
												}

												@Override
												public void onFailure(
														Throwable t,
														int errorNo,
														String strMsg) {
													super.onFailure(t,
															errorNo, strMsg);
													Log.i("TAG", strMsg
															+ "fail");
													// Network or HTTP failure only shows the retry
													// toast; the dialog was already dismissed before the
													// request.
													ToastUtil
															.show(OrderItemActivity.this,
																	"取消订单失败,请重试");
												}

											});
								}

								@Override
								public void doCancel() {
									dialog.dismiss();
								}
							});
							dialog.show();

						}
					});

			// 显示结算视图
			tv_weifukuan.setVisibility(View.VISIBLE);
			ll_topview.setVisibility(View.GONE);
			rl_payment.setVisibility(View.GONE);

			// The pay button is made visible only in this branch.
			btn_topay.setVisibility(View.VISIBLE);
			btn_topay.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent itPay = new Intent(OrderItemActivity.this,
							PayActivity.class);
					// The order id goes out under "orderId", unlike the lowercase key this screen
					// reads.
					itPay.putExtra("orderId", orderId);
					startActivity(itPay);
				}
			});
			tv_status.setText("未付款订单");
		} else if ("40".equals(orderStatus)) {
			// Washing-in-progress state: the mid and bottom sections are hidden and the staff box
			// is shown; the staff details themselves are filled by the detail reply.
			ll_midview.setVisibility(View.GONE);
			tv_dingdanhao.setVisibility(View.VISIBLE);
			tv_status.setText("洗车中");
			ll_bottom.setVisibility(View.GONE);
			// 服务人员狂显示
			ll_staffinfo.setVisibility(View.VISIBLE);

		} else if ("30".equals(orderStatus) || "10".equals(orderStatus)
				|| "20".equals(orderStatus) || "-20".equals(orderStatus)
				|| "-10".equals(orderStatus) || "-30".equals(orderStatus)
				|| "-5".equals(orderStatus)) {
			// The states grouped here share one layout with the order number shown; this chain
			// picks the status label and the check below decides on a cancel button.
			if ("30".equals(orderStatus)) {
				tv_status.setText("预约成功");
			} else if ("-10".equals(orderStatus)) {
				tv_status.setText("已取消");
			} else if ("-5".equals(orderStatus)) {
				tv_status.setText("已过期");
			} else if ("-30".equals(orderStatus)) {
				tv_status.setText("已退款");
			} else if ("-20".equals(orderStatus)) {
				tv_status.setText("退款中");
			} else if ("10".equals(orderStatus) || "20".equals(orderStatus)) {
				tv_status.setText("已付款");
			}

			// Because "0" is taken by the first branch, only "10", "20" and "30" get the cancel
			// button here; its handler repeats the unpaid branch's cancel flow.
			if ("0".equals(orderStatus) || "10".equals(orderStatus)
					|| "20".equals(orderStatus) || "30".equals(orderStatus)) {
				// 取消订单按钮显示
				customTitle.getTvRightButton().setBackgroundResource(
						R.drawable.bg_cancel);
				customTitle.getTvRightButton().setText("取消订单");

				customTitle.getTvRightButton().setOnClickListener(
						new OnClickListener() {

							@Override
							public void onClick(View v) {
								final CommonDialog dialog = new CommonDialog(
										OrderItemActivity.this, "西柚即将上门,您真的忍心取消订单吗?");
								dialog.setClicklistener(new ClickListenerInterface() {

									@Override
									public void doConfirm() {
										dialog.dismiss();
										FinalHttp http = new FinalHttp();
										AjaxParams params = new AjaxParams();

										http.addHeader(
												"x-token",
												CommonTools
														.getUserToken(OrderItemActivity.this));
										params.put("orderId", orderId);
										http.post(
												"https://shop.example/api/2.0/order-cancel",
												params,
												new AjaxCallBack<String>() {
													@Override
													public void onSuccess(
															String s) {
														super.onSuccess(s);
														Log.i("TAG", s + "suc");
														if (!JsonParser.parseJSONRegister(s).containsKey("result")) {
															ToastUtil.show(OrderItemActivity.this, "取消订单失败,请重试");
															return;
														}
														ToastUtil
																.show(OrderItemActivity.this,
																		"取消订单成功");
														// 刷新我的订单
														Intent intent = new Intent(
																OrderItemActivity.this,
																MyOrderInActivity.class);
														startActivity(intent);
														finish();
													}

													@Override
													public void onFailure(
															Throwable t,
															int errorNo,
															String strMsg) {
														super.onFailure(t,
																errorNo, strMsg);
														Log.i("TAG", strMsg
																+ "fail");
														ToastUtil
																.show(OrderItemActivity.this,
																		"取消订单失败,请重试");
													}

												});
									}

									@Override
									public void doCancel() {
										dialog.dismiss();
									}
								});
								dialog.show();

							}
						});
			}

			// Hidden for every state in this group; "30" turns it back on just below.
			ll_topview.setVisibility(View.GONE);

			tv_dingdanhao.setVisibility(View.VISIBLE);
			// "30" also shows the staff box and hides the bottom section and the extra top
			// section.
			if ("30".equals(orderStatus)) {
				ll_topview.setVisibility(View.VISIBLE);
				ll_staffinfo.setVisibility(View.VISIBLE);
				ll_bottom.setVisibility(View.GONE);
				ll_topviewadd.setVisibility(View.GONE);
			}
		} else if ("50".equals(orderStatus)) {

			// Completed-order branch: staff box, progress text and icon, photo tabs and evaluation
			// form; getGreeting returns the same fixed text whatever it is given, so its empty
			// argument has no effect.
			ll_staffinfo.setVisibility(View.VISIBLE);

			tv_dingdanhao.setVisibility(View.VISIBLE);
			tv_status.setText("已完成");
			// 显示服务进度内容
			tv_emgreeting.setText(getGreeting(""));
			iv_washstatus.setBackgroundResource(R.drawable.icon_finishwashing);
			tv_orderprompt.setText("清洁结束啦!");

			// 显示洗车图片
			btn_carphotoaf.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					// Reads the fields at tap time, so it shows what the detail reply stored;
					// slots still null keep the image and click target they already had.
					showImageAF(img1af, img2af, img3af, img4af);
					btn_carphotoaf.setTextColor(getResources().getColor(
							R.color.color_common_blue));
					btn_carphotoaf
							.setBackgroundResource(R.drawable.arrow_blue);
					btn_carphotofore.setTextColor(getResources().getColor(
							R.color.color_textgray));
					btn_carphotofore.setBackgroundResource(R.drawable.line_gray);
				}
			});
			// Mirror of the af tab: the tapped button turns blue with the arrow background, the
			// other turns gray with the line background.
			btn_carphotofore.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					showImageBF(img1bf, img2bf, img3bf, img4bf);
					btn_carphotofore.setTextColor(getResources().getColor(
							R.color.color_common_blue));
					btn_carphotofore
							.setBackgroundResource(R.drawable.arrow_blue);
					btn_carphotoaf.setTextColor(getResources().getColor(
							R.color.color_textgray));
					btn_carphotoaf.setBackgroundResource(R.drawable.line_gray);
				}
			});

			// 评论
			btn_submitevalution.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					// A rating of zero means no star was chosen; nothing is posted and a toast
					// asks for stars.
					if (rating_rate.getRating() != 0) {

						FinalHttp http = new FinalHttp();
						http.addHeader("x-token", CommonTools.getUserToken(OrderItemActivity.this));
						AjaxParams params = new AjaxParams();
						params.put("orderId", orderId);

						// The rating is truncated to an integer, so 3.5 stars is sent as "3"; the
						// comment text may be empty.
						params.put("rate", "" + (int) rating_rate.getRating());
						params.put("comment", et_evalution.getText().toString());

						http.post("https://shop.example/api/2.0/order-evaluate",params, new AjaxCallBack<String>() {

									@Override
									public void onSuccess(String s) {
										super.onSuccess(s);
										Log.i("TAG", s + "suc");
										// Reloading the detail lets the reply switch to the
										// read-only evaluation view once the server returns the
										// evaluation; failure is only logged.
										getOrderData();

									}

									@Override
									public void onFailure(Throwable t,
											int errorNo, String strMsg) {
										super.onFailure(t, errorNo, strMsg);
										Log.i("TAG", strMsg + "fail");

									}
								});
					}else{
						ToastUtil.show(OrderItemActivity.this, "请评星");
					}
				}
			});

		}
	}

	/***
	 * 订单基本信息展示
	 */
	private void setOrderData() {
		// Concatenating with "" turns a null field into the text "null" instead of throwing.
		tv_ordertime.setText("" + createTime);
		tv_address.setText("" + address);
		tv_ordertimeend.setText("" + ordertimeend);
		tv_car.setText("" + car);
		tv_mobile.setText("" + mobile);

		// By now orderStatus holds the server's state, so the serial number shows for every state
		// except unpaid.
		if (!"0".equals(orderStatus)) {
			tv_sn.setVisibility(View.VISIBLE);
			tv_sn.setText("" + sn);
		}
	}

	/***
	 * 获取数据
	 */
	public void getOrderData() {

		// Sends the order id with the x-token header; all results are handled in the callback,
		// which runs after initUI has laid out the screen.
		FinalHttp http = new FinalHttp();
		AjaxParams params = new AjaxParams();
		params.put("orderId", orderId);

		http.addHeader("x-token", CommonTools.getUserToken(this));
		http.post("https://shop.example/api/2.0/order-detail", params,
				new AjaxCallBack<String>() {
					@Override
					public void onSuccess(String s) {

						super.onSuccess(s);
						Log.i("TAG", s + "suc");
						// JsonParser turns the reply into a map keyed by top-level names; only the
						// first key is used below.
						Map<String, ?> globalMap = JsonParser
								.parseJSONRegister(s);
						List<String> mesgList = new ArrayList<String>();

						for (Entry<?, ?> entry : globalMap.entrySet()) {

							String mesgType = entry.getKey().toString();

							mesgList.add(mesgType);
							Log.d("TAG", mesgList + "");
						}
						try {
							// The branch depends on the first key being "result" or "error"; a
							// reply whose first key is neither changes nothing on screen.
							if ("result".equals(mesgList.get(0))) {
								// The raw string is parsed again with org.json to reach the nested
								// order object; any missing key from here on throws JSONException
								// and lands in the catch below.
								JSONObject object = new JSONObject(s)
										.getJSONObject("result").getJSONObject(
												"order");

								// 解析服务列表项
								list = JsonParser
										.parseJSONOrderItem(object.getJSONArray(
												"orderItems").toString());
								// 解析订单设置
								Float sumPrice = Float.parseFloat(object
										.getString("originFee")) / 100;
								// Amounts arrive in hundredths: a totalFee of "1250" becomes 12.5
								// and is shown as "￥ 12.5"; originFee and discount are converted
								// the same way.
								Float totalFee = Float.parseFloat(object
										.getString("totalFee")) / 100;
								Float discount = Float.parseFloat(object
										.getString("discount")) / 100;
								String remarks = object.getString("note");

								createTime = object.getString("createTime");
								mobile = object.getString("mobile");
								JSONObject carOB = object.getJSONObject(
										"relate").getJSONObject("car");
								// The car text is number, brand, model and color joined by single
								// spaces.
								car = carOB.getString("number") + " "
										+ carOB.getString("brand") + " "
										+ carOB.getString("model") + " "
										+ carOB.getString("color");

								// City, district and car location are joined with no separator.
								address = object.getString("city")
										+ object.getString("district")
										+ object.getString("carLocation");
								ordertimeend = object
										.getString("orderTimeStart");
								sn = object.getString("sn");
								// Stored before setOrderData, which reads orderStatus to decide on
								// the serial number.
								orderStatus = object.getString("orderState");
								// 显示上面点服务信息
								setOrderData();

								if (remarks != null) {
									tv_remarks.setText(remarks);
								}
								tv_sumprice.setText("￥ " + sumPrice);
								tv_shouldpay.setText("￥ " + totalFee);
								tv_discountnumber.setText("￥ " + discount);
								String paymentGateway = object
										.getString("paymentGateway");
								// Gateway codes map to four labels; a code outside these leaves
								// tv_payment as it was.
								if ("10".equals(paymentGateway)) {
									tv_payment.setText("余额支付");
								} else if ("20".equals(paymentGateway)
										|| "30".equals(paymentGateway)
										|| "130".equals(paymentGateway)) {
									tv_payment.setText("微信支付");
								} else if ("0".equals(paymentGateway)) {
									tv_payment.setText("无需支付");
								} else if ("40".equals(paymentGateway)
										|| "140".equals(paymentGateway)) {
									tv_payment.setText("支付宝支付");
								}

								// 获取服务列表项数量
								orderItemCount = list.size();
								// Must follow the parsing of list, since setOrderItem loops
								// orderItemCount times over it.
								setOrderItem();

								// Photos are parsed only for state "50"; other states leave every
								// photo slot null.
								if ("50".equals(object.getString("orderState"))) {
									List<PhotoBean> list = JsonParser
											.parseJSONPhoto(object.getJSONArray(
													"photos").toString());
									// Each photo goes to one slot by its tag: 2010 to 2040 fill af
									// slots 1 to 4 and 1010 to 1040 fill bf slots 1 to 4; other
									// tags are ignored, and a repeated tag keeps the last URL.
									if (list != null && list.size() > 0) {
										list.size();
										for (PhotoBean photoBean : list) {

											if ("2010".equals(photoBean.getTag())) {
												// The stored photo value is a path appended to the
												// image host.
												img1af = "http://p.shop.example"
														+ photoBean.getPhoto();
											} else if ("2020".equals(photoBean
													.getTag())) {
												img2af = "http://p.shop.example"
														+ photoBean.getPhoto();
											} else if ("2030".equals(photoBean
													.getTag())) {
												img3af = "http://p.shop.example"
														+ photoBean.getPhoto();
											} else if ("2040".equals(photoBean
													.getTag())) {
												img4af = "http://p.shop.example"
														+ photoBean.getPhoto();
											}

											else if ("1010".equals(photoBean
													.getTag())) {
												img1bf = "http://p.shop.example"
														+ photoBean.getPhoto();
											} else if ("1020".equals(photoBean
													.getTag())) {
												img2bf = "http://p.shop.example"
														+ photoBean.getPhoto();
											} else if ("1030".equals(photoBean
													.getTag())) {
												img3bf = "http://p.shop.example"
														+ photoBean.getPhoto();
											} else if ("1040".equals(photoBean
													.getTag())) {
												img4bf = "http://p.shop.example"
														+ photoBean.getPhoto();
											}
										}
										Log.i("TAG", img1af + "img1af");
										// The af set is displayed by default; the tab buttons
										// switch between the sets later.
										showImageAF(img1af, img2af, img3af,
												img4af);

										// A missing "employee" object skips the greeting only.
										if (object.has("employee") && object.getJSONObject("employee")
												.has("workerId")) {
											tv_emgreeting.setText(getGreeting(object
													.getJSONObject("employee")
													.getString("workerId")));
										}
									}

								}

								// 用户评价
								if (("50".equals(object
										.getString("orderState")))
										&& !object.get("evaluation").toString()
												.equals("")) {
									// A completed order with a non-empty evaluation gets the
									// read-only evaluation instead of the form, locked stars and
									// the share button; clearing the text removes the complaint
									// label an earlier load may have set on this button.
									customTitle.getIv_right_button().setText(
											"");
									// 隐藏服务评价布局
									ll_editevalution.setVisibility(View.INVISIBLE);
									// 显示用户评价布局
									rl_userevalution.setVisibility(View.VISIBLE);
									tv_nickname.setText(object.getJSONObject(
											"user").getString("nickname"));
									tv_evaluatetime.setText(object
											.getJSONObject("evaluation")
											.getString("createTime"));
									tv_userevaluate.setText(object
											.getJSONObject("evaluation")
											.getString("comment"));
									// The stored rate is parsed as a float, so "4" shows four
									// stars.
									rating_rate.setRating(Float
											.parseFloat(object.getJSONObject(
													"evaluation").getString(
													"rate")));
									rating_rate.setIsIndicator(true);
									// 显示分享按钮
									showShareButton();
								}
								// 投诉
								if (("50".equals(object
										.getString("orderState")))
										&& object.get("evaluation").toString()
												.equals("")) {
									// The opposite case of the block above: a completed order with
									// an empty evaluation gets a complaint button, so the right
									// button ends up as either share or complaint.
									customTitle.getIv_right_button().setText(
											"投诉");
									customTitle.getIv_right_button()
											.setTextColor(
													Color.parseColor("#fefefe"));
									customTitle.getIv_right_button()
											.setOnClickListener(
													new OnClickListener() {
														@Override
														public void onClick(
																View v) {
															Intent intent = new Intent(
																	OrderItemActivity.this,
																	ComplaintActivity.class);
															// ComplaintActivity receives the order id under
															// "orderId".
															intent.putExtra(
																	"orderId",
																	orderId);
															startActivity(intent);
														}
													});
								}

								// 员工信息显示
								if ((("50".equals(object
										.getString("orderState")))
										|| ("30".equals(object
												.getString("orderState"))) || ("40"
											.equals(object
													.getString("orderState"))))
										&& object.has("employee")) {
									// Staff details show for states "30", "40" and "50" only when
									// the reply has an employee object; the avatar loads only for
									// a non-empty image path and is cached by showImage.
									if (!object.getJSONObject("employee")
											.getString("image").equals("")) {
										// 显示员工头像

										showImage(
												ciriv_staff,
												"https://p.shop.example"
														+ object.getJSONObject(
																"employee")
																.getString(
																		"image"));
									}
									tv_staffname.setText(""
											+ object.getJSONObject("employee")
													.getString("fullName"));
									tv_staffid.setText(""
											+ object.getJSONObject("employee")
													.getString("workerId"));
									// The stars show evaluateValue rounded by organizeRate while
									// the text shows the raw value: 4.3 gives 4.5 stars and
									// "4.3分".
									rating_staffrate
											.setRating(organizeRate((float) object
													.getJSONObject("employee")
													.getDouble("evaluateValue")));
									tv_ratingnum.setText(object.getJSONObject(
											"employee").getString(
											"evaluateValue")
											+ "分");
									// Captured as final so the call listener can use it after this
									// callback returns.
									final String staffnum = object
											.getJSONObject("employee")
											.getString("mobile");
									iv_callphone
											.setOnClickListener(new OnClickListener() {

												@Override
												public void onClick(View v) {
													// ACTION_CALL dials at once instead of opening the
													// dialer; Android requires the CALL_PHONE permission
													// for it.
													Intent intent = new Intent(
															Intent.ACTION_CALL,
															Uri.parse("tel:"
																	+ staffnum));
													startActivity(intent);
												}
											});
								}
								// Dismissed only after every view is filled, so the dialog stays
								// up over the partial updates.
								progressDialog.dismiss();
							} else if ("error".equals(mesgList.get(0))) {
								progressDialog.dismiss();
								JSONObject jsonObject = new JSONObject(s)
										.getJSONObject("error");
								String msg = jsonObject.getString("message");
								String type = jsonObject.getString("type");
								// NotFound finishes the screen; the code then still shows the
								// server message and checks for the login prompt.
								if ("NotFound".equals(type)) {
									ToastUtil.show(OrderItemActivity.this,
											"获取订单失败,请前往订单列表查看");
									finish();
								}
								ToastUtil.show(OrderItemActivity.this, msg
										+ "");
								// When the message asks the user to log in, LoginActivity opens
								// and this screen closes.
								if (("请先登录").equals(msg)) {
									// 去登录
									Intent itLogin = new Intent(
											OrderItemActivity.this,
											LoginActivity.class);
									startActivity(itLogin);
									finish();
								}
							}
						} catch (JSONException e) {
							// Views set before the failing key keep their new values; the toast
							// asks for a retry.
							e.printStackTrace();
							progressDialog.dismiss();
							ToastUtil.show(OrderItemActivity.this, "获取订单失败,请重试");
						}

					}

					@Override
					public void onFailure(Throwable t, int errorNo, String strMsg) {
						super.onFailure(t, errorNo, strMsg);
						Log.i("TAG", strMsg + "fail");

						// No toast on this path, so the screen keeps the layout initUI set.
						progressDialog.dismiss();

					}
				});

	}

	/***
	 * 规范评星数值
	 * 
	 * @param evaluatenum
	 * @return
	 */
	private float organizeRate(float evaluatenum) {

		// Rounds a score to a half or whole star: a fraction above 0 and below 0.6 becomes .5, a
		// fraction of 0.6 or more rounds up, and whole numbers stay. 4.3 gives 4.5 and 4.7 gives
		// 5.0; as a float 4.6 is stored slightly below 4.6, so its fraction tests below 0.6 and it
		// gives 4.5.
		float rating = evaluatenum;
		if (rating - (int) rating > 0
				&& (rating - (int) rating) < 0.6) {
			rating = (int) rating + 0.5f;
		} else if ((rating - (int) rating) >= 0.6) {
			rating = (((int) rating) + 1);
		}
		Log.i("TAG", rating + "");
		return rating;

	}

	/***
	 * 显示af组洗车图片
	 */
	private void showImageAF(final String img1Url, final String img2Url,
			final String img3Url, final String img4Url) {
		// 显示图片到页面
		if (img1Url != null) {
			// Each non-null URL loads into its slot and gets a click that opens ShowImageActivity
			// with that URL and the zoom transition; each listener holds its own URL, so a later
			// call replaces it with one for the new set.
			fb.display(img1, img1Url);
			img1.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent it = new Intent(OrderItemActivity.this,
							ShowImageActivity.class);
					it.putExtra("imgUrl", img1Url);
					startActivity(it);
					overridePendingTransition(R.anim.zoomin, R.anim.zoomout);
				}
			});
		}
		if (img2Url != null) {
			fb.display(img2, img2Url);
			img2.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent it = new Intent(OrderItemActivity.this,
							ShowImageActivity.class);
					it.putExtra("imgUrl", img2Url);
					startActivity(it);
					overridePendingTransition(R.anim.zoomin, R.anim.zoomout);
				}
			});
		}
		if (img3Url != null) {
			fb.display(img3, img3Url);
			img3.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent it = new Intent(OrderItemActivity.this,
							ShowImageActivity.class);
					it.putExtra("imgUrl", img3Url);
					startActivity(it);
					overridePendingTransition(R.anim.zoomin, R.anim.zoomout);
				}
			});
		}
		if (img4Url != null) {
			fb.display(img4, img4Url);
			img4.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent it = new Intent(OrderItemActivity.this,
							ShowImageActivity.class);
					it.putExtra("imgUrl", img4Url);
					startActivity(it);
					overridePendingTransition(R.anim.zoomin, R.anim.zoomout);
				}
			});
		}
	}

	/***
	 * 显示bf组洗车图片
	 */
	private void showImageBF(final String img1Url, final String img2Url,
			final String img3Url, final String img4Url) {
		// 显示图片到页面
		if (img1Url != null) {
			// Same as showImageAF but fed the bf URLs; both write the same four image views, so
			// the last call decides what each slot shows.
			fb.display(img1, img1Url);
			img1.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent it = new Intent(OrderItemActivity.this,
							ShowImageActivity.class);
					it.putExtra("imgUrl", img1Url);
					startActivity(it);
					overridePendingTransition(R.anim.zoomin, R.anim.zoomout);
				}
			});
		}
		if (img2Url != null) {
			fb.display(img2, img2Url);
			img2.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent it = new Intent(OrderItemActivity.this,
							ShowImageActivity.class);
					it.putExtra("imgUrl", img2Url);
					startActivity(it);
					overridePendingTransition(R.anim.zoomin, R.anim.zoomout);
				}
			});
		}
		if (img3Url != null) {
			fb.display(img3, img3Url);
			img3.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent it = new Intent(OrderItemActivity.this,
							ShowImageActivity.class);
					it.putExtra("imgUrl", img3Url);
					startActivity(it);
					overridePendingTransition(R.anim.zoomin, R.anim.zoomout);
				}
			});
		}
		if (img4Url != null) {
			fb.display(img4, img4Url);
			img4.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent it = new Intent(OrderItemActivity.this,
							ShowImageActivity.class);
					it.putExtra("imgUrl", img4Url);
					startActivity(it);
					overridePendingTransition(R.anim.zoomin, R.anim.zoomout);
				}
			});
		}
	}

	// 显示头像
	private void showImage(final ImageView imageView, final String url) {
		// 下载使用afinal框架；设置url的同时设置imageview的tag，
		// 在AjaxCallBack中判断url是否与imageview的tag相同，防止图片错位闪动
		FinalHttp http = new FinalHttp();
		// The cache file is named after the last path segment, so URLs ending in the same name
		// share one file: a URL ending in "/face.png" caches as face.png.
		String[] strArray = url.split("/");
		String fileName = strArray[strArray.length - 1];

		// The tag records which URL this view expects; the download callback checks it so a late
		// download does not overwrite a newer image.
		imageView.setTag(url);
		// The cache folder lives in the app's external files directory and is created on first
		// use.
		File cacheDir = new File(getExternalFilesDir(null).getAbsolutePath()
				+ "/car_brand_cache");
		if (!cacheDir.exists())
			cacheDir.mkdirs();
		File fileImage = new File(cacheDir.getAbsolutePath() + "/" + fileName);
		if (fileImage.exists()) {
			// A cached file is decoded at one eighth size per side, while a fresh download below
			// is decoded at full size.
			imageView.setImageBitmap(getReduceBitmap(cacheDir.getAbsolutePath() + "/" + fileName, 8));
		} else {
			http.download(url, cacheDir.getAbsolutePath() + "/" + fileName,
					new AjaxCallBack<File>() {
						@Override
						public void onSuccess(File file) {
							super.onSuccess(file);
							Log.i("tag", "download_suc");
							// 图片bitmap显示在imageview之前要判断是否为指定的imageview
							if (url.equals(imageView.getTag())) {
								imageView.setImageBitmap(BitmapFactory
										.decodeFile(file.getAbsolutePath()));
							}
						}

						@Override
						public void onFailure(Throwable t, int errorNo,
								String strMsg) {
							super.onFailure(t, errorNo, strMsg);
							// A failed download leaves the view as it was.
							Log.i("tag", strMsg + "download_fail");
						}
					});
		}
	}

	// 按inSampleSize缩小解码图片
	private Bitmap getReduceBitmap(String filePath, int scale) {
		// An inSampleSize of 8 makes the decoder keep one pixel in eight along each side: an 800
		// by 800 image decodes to 100 by 100, a sixty-fourth of the memory.
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inSampleSize = scale;
		// A full decode rather than bounds only, so the call returns a bitmap, or null when the
		// file cannot be decoded.
		options.inJustDecodeBounds = false;
		return BitmapFactory.decodeFile(filePath, options);
	}

	/***
	 * 显示分享按钮
	 */
	private void showShareButton() {
		// Called only from the detail reply, when the completed order has an evaluation.
		iv_share.setVisibility(View.VISIBLE);

		// The defaults cover a share made before the share-text request has answered.
		if (title == null) {
			title = "爱洗吧";
		}
		if (text == null) {
			text = "爱洗吧";
		}
		if (imageurl == null) {
			imageurl = "http://site.example/assets/old/logo.png";
		}
		if (url == null) {
			url = "http://site.example/";
		}
		// Reuses the right image button that the complaint case would otherwise take.
		customTitle.getIv_right_button().setBackgroundResource(
				R.drawable.common_selector);

		customTitle.getIv_right_button().setOnClickListener(
				new android.view.View.OnClickListener() {
					@Override
					public void onClick(View v) {

						// Starts the asynchronous share-text request; the platform handlers read
						// the fields when tapped, so they use the server text if it has arrived
						// and the defaults or earlier values otherwise.
						getShareContent();

						// The dialog is placed using the bottom edge of the title's right text
						// button.
						final CustomDialog dialog = new CustomDialog(
								OrderItemActivity.this, customTitle
										.getTvRightButton().getBottom());

						// 选择分享方式
						dialog.getShareQQListenner().setOnClickListener(
								new OnClickListener() {
									@Override
									public void onClick(View v) {

										// Each platform handler builds its own ShareParams from
										// the same four fields, registers this activity as the
										// result listener, shares and closes the dialog.
										QQ.ShareParams sp = new QQ.ShareParams();
										sp.setText(text);
										sp.setTitle(title);
										sp.setShareType(Platform.SHARE_TEXT);
										sp.setShareType(Platform.SHARE_WEBPAGE);
										sp.setTitleUrl(url);
										sp.setImageUrl(imageurl);
										Platform qq = ShareSDK
												.getPlatform(
														OrderItemActivity.this,
														QQ.NAME);
										// The outcome arrives in onComplete, onError or onCancel
										// below.
										qq.setPlatformActionListener(OrderItemActivity.this);
										qq.share(sp);
										dialog.dismiss();
									}
								});

						dialog.getShareWXFriendsListenner().setOnClickListener(
								new OnClickListener() {
									@Override
									public void onClick(View v) {

										Wechat.ShareParams sp = new Wechat.ShareParams();
										sp.setTitle(title);
										sp.setText(text);
										sp.setUrl(url);
										sp.setImageUrl(imageurl);
										sp.setShareType(Platform.SHARE_WEBPAGE);
										// Looked up by the name string "Wechat" without a context,
										// unlike the other platforms.
										Platform wx = ShareSDK
												.getPlatform("Wechat");
										wx.setPlatformActionListener(OrderItemActivity.this); // 设置分享事件回调
										wx.share(sp);
										dialog.dismiss();
									}
								});
						dialog.getShareWXMomentListenner().setOnClickListener(
								new OnClickListener() {

									@Override
									public void onClick(View v) {

										Platform wxmo = ShareSDK.getPlatform(
												OrderItemActivity.this,
												WechatMoments.NAME);
										wxmo.setPlatformActionListener(OrderItemActivity.this);
										WechatMoments.ShareParams sp = new WechatMoments.ShareParams();
										sp.title = title;
										sp.text = text;
										sp.shareType = Platform.SHARE_TEXT;
										sp.shareType = Platform.SHARE_WEBPAGE;
										sp.url = url;
										sp.imageUrl = imageurl;
										wxmo.share(sp);// 执行图文分享
										dialog.dismiss();
									}
								});

						dialog.getShareQzoneListenner().setOnClickListener(
								new OnClickListener() {
									@Override
									public void onClick(View v) {
										Platform platform = ShareSDK
												.getPlatform(
														OrderItemActivity.this,
														QZone.NAME);
										platform.setPlatformActionListener(OrderItemActivity.this); // 设置分享事件回调
										// 执行分享
										QZone.ShareParams sp = new QZone.ShareParams();
										sp.setTitle(title);
										sp.setText(text);
										sp.setImageUrl(imageurl);
										sp.setUrl(url);
										platform.share(sp);
										dialog.dismiss();
									}
								});

						dialog.getShareSinaWeico().setOnClickListener(
								new OnClickListener() {

									@Override
									public void onClick(View v) {
										// This option only shows a toast; nothing is shared.
										ToastUtil.show(OrderItemActivity.this,
												"马上到来");
									}
								});
					}
				});

	}

	/***
	 * 获取分享内容
	 */
	private void getShareContent() {

		// Posted with the token and no parameters; the reply's result object supplies title, text,
		// image and url.
		FinalHttp http = new FinalHttp();
		http.addHeader("x-token", CommonTools.getUserToken(this));
		http.post("https://shop.example/api/2.0/share-text",
				new AjaxCallBack<String>() {
					@Override
					public void onSuccess(String s) {
						super.onSuccess(s);
						Log.i("TAG", s + "suc");

						try {
							JSONObject object = new JSONObject(s)
									.getJSONObject("result");
							title = object.getString("title");
							text = object.getString("text");
							imageurl = object.getString("image");
							url = object.getString("url");
						} catch (JSONException e) {

							// On a parse failure the four fields keep their previous or default
							// values.
							e.printStackTrace();
						}

					}

					@Override
					public void onFailure(Throwable t, int errorNo, String strMsg) {
						super.onFailure(t, errorNo, strMsg);
						// A failed request is only logged and the fields stay unchanged.
						Log.i("TAG", strMsg + "fail");

					}
				});

	}

	private void setOrderItem() {
		// Clearing first keeps rows from piling up when getOrderData runs again after an
		// evaluation.
		rl_servicelist.removeAllViews();

		if (orderItemCount > 0) {
			// orderItemCount equals list.size() here, so get(i) stays in range.
			for (int i = 0; i < orderItemCount; i++) {
				// One row per service, inflated from item_orderitem and filled with name and
				// price.
				View rl_orderitem = View.inflate(this,
						R.layout.item_orderitem, null);
				TextView tv_servicename = (TextView) rl_orderitem
						.findViewById(R.id.tv_servicename);
				TextView tv_serviceprice = (TextView) rl_orderitem
						.findViewById(R.id.tv_serviceprice);

				if (list != null && list.size() > 0) {
					// 设置订单服务内容
					tv_servicename.setText(list.get(i).getName());
					// Prices are in hundredths: "3000" shows as "￥ 30.0".
					tv_serviceprice.setText("￥ "
							+ Float.parseFloat(list.get(i).getPrice()) / 100);
				}
				rl_servicelist.addView(rl_orderitem);
			}
		}
	}

	private void setRatingListener() {
		// 设置评星
		rating_rate
				.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
					@Override
					public void onRatingChanged(RatingBar ratingBar,
							float rating, boolean fromUser) {
						// The label follows the whole-star part: 3.5 stars shows the label for 3,
						// and 0 falls to default, leaving the previous label in place.
						switch (((int) rating)) {
						case 1:
							tv_evaluate.setText("很不满意");
							break;
						case 2:
							tv_evaluate.setText("不满意");
							break;
						case 3:
							tv_evaluate.setText("一般");
							break;
						case 4:
							tv_evaluate.setText("满意");
							break;
						case 5:
							tv_evaluate.setText("非常满意");
							break;

						default:
							break;
						}
					}
				});
	}

	/**
	 * Returns the same fixed greeting for any argument, the empty string or a worker id alike.
	 */
	private String getGreeting(String emid) {
		String greeting = "您好~您的爱车已为您清洁完毕,请为我的服务作出评价,以便我在下次为您的服务中做出改进^_^";
		return greeting;
	}

	@Override
	public void onComplete(Platform platform, int action,
			HashMap<String, Object> hashMap) {
		// Reports the share to the server before the notification message is queued.
		shareSuccess();
		// 调用Handler分享成功执行通知方法
		Message msg = new Message();
		// arg1 carries the outcome for handleMessage, 1 for success, 2 for error and 3 for cancel,
		// while arg2 keeps the action.
		msg.what = MSG_ACTION_CCALLBACK;
		msg.arg1 = 1;
		msg.arg2 = action;
		msg.obj = platform;
		// UIHandler delivers the message to this activity's handleMessage.
		UIHandler.sendMessage(msg, this);
	}


	@Override
	public void onError(Platform platform, int action, Throwable throwable) {
		throwable.printStackTrace();
		// 调用Handler分享失败执行通知方法
		Message msg = new Message();
		msg.what = MSG_ACTION_CCALLBACK;
		msg.arg1 = 2;
		msg.arg2 = action;
		// The throwable's class name picks the failure text in handleMessage.
		msg.obj = throwable;
		UIHandler.sendMessage(msg, OrderItemActivity.this);
	}

	@Override
	public void onCancel(Platform platform, int action) {
		// 调用Handler分享取消执行通知方法
		Message msg = new Message();
		msg.what = MSG_ACTION_CCALLBACK;
		msg.arg1 = 3;
		msg.arg2 = action;
		msg.obj = platform;
		UIHandler.sendMessage(msg, this);
	}

	// 页面销毁时停止分享SDK
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Pairs with the ShareSDK.initSDK call in initView.
		ShareSDK.stopSDK(this);
	}

	/**
	 * The what codes handleMessage dispatches on; showNotification posts MSG_CANCEL_NOTIFY to
	 * remove its own notification.
	 */
	private static final int MSG_TOAST = 1;
	private static final int MSG_ACTION_CCALLBACK = 2;
	private static final int MSG_CANCEL_NOTIFY = 3;


	// 处理分享回调消息
	@Override
	public boolean handleMessage(Message msg) {
		// Returns false for every message.
		switch (msg.what) {
		case MSG_TOAST: {
			String text = String.valueOf(msg.obj);
			Toast.makeText(this, text, Toast.LENGTH_SHORT).show();
		}
			break;
		case MSG_ACTION_CCALLBACK: {
			switch (msg.arg1) {
			case 1: { // 成功
				showNotification(2000, getString(R.string.share_completed));
			}
				break;
			case 2: { // 失败
				// Matched by simple class name: the missing-client errors named in these checks
				// get their own texts, and any other error gets the generic failure text.
				String expName = msg.obj.getClass().getSimpleName();
				if ("WechatClientNotExistException".equals(expName)
						|| "WechatTimelineNotSupportedException".equals(expName)) {
					showNotification(2000, getString(R.string.wechat_client_inavailable));
				} else if ("GooglePlusClientNotExistException".equals(expName)) {
					showNotification(2000,getString(R.string.google_plus_client_inavailable));
				} else if ("QQClientNotExistException".equals(expName)) {
					showNotification(2000, getString(R.string.qq_client_inavailable));
				} else {
					showNotification(2000, getString(R.string.share_failed));
				}
			}
				break;
			case 3: { // 取消
				showNotification(2000, getString(R.string.share_canceled));
			}
				break;
				}
			}
			break;
		case MSG_CANCEL_NOTIFY: {
			// obj carries the NotificationManager and arg1 the notification id, both set by
			// showNotification.
			NotificationManager nm = (NotificationManager) msg.obj;
			if (nm != null) {
				nm.cancel(msg.arg1);
			}
		}
			break;
		}
		return false;
	}
	
	
	private void showNotification(long cancelTime, String text) {
		try {
			Context app = getApplicationContext();
			NotificationManager nm = (NotificationManager) app
					.getSystemService(Context.NOTIFICATION_SERVICE);

			// A fixed id, Integer.MAX_VALUE / 13 + 1 = 165191050, so each notification replaces
			// the previous one; cancelling first clears any still shown.
			final int id = Integer.MAX_VALUE / 13 + 1;
			nm.cancel(id);

			long when = System.currentTimeMillis();
			// Wraps an empty Intent; FLAG_AUTO_CANCEL below removes the notification when it is
			// tapped.
			PendingIntent pi = PendingIntent.getActivity(app, 0, new Intent(),
					PendingIntent.FLAG_IMMUTABLE);
			Notification notification = new Notification.Builder(app)
					.setSmallIcon(R.drawable.ic_launcher).setTicker(text).setWhen(when)
					.setContentTitle("sharesdk test").setContentText(text)
					.setContentIntent(pi).build();
			notification.flags = Notification.FLAG_AUTO_CANCEL;
			nm.notify(id, notification);

			// With the 2000 passed by handleMessage, the cancel message arrives after two seconds
			// and handleMessage removes the notification.
			if (cancelTime > 0) {
				Message msg = new Message();
				msg.what = MSG_CANCEL_NOTIFY;
				msg.obj = nm;
				msg.arg1 = id;
				UIHandler.sendMessageDelayed(msg, cancelTime, this);
			}
		} catch (Exception e) {
			// Any failure while building or posting is only printed, so the share outcome never
			// disturbs the screen.
			e.printStackTrace();
		}
	}

	private void shareSuccess(){
		// Tells the server this order was shared; the reply and any failure are only logged.
		FinalHttp http = new FinalHttp();
		http.addHeader("x-token", CommonTools.getUserToken(OrderItemActivity.this));
		AjaxParams params = new AjaxParams();
		params.put("orderId", orderId);

		http.post("https://shop.example/api/2.0/share-success", params, new AjaxCallBack<String>() {
			@Override
			public void onSuccess(String s) {
				super.onSuccess(s);
				Log.i("TAG", s + "share_suc");
			}

			@Override
			public void onFailure(Throwable t, int errorNo, String strMsg) {
				super.onFailure(t, errorNo, strMsg);
				Log.i("TAG", strMsg + "share_failed");
			}
		});

	}

}
