/*
 * Runs a home screen built around a map whose centre marks where the user's car is, with panels
 * for the latest car, the assigned worker and order confirmation. The map's camera-finish callback
 * drives the screen. Each time the map stops moving, the centre becomes the car location. The
 * server is asked whether service is offered there and which workers are nearby, and these are
 * drawn as markers. The point is also reverse-geocoded into city, district and an address label.
 * The activity is the map's own location source, so each GPS fix moves the location dot and
 * triggers a fresh service check. The wash button only goes ahead once both the camera callback
 * and the geocoder have filled the location fields; it then stores them in the order helper and
 * opens the car screens.
 */
package net.tellafen.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.SlidingDrawer;
import android.widget.SlidingDrawer.OnDrawerCloseListener;
import android.widget.SlidingDrawer.OnDrawerOpenListener;
import android.widget.TextView;

import cn.jpush.android.api.InstrumentedActivity;
import cn.jpush.android.api.JPushInterface;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.location.LocationManagerProxy;
import com.amap.api.maps2d.AMap;
import com.amap.api.maps2d.CameraUpdateFactory;
import com.amap.api.maps2d.LocationSource;
import com.amap.api.maps2d.MapView;
import com.amap.api.maps2d.model.BitmapDescriptorFactory;
import com.amap.api.maps2d.model.CameraPosition;
import com.amap.api.maps2d.model.LatLng;
import com.amap.api.maps2d.model.MarkerOptions;
import com.amap.api.maps2d.model.MyLocationStyle;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.geocoder.GeocodeResult;
import com.amap.api.services.geocoder.GeocodeSearch;
import com.amap.api.services.geocoder.GeocodeSearch.OnGeocodeSearchListener;
import com.amap.api.services.geocoder.RegeocodeQuery;
import com.amap.api.services.geocoder.RegeocodeResult;
import com.readystatesoftware.viewbadger.BadgeView;
import com.special.ResideMenu.ResideMenu;
import com.special.ResideMenu.ResideMenuItem;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import net.tsz.afinal.FinalHttp;
import net.tsz.afinal.http.AjaxCallBack;
import net.tsz.afinal.http.AjaxParams;
import net.tellafen.R;
import net.tellafen.customview.AsortList.CircleImageView;
import net.tellafen.customview.CustomTitleView;
import net.tellafen.helper.CommonTools;
import net.tellafen.helper.OrderDataHelper;
import net.tellafen.receiver.ReceiveBroadCast;
import net.tellafen.utils.AnimationUtil;
import net.tellafen.utils.ToastUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts at once as the map's location source, the receiver of location fixes, the click handler for
 * the locate and wash buttons, and the reverse-geocode listener, so all of these callbacks share
 * the fields below.
 */
public class HomeActivity extends InstrumentedActivity implements
        AMapLocationListener, LocationSource, OnClickListener,
        OnGeocodeSearchListener {

    /**
     * 标题的Key
     **/
    public static final String KEY_TITLE = "title";
    /**
     * 消息的Key
     **/
    public static final String KEY_MESSAGE = "message";
    /**
     * 额外参数的Key
     **/
    public static final String KEY_EXTRAS = "extras";
    /**
     * 自定义消息接收广播ACTION
     **/
    public static final String MESSAGE_RECEIVED_ACTION = "com.example.jpushdemo.MESSAGE_RECEIVED_ACTION";
    /**
     * Set to false after the first usable fix; nothing in this class reads it.
     */
    public boolean isFirstLocation = true;
    private MarkerOptions options;
    private AMap aMap;
    private MapView mapView;
    private MyLocationStyle myLocationStyle;
    private ImageView circleImageView;
    /**
     * The map's callback given in activate(); null while location is deactivated, which also stops
     * fixes and the stored fix from reaching the map's dot.
     */
    private OnLocationChangedListener mListener;
    private LocationManagerProxy locationManager;
    private LinearLayout ll_home;
    private LinearLayout ll_info;
    private LinearLayout ll_loading;
    private RelativeLayout ll_position;
    private RelativeLayout rl_ordersuc;
    private CircleImageView ciriv_car;
    private TextView tv_car_address;
    private TextView tv_ID;
    private TextView tv_homsn;
    private TextView tv_info;
    private TextView tv_checkorder1;
    private Button btn_iknow;
    private FrameLayout fl_loading;
    /**
     * The most recent fix, kept so the location dot can be redrawn after aMap.clear() and so the
     * locate button can recentre on it.
     */
    private AMapLocation mMapLocation;
    private FrameLayout fl_noservice;
    private ImageView iv_ineedwash;
    private FrameLayout fl_ignore;
    private BadgeView bv_home;
    private BadgeView bv_order;
    private BadgeView bv_coupon;
    private GeocodeSearch geocoderSearch;
    private LatLonPoint latLonPoint;
    private ReceiveBroadCast receiveBroadCast;
    private ReceiveBroadCast receiveOrderBroadCast;
    /**
     * Longitude of the map centre as a string, set when a camera move finishes; together with
     * carLocationY it is the location sent with an order.
     */
    private String carLocationX;
    /**
     * Latitude of the map centre as a string; it is paired with carLocationX in the same callback.
     */
    private String carLocationY;
    /**
     * city, district and carLocation come only from a successful reverse geocode, so they stay
     * null until the first result arrives.
     */
    private String city;
    private String district;
    private String carLocation;
    private RelativeLayout rl_mid;
    private SlidingDrawer sd_sliding;
    private CircleImageView ciriv_staff;
    private TextView tv_staffname;
    private TextView tv_staffid;
    private RatingBar rating_rate;
    private TextView tv_ratingnum;
    private OrderDataHelper orderDataHelper;
    private String addressName;
    /**
     * One shared client for image downloads; the server requests each build their own client.
     */
    private final FinalHttp http = new FinalHttp();
    /**
     * Count of the user's cars as a string from the index call; "0" sends the wash button to the
     * add-car screen.
     */
    private String carCount;
    private TextView tv_homecarnum;
    /**
     * Holds this activity so inner click listeners can use it as an Intent context.
     */
    private HomeActivity homeActivity;
    private ResideMenu resideMenu;
    private ResideMenuItem itemMywallet;
    private ResideMenuItem itemMycar;
    private ResideMenuItem itemSettings;
    private ResideMenuItem itemMessage;
    private ResideMenuItem itemauthentication;
    private ResideMenuItem itemMyorder;

    /**
     * Starts an asynchronous reverse geocode of the point with a 200-metre search radius and the
     * "autonavi" coordinate type. Nothing is returned here; the answer arrives in
     * onRegeocodeSearched, which fills city, district and carLocation.
     */
    public void getAddress(final LatLonPoint latLonPoint) {
        RegeocodeQuery query = new RegeocodeQuery(latLonPoint, 200,
                "autonavi");
        geocoderSearch.getFromLocationAsyn(query);// 设置异步逆地理编码请求
    }

    /**
     * Must run after setContentView and mapView.onCreate, because it looks up views and gets the
     * map from mapView. The map is set up only once, guarded by the aMap null check.
     */
    private void init() {
        if (aMap == null) {
            aMap = mapView.getMap();
            setUpMap();
        }
        orderDataHelper = OrderDataHelper.getInstance(this
                .getApplicationContext());
        tv_car_address = (TextView) findViewById(R.id.tv_car_address);

        ciriv_car = (CircleImageView) findViewById(R.id.ciriv_car);
        tv_ID = (TextView) findViewById(R.id.tv_ID);
        tv_homsn = (TextView) findViewById(R.id.tv_homsn);
        rl_ordersuc = (RelativeLayout) findViewById(R.id.rl_ordersuc);
        btn_iknow = (Button) findViewById(R.id.btn_iknow);
        fl_loading = (FrameLayout) findViewById(R.id.fl_loading);
        ll_loading = (LinearLayout) findViewById(R.id.ll_loading);
        ll_info = (LinearLayout) findViewById(R.id.ll_info);
        tv_info = (TextView) findViewById(R.id.tv_info);
        iv_ineedwash = (ImageView) findViewById(R.id.iv_ineedwash);
        rl_mid = (RelativeLayout) findViewById(R.id.rl_mid);
        tv_checkorder = (TextView) findViewById(R.id.tv_checkorder);
        fl_ignore = (FrameLayout) findViewById(R.id.fl_ignore);
        ll_position = (RelativeLayout) findViewById(R.id.ll_position);
        ll_home = (LinearLayout) findViewById(R.id.ll_home);
        fl_noservice = (FrameLayout) findViewById(R.id.fl_noservice);

        // The drawer shows the worker panel, and its handle background switches between an open
        // and a closed look as the drawer moves.
        sd_sliding = (SlidingDrawer) findViewById(R.id.sd_sliding);
        sd_sliding.setOnDrawerCloseListener(new OnDrawerCloseListener() {
            @Override
            public void onDrawerClosed() {
                sd_sliding.getHandle().setBackgroundResource(
                        R.drawable.slidinghandle_bg);
            }
        });
        sd_sliding.setOnDrawerOpenListener(new OnDrawerOpenListener() {
            @Override
            public void onDrawerOpened() {
                sd_sliding.getHandle().setBackgroundResource(
                        R.drawable.slidinghandle_bg_open);
            }
        });

        ciriv_staff = (CircleImageView) findViewById(R.id.ciriv_staff);
        tv_staffname = (TextView) findViewById(R.id.tv_staffname);
        tv_staffid = (TextView) findViewById(R.id.tv_staffid);
        rating_rate = (RatingBar) findViewById(R.id.rating_rate);
        tv_ratingnum = (TextView) findViewById(R.id.tv_ratingnum);
        tv_checkorder1 = (TextView) findViewById(R.id.tv_checkorder1);
        iv_callphone = (ImageView) findViewById(R.id.iv_callphone);
        CustomTitleView customTitleView = (CustomTitleView) findViewById(R.id.customTitle);
        customTitleView.setIv_title_title("上门洗车");
        // The title bar's left button acts like the system back key.
        customTitleView.getIv_left_button().setOnClickListener(
                new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        HomeActivity.this.onBackPressed();
                    }
                });
        tv_homecarnum = (TextView) findViewById(R.id.tv_homecarnum);

        // The geocoder listener is set before any camera move can call getAddress, so no result is
        // missed.
        geocoderSearch = new GeocodeSearch(this);
        geocoderSearch.setOnGeocodeSearchListener(this);
        // Loads car and worker data now. onResume calls this again, so the panels refresh each
        // time the screen comes back.
        initOrder();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
    }

    private void orderSuccess(Intent intent) {
        if (null != intent.getStringExtra("sn")) {
            Log.i("TAG",
                    "*****************************************************");
            rl_ordersuc.setVisibility(View.VISIBLE);
            rl_ordersuc.startAnimation(AnimationUtils.loadAnimation(this,
                    R.anim.startbottom));
            String sn = intent.getStringExtra("sn");
            tv_homsn.setText(sn + "");

            btn_iknow.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    rl_ordersuc.setVisibility(View.GONE);
                    rl_ordersuc.startAnimation(AnimationUtils.loadAnimation(
                            HomeActivity.this, R.anim.cancelbottom));
                }
            });
        }

    }
    private TextView tv_checkorder;
    private ImageView iv_callphone;
    /**
     * Posts to the index endpoint with the user token in the x-token header. On success it fills
     * carCount and shows or hides the last-car and worker panels, depending on whether "lastCar"
     * and "employee" are in "result". An "error" object is shown as a toast instead. JSON problems
     * are only printed, which leaves the panels as they were.
     */
    private void initOrder() {
        FinalHttp http = new FinalHttp();
        http.addHeader("x-token", CommonTools.getUserToken(this));
        http.post("https://carwash.example/api/2.0/index",
                new AjaxCallBack<String>() {
                    @Override
                    public void onSuccess(String s) {
                        super.onSuccess(s);
                        Log.i("TAG", s + "initorder-suc");

                        try {
                            JSONObject jsonObject = new JSONObject(s);
                            if (jsonObject.has("result")) {
                                // carsCount is kept as a string because the wash button compares
                                // it to "0".
                                carCount = jsonObject.getJSONObject("result")
                                        .getString("carsCount");

                                if (jsonObject.getJSONObject("result").has("lastCar")) {
                                    rl_mid.setVisibility(View.VISIBLE);
                                    JSONObject object = jsonObject.getJSONObject(
                                            "result").getJSONObject("lastCar");
                                    tv_homecarnum.setText(object
                                            .getString("number") + "");
                                    if (object.getString("image") != null
                                            && !object.getString("image")
                                            .equals("")) {
                                        // Image paths come back relative, so a host prefix is
                                        // added before the image is cached and shown.
                                        showImage(ciriv_car, "http://p.carwash.example"
                                                + object.getString("image"));
                                    }

                                } else {
                                    rl_mid.setVisibility(View.GONE);
                                }

                                if (jsonObject.getJSONObject("result").has(
                                        "employee")) {
                                    JSONObject empjsonobject = jsonObject
                                            .getJSONObject("result").getJSONObject(
                                                    "employee");
                                    sd_sliding.setVisibility(View.VISIBLE);
                                    if (!empjsonobject.getString("image")
                                            .equals("")) {
                                        showImage(ciriv_staff, "http://p.carwash.example"
                                                + empjsonobject.getString("image"));
                                    }
                                    tv_staffname.setText(empjsonobject
                                            .getString("fullName") + "");
                                    tv_staffid.setText(empjsonobject
                                            .getString("workerId") + "");
                                    // The worker's score is shown raw in the text, but the stars
                                    // are rounded first through organizeRate.
                                    rating_rate.setRating(organizeRate((float) empjsonobject
                                            .getDouble("evaluateValue")));
                                    tv_ratingnum.setText(empjsonobject
                                            .getString("evaluateValue") + "分");
                                    final String staffMobile = empjsonobject
                                            .getString("mobile");
                                    // orderState and orderId are read from "result" itself, not
                                    // from the employee object. They are captured for the
                                    // order-detail button.
                                    final String  orderState = jsonObject.getJSONObject("result").getString("orderState");
                                    final String orderid = jsonObject.getJSONObject("result").getString("orderId");
                                    tv_checkorder1.setOnClickListener(new OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            Intent intent = new Intent(homeActivity,
                                                    OrderItemActivity.class);
                                            intent.putExtra("orderstatus", orderState);
                                            intent.putExtra("orderid", orderid);
                                            startActivity(intent);
                                        }
                                    });

                                    iv_callphone.setOnClickListener(new OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            // ACTION_CALL dials straight away instead of opening
                                            // the dialer, which on Android needs the phone-call
                                            // permission.
                                            Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:"+staffMobile));
                                            startActivity(intent);
                                        }
                                    });
                                } else {
                                    sd_sliding.setVisibility(View.GONE);
                                }
                            } else if (jsonObject.has("error")) {
                                JSONObject object = new JSONObject(s)
                                        .getJSONObject("error");
                                ToastUtil.show(HomeActivity.this,
                                        object.getString("message") + "");
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onFailure(Throwable t, int errorNo,
                                          String strMsg) {
                        super.onFailure(t, errorNo, strMsg);
                        Log.i("TAG", strMsg + "fail");
                    }
                });
        // The pin animation plays as soon as the request is sent, without waiting for the
        // response.
        AnimationUtil.playJumpAnimation(ll_position);
    }

    /**
     * Rounds a fraction strictly between 0 and 0.6 to .5 and leaves other values as they are. For
     * example, 3.2 gives fraction 0.2, so it becomes 3.5; 3.7 stays 3.7; 4.0 has fraction 0 and
     * stays 4.0.
     */
    private float organizeRate(float rate) {
        return (rate - (int) rate) > 0 && (rate - (int) rate) < 0.6 ? (float) ((int) rate + 0.5)
                : rate;
    }

    private void setUpMap() {
        myLocationStyle = new MyLocationStyle();
        // Starts the camera on a fixed point at zoom 14 until the user or the locate button moves
        // it.
        aMap.moveCamera(CameraUpdateFactory.newLatLngZoom(
                new LatLng(22.3712, 114.0412), 14));
        // The accuracy circle is made invisible, so only the location dot shows.
        myLocationStyle.strokeColor(Color.TRANSPARENT);// 设置圆形的边框颜色
        myLocationStyle.radiusFillColor(Color.TRANSPARENT);// 设置圆形的填充颜色
        myLocationStyle.strokeWidth(1.0f);// 设置圆形的边框粗细
        aMap.setMyLocationStyle(myLocationStyle);
        // Makes this activity the location provider. Enabling the location layer next makes the
        // map call activate(), which starts location updates.
        aMap.setLocationSource(this);
        aMap.getUiSettings().setMyLocationButtonEnabled(false);
        aMap.setMyLocationEnabled(true);// 显示定位层并可触发定位

        aMap.setOnCameraChangeListener(new AMap.OnCameraChangeListener() {
            @Override
            public void onCameraChange(CameraPosition cameraPosition) {

            }

            @Override
            public void onCameraChangeFinish(CameraPosition cameraPosition) {
                carLocationX = String.valueOf(cameraPosition.target.longitude);
                carLocationY = String.valueOf(cameraPosition.target.latitude);
                latLonPoint = new LatLonPoint(cameraPosition.target.latitude,
                        cameraPosition.target.longitude);
                isServiceable(carLocationX, carLocationY);
                getAddress(latLonPoint);
                AnimationUtil.playJumpAnimation(ll_position);
            }
        });

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);
        mapView = (MapView) findViewById(R.id.map);
        mapView.onCreate(savedInstanceState);
        homeActivity = this;
        init();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        orderSuccess(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        mapView.onResume();
        JPushInterface.onResume(this);
        initOrder();
    }

    @Override
    protected void onPause() {
        super.onPause();
        mapView.onPause();
        JPushInterface.onPause(this);
        // Stops location updates while the activity is hidden and clears the map listener.
        deactivate();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        mapView.onSaveInstanceState(outState);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mapView.onDestroy();
    }

    @Override
    public void onLocationChanged(Location location) {

    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {

    }

    @Override
    public void onProviderEnabled(String provider) {

    }

    @Override
    public void onProviderDisabled(String provider) {

    }

    /**
     * Called by the map when the location layer is enabled. It asks for a fix every 60,000 ms or
     * every 15 m moved, from the "lbs" provider. The null check keeps a second activation from
     * registering twice.
     */
    @Override
    public void activate(OnLocationChangedListener listener) {
        mListener = listener;
        if (locationManager == null) {
            locationManager = LocationManagerProxy.getInstance(this);
            locationManager.requestLocationData("lbs",
                    60 * 1000, 15, this);
        }
    }

    @Override
    public void deactivate() {
        // Clears the listener and destroys the manager, then sets the field to null so the next
        // activate() or locate click builds a new one.
        mListener = null;
        if (locationManager != null) {
            locationManager.removeUpdates(this);
            locationManager.destory();
        }
        locationManager = null;
    }

    @Override
    public void onLocationChanged(AMapLocation aLocation) {
        if (mListener != null && aLocation != null) {
            mListener.onLocationChanged(aLocation);// 显示系统小蓝点
            mMapLocation = aLocation;
            isServiceable(aLocation.getLongitude() + "",
                    aLocation.getLatitude() + "");
            isFirstLocation = false;
        }
    }

    /**
     * Asks the server whether service is offered at x (longitude) and y (latitude). When
     * "available" is "true", it shows the wash button and redraws nearby workers as markers. When
     * it is "false", it hides the button and leaves only the location dot. A non-empty "message"
     * replaces the loading overlay with the no-service overlay that shows that text.
     */
    private void isServiceable(final String x, final String y) {
        FinalHttp http = new FinalHttp();
        http.addHeader("x-token", CommonTools.getUserToken(this));
        AjaxParams params = new AjaxParams();
        params.put("locationX", x);
        params.put("locationY", y);

        http.post("https://carwash.example/api/2.0/lbs-service-available",
                params, new AjaxCallBack<String>() {
                    @Override
                    public void onSuccess(String s) {
                        super.onSuccess(s);
                        Log.i("TAG", s + "suc");
                        try {
                            JSONObject jsonObject = new JSONObject(s);
                            if (jsonObject.has("result")) {
                                JSONObject object = jsonObject
                                        .getJSONObject("result");
                                if (object.getString("available").equals("true")) {
                                    iv_ineedwash.setVisibility(View.VISIBLE);
                                    JSONArray jsonArray = object
                                            .getJSONArray("employees");
                                    if (jsonArray != null) {
                                        // clear() removes every marker and overlay, so the stored
                                        // fix is passed back in to draw the location dot again.
                                        aMap.clear();
                                        if (mListener != null
                                                && mMapLocation != null) {
                                            mListener.onLocationChanged(mMapLocation);// 显示系统小蓝点
                                        }
                                        for (int i = 0; i < jsonArray.length(); i++) {
                                            JSONArray array = (JSONArray) jsonArray
                                                    .get(i);
                                            Log.i("TAG", array.toString() + "");
                                            // Each worker entry is an array [longitude, latitude,
                                            // busy]. Index 1 becomes the latitude, for example
                                            // [114.05, 22.37, "false"] gives LatLng(22.37, 114.05)
                                            // with the free icon. A busy value other than "true"
                                            // or "false" leaves the marker's default icon.
                                            LatLng latLng = new LatLng(Float
                                                    .parseFloat(array.get(1)
                                                            .toString()), Float
                                                    .parseFloat(array.get(0)
                                                            .toString()));
                                            Log.i("TAG", latLng.toString() + "");
                                            options = new MarkerOptions();
                                            options.position(latLng);
                                            if ("false".equals(array.get(2)
                                                    .toString())) {
                                                options.icon(BitmapDescriptorFactory
                                                        .fromResource(R.drawable.marker_free));
                                            } else if ("true".equals(array
                                                    .get(2).toString())) {
                                                options.icon(BitmapDescriptorFactory
                                                        .fromResource(R.drawable.marker_busy));
                                            }
                                            aMap.addMarker(options);
                                        }
                                    }
                                } else if (object.getString("available").equals(
                                        "false")) {
                                    iv_ineedwash.setVisibility(View.GONE);
                                    aMap.clear();
                                    if (mListener != null
                                            && mMapLocation != null) {
                                        mListener.onLocationChanged(mMapLocation);// 显示系统小蓝点
                                    }
                                }
                                // This check runs whatever "available" says, so a message can show
                                // alongside an available result.
                                if (!object.getString("message").equals("")) {
                                    fl_loading.setVisibility(View.INVISIBLE);
                                    fl_noservice.setVisibility(View.VISIBLE);
                                    tv_info.setText(object.getString("message")
                                            + "");
                                } else {
                                    fl_noservice.setVisibility(View.INVISIBLE);
                                    fl_loading.setVisibility(View.INVISIBLE);
                                }
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onFailure(Throwable t, int errorNo, String strMsg) {
                        super.onFailure(t, errorNo, strMsg);
                        Log.i("TAG", strMsg + "fail");
                        // A failed request hides the wash button and still keeps its space in the
                        // layout.
                        iv_ineedwash.setVisibility(View.INVISIBLE);
                    }
                });
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_location:
                if (locationManager == null) {
                    locationManager = LocationManagerProxy.getInstance(this);
                }
                // Asks for a new fix with -1 as the interval instead of the 60,000 ms used in
                // activate. It then recentres only if a fix is already known, so the first click
                // can leave the camera where it is.
                locationManager.requestLocationData(
                        "lbs", -1, 15, this);
                if (mMapLocation != null) {
                    LatLng latLng1 = new LatLng(mMapLocation.getLatitude(),
                            mMapLocation.getLongitude());
                    aMap.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng1,
                            14));
                }
                break;
            case R.id.iv_ineedwash:
                // Anyone not logged in goes to the login screen first.
                if (CommonTools.isLogin(HomeActivity.this)) {
                    // All five values must be set. The coordinates come from a finished camera
                    // move and the other three from a reverse geocode, so the button does nothing
                    // useful until both have happened.
                    if (carLocationY != null && carLocationX != null
                            && city != null && district != null
                            && carLocation != null) {

                        orderDataHelper.setLocation(city, district, "",
                                carLocation, carLocationX, carLocationY);
                        orderDataHelper.setGPSLocation(carLocation, carLocationX, carLocationY);

                        // A null carCount, seen when the index call has not returned, does not
                        // equal "0", so the car list opens.
                        if ("0".equals(carCount)) {
                            Intent itAddCarInfoEm = new Intent(HomeActivity.this,
                                    AddCarInfoActivity.class);
                            itAddCarInfoEm.putExtra("hometo", 10);
                            startActivity(itAddCarInfoEm);
                        } else {
                            Intent itCarList = new Intent(HomeActivity.this,
                                    CarListActivity.class);
                            startActivity(itCarList);
                        }
                    } else {
                        ToastUtil.show(HomeActivity.this, "请等待定位~");
                    }
                } else {
                    Intent itLogin = new Intent(HomeActivity.this,
                            LoginActivity.class);
                    startActivity(itLogin);
                }

                break;
            default:
                break;
        }
    }

    @Override
    public void onRegeocodeSearched(RegeocodeResult result, int rCode) {
        if (rCode == 0) {
            if (result != null && result.getRegeocodeAddress() != null
                    && result.getRegeocodeAddress().getFormatAddress() != null) {
                city = result.getRegeocodeAddress().getCity();// 定位的城市
                district = result.getRegeocodeAddress().getDistrict();// 定位的区县
                carLocation = result.getRegeocodeAddress().getFormatAddress();

                // Strips the province+city prefix from the formatted address and adds "附近". For
                // example, province "P", city "C" and address "PCRoad 5" give "Road 5附近". If the
                // address does not start with that prefix exactly, it is shown in full.
                addressName = carLocation.replace(
                        result.getRegeocodeAddress().getProvince()
                                + result.getRegeocodeAddress().getCity(), "");
                addressName += "附近";
                tv_car_address.setText(addressName);
            } else {
                ToastUtil.show(HomeActivity.this, R.string.no_result);
            }
        } else if (rCode == 27) {
            ToastUtil.show(HomeActivity.this, R.string.error_network);
        } else if (rCode == 32) {
            ToastUtil.show(HomeActivity.this, R.string.error_key);
        } else {
            ToastUtil.show(HomeActivity.this, getString(R.string.error_other)
                    + rCode);
        }
    }

    @Override
    public void onGeocodeSearched(GeocodeResult geocodeResult, int i) {
    }

    /**
     * Shows an image cached under the app's external files directory in car_brand_cache, named by
     * the last segment of the URL; for example ".../car/a.png" is stored as a.png. A cached file
     * decodes at 1/4 scale, while a fresh download decodes at 1/8.
     */
    private void showImage(final ImageView imageView, final String url) {
        String [] strUrl = url.split("/");
        final String fileName = strUrl[strUrl.length-1];
        // The tag records which URL this view last asked for, so a late download for an older URL
        // does not overwrite a newer image.
        imageView.setTag(url);

        final File file = new File(getExternalFilesDir(null)
                .getAbsolutePath()
                + "/car_brand_cache");
        // mkdirs creates any missing parent folders. Its result is not checked, so a failed create
        // only shows up later as a failed download.
        if (!file.exists())
            file.mkdirs();

        final File bitmapFile = new File(file.getAbsolutePath() + "/" + fileName);
        if (bitmapFile.exists()) {
            Bitmap bmp = getReduceBitmap(file.getAbsolutePath() + "/" + fileName,4);
            imageView.setImageBitmap(bmp);
        } else {
            http.download(url, file.getAbsolutePath() + "/" + fileName, new AjaxCallBack<File>() {
                @Override
                public void onSuccess(File file) {
                    super.onSuccess(file);
                    Log.i("tag", "download_suc");
                    // only set the image if the view still shows this url
                    if (url.equals(imageView.getTag())) {
                        Bitmap bmp = getReduceBitmap(file.getAbsolutePath() ,8);
                        imageView.setImageBitmap(bmp);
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
     * Reads the whole file through a 1,000-byte buffer and returns its contents. On an IOException
     * it prints the error and returns null. The stream is not closed when reading fails.
     */
    public static byte[] getBytes(File file) {
        byte[] buffer = null;
        try {
            FileInputStream fis = new FileInputStream(file);
            ByteArrayOutputStream bos = new ByteArrayOutputStream(1000);
            byte[] b = new byte[1000];
            int n;
            while ((n = fis.read(b)) != -1) {
                bos.write(b, 0, n);
            }
            fis.close();
            bos.close();
            buffer = bos.toByteArray();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return buffer;
    }

    /**
     * inSampleSize scales each dimension down by ratio, so 4 keeps about 1/16 of the pixels and 8
     * about 1/64. Decoding returns null if the file cannot be read as an image.
     */
    private Bitmap getReduceBitmap(String filePath, int ratio) {

        BitmapFactory.Options opts = new BitmapFactory.Options();

        opts.inSampleSize = ratio;

        // With bounds-only decoding off, the bitmap is really decoded and not just measured.
        opts.inJustDecodeBounds = false;

        return BitmapFactory.decodeFile(filePath, opts);
    }
}
