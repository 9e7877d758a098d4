/*
 * Shows a driving route from the device's current position to a destination passed in the
 * launching intent, then hands off to a navigation screen. Creation reads the destination,
 * registers this activity with the shared AMapNavi instance and turns on the map's location layer,
 * which makes the map activate its location source and request a fix. Each fix replaces the start
 * point, recenters the map and asks the navigator to plan a route; the success callback draws the
 * route and unlocks the navigation button. Map loading and route success can arrive in either
 * order, so both paths zoom to the route.
 */
package net.tellafen.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.location.LocationManagerProxy;
import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.LocationSource;
import com.amap.api.maps.MapView;
import com.amap.api.maps.model.LatLng;
import com.amap.api.navi.AMapNavi;
import com.amap.api.navi.AMapNaviListener;
import com.amap.api.navi.model.AMapNaviInfo;
import com.amap.api.navi.model.AMapNaviLocation;
import com.amap.api.navi.model.AMapNaviPath;
import com.amap.api.navi.model.NaviInfo;
import com.amap.api.navi.model.NaviLatLng;
import com.amap.api.navi.view.RouteOverLay;

import java.util.ArrayList;
import java.util.List;

import net.tsz.afinal.FinalActivity;
import net.tsz.afinal.annotation.view.ViewInject;
import net.tellafen.R;
import net.tellafen.customview.CustomTitleView;
import net.tellafen.utils.ToastUtil;

public class RouteActivity extends FinalActivity implements
		AMapNaviListener, AMapLocationListener, AMap.OnMapLoadedListener {

	@ViewInject(id = R.id.btn_gonavigation, click = "onClick")
	Button btn_gonavigation;

	private MapView mMapView;
	private AMap mAMap;
	private AMapNavi mAMapNavi;
	private RouteOverLay mRouteOverLay;
	private ProgressDialog mProgressDialog;
	private ProgressDialog mGPSProgressDialog;
	private LocationManagerProxy mLocationManger;

	private boolean mIsGetGPS = false;
	/**
	 * Holds at most one start point, the latest fix, because each location update clears the list
	 * before adding.
	 */
	private List<NaviLatLng> mStartPoints = new ArrayList<NaviLatLng>();
	private NaviLatLng mStartPoint = new NaviLatLng();
	/**
	 * Holds the destination, or stays empty when the intent lacks either coordinate extra.
	 */
	private ArrayList<NaviLatLng> mEndPoints = new ArrayList<NaviLatLng>();
	/**
	 * Set by the route callbacks; startGPSNavi refuses to open navigation until it is true.
	 */
	private boolean mIsCalculateRouteSuccess = false;
	private boolean mIsMapLoaded = false;
	/**
	 * Set just before finishing into the navigation screen, so onDestroy leaves the shared
	 * navigator alive for that screen.
	 */
	private boolean mIsNaviStarted = false;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_simple_route);
		initView(savedInstanceState);
		MainApplication.getInstance().addActivity(this);
	}

	private void initView(Bundle savedInstanceState) {
		CustomTitleView customTitleView = (CustomTitleView) findViewById(R.id.customTitle);
		customTitleView.setIv_title_title("为您规划路线");
		customTitleView.getIv_left_button().setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						onBackPressed();
					}
				});

		NaviLatLng naviEnd = null;
		// Both extras must be present; the y value becomes the first constructor argument and x
		// the second. A value that is not a number makes parseDouble throw NumberFormatException
		// out of onCreate.
		if(getIntent().getStringExtra("y")!=null && getIntent().getStringExtra("x")!=null ){
			naviEnd = new NaviLatLng(Double.parseDouble(getIntent().getStringExtra("y")), Double.parseDouble(getIntent().getStringExtra("x")));
		}
		
		// The speech controller is initialised and attached to the shared navigator before this
		// activity registers itself as a listener.
		TTSController ttsManager = TTSController.getInstance(this);
		ttsManager.init();
		AMapNavi.getInstance(this).setAMapNaviListener(ttsManager);
		mAMapNavi = AMapNavi.getInstance(this);
		mAMapNavi.setAMapNaviListener(this);

		if (naviEnd != null) {
			mEndPoints.add(naviEnd);
		}

		mMapView = (MapView) findViewById(R.id.simple_route_map);
		mMapView.onCreate(savedInstanceState);
		// Wires map-loaded events and a location source whose activation starts the location
		// request; enabling the location layer below is what makes the map call activate.
		if (mAMap == null) {
			mAMap = mMapView.getMap();
			mAMap.setOnMapLoadedListener(this);
			mAMap.setLocationSource(new LocationSource() {
				@Override
				public void activate(OnLocationChangedListener listener) {
					locationChange();
				}

				@Override
				public void deactivate() {
				}
			});
			mAMap.setMyLocationEnabled(true);// 开启定位图层
		}
		// The overlay starts with no path; onCalculateRouteSuccess supplies one.
		mRouteOverLay = new RouteOverLay(mAMap, null);
	}

	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.btn_gonavigation:
			startGPSNavi();
			break;
		default:
			break;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back finishes the activity and removes it from the application's activity list before
		// the default key handling runs.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
			MainApplication.getInstance().deleteActivity(this);
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Shows the spinner on every activation but creates and starts a location request only when no
	 * proxy exists; onPause destroys and nulls the proxy, so the next activation requests again.
	 */
	private void locationChange() {
		showGPSProgressDialog();
		if (mLocationManger == null) {
			mLocationManger = LocationManagerProxy.getInstance(this);
			mLocationManger.requestLocationData("lbs", -1, 15, this);
		}
	}

	/**
	 * 计算路线
	 */
	private void calculateDriveRoute() {
		// Uses the single latest start point and the destination list with the default driving
		// strategy. A false return means the request was not accepted; otherwise the result
		// arrives later through onCalculateRouteSuccess or onCalculateRouteFailure.
		boolean isSuccess = mAMapNavi.calculateDriveRoute(mStartPoints,
				mEndPoints, null, AMapNavi.DrivingDefault);
		if (!isSuccess) {
			ToastUtil.show(this, "路线计算失败,检查参数情况");
		}
	}

	/**
	 * 开始GPS导航
	 */
	private void startGPSNavi() {
		// The navigation screen gets non-emulated mode and activity index 3, is brought forward if
		// already in the task, and inherits the fromshop flag. This screen then finishes with
		// mIsNaviStarted set, so onDestroy keeps the navigator running.
		if (mIsCalculateRouteSuccess) {
			Intent gpsintent = new Intent(RouteActivity.this,
					SimplenaviActivity.class);
			Bundle bundle = new Bundle();
			bundle.putBoolean("isemulator", false);
			bundle.putInt("activityindex", 3);
			gpsintent.putExtras(bundle);
			gpsintent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			if (getIntent().getBooleanExtra("fromshop", false)) {//如果从商家跳转而来，则把此参数传给导航页面
				gpsintent.putExtra("fromshop", true);
			}
			startActivity(gpsintent);
			mIsNaviStarted = true;
			finish();
		} else {
			ToastUtil.show(RouteActivity.this, "请先进行相对应的路径规划，再进行导航");
		}
	}

	/**
	 * 显示进度框
	 */
	private void showGPSProgressDialog() {
		// The dialog is reused across activations and reconfigured each time; because it is
		// cancelable, the user can close it before a fix arrives.
		if (mGPSProgressDialog == null) {
			mGPSProgressDialog = new ProgressDialog(this);
		}
		mGPSProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		mGPSProgressDialog.setIndeterminate(false);
		mGPSProgressDialog.setCancelable(true);
		mGPSProgressDialog.setMessage("定位中...");
		mGPSProgressDialog.show();
	}

	/**
	 * 隐藏进度框
	 */
	private void dissmissGPSProgressDialog() {
		if (mGPSProgressDialog != null) {
			mGPSProgressDialog.dismiss();
		}
	}

	/**
	 * 隐藏进度框
	 */
	private void dissmissProgressDialog() {
		if (mProgressDialog != null) {
			mProgressDialog.dismiss();
		}
	}

	@Override
	public void onInitNaviFailure() {

	}

	@Override
	public void onInitNaviSuccess() {
	}

	@Override
	public void onStartNavi(int type) {

	}

	@Override
	public void onTrafficStatusUpdate() {

	}

	@Override
	public void onLocationChange(AMapNaviLocation location) {

	}

	@Override
	public void onGetNavigationText(int type, String text) {

	}

	@Override
	public void onEndEmulatorNavi() {

	}

	@Override
	public void onArriveDestination() {

	}

	@Override
	public void onCalculateRouteSuccess() {
		AMapNaviPath naviPath = mAMapNavi.getNaviPath();
		// A null path leaves the flag unchanged, so navigation stays blocked.
		if (naviPath == null) {
			return;
		}
		mRouteOverLay.setRouteInfo(naviPath);
		mRouteOverLay.addToMap();
		mIsCalculateRouteSuccess = true;
		// If the map has not loaded yet, onMapLoaded does the zoom instead.
		if (mIsMapLoaded) {//缩放地图
			mRouteOverLay.zoomToSpan();
		}
	}

	@Override
	public void onCalculateRouteFailure(int errorInfo) {
		ToastUtil.show(this, "路径规划出错" + errorInfo);
		// A failure after an earlier success, for example on a later location fix, blocks
		// navigation again.
		mIsCalculateRouteSuccess = false;
	}

	@Override
	public void onReCalculateRouteForYaw() {

	}

	@Override
	public void onReCalculateRouteForTrafficJam() {

	}

	@Override
	public void onArrivedWayPoint(int wayID) {

	}

	@Override
	public void onGpsOpenStatus(boolean enabled) {

	}

	@Override
	public void onNaviInfoUpdated(AMapNaviInfo naviInfo) {

	}

	@Override
	public void onNaviInfoUpdate(NaviInfo naviinfo) {

	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// MapView must receive these lifecycle calls to save, resume, pause and destroy its own
		// state.
		mMapView.onSaveInstanceState(outState);
	}

	@Override
	public void onResume() {
		super.onResume();
		mMapView.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
		mMapView.onPause();
		// Location updates stop whenever the screen pauses; nulling the proxy lets locationChange
		// start a fresh request on the next activation.
		if (mLocationManger != null) {
			mLocationManger.removeUpdates(this);
			mLocationManger.destory();
		}
		mLocationManger = null;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// This listener is removed; the shared navigator is destroyed unless the navigation screen
		// launched from here still guides along its route.
		AMapNavi.getInstance(this).removeAMapNaviListener(this);
		if (mLocationManger != null) {
			mLocationManger.removeUpdates(this);
			mLocationManger.destory();
		}
		mLocationManger = null;
		mMapView.onDestroy();
		if (!mIsNaviStarted) {
			AMapNavi.getInstance(this).destroy();
		}
	}

	@Override
	public void onLocationChanged(AMapLocation amapLocation) {
		// Each non-null fix, for example latitude 31.2 and longitude 121.5, becomes the only start
		// point, centres the map there at zoom 14 and starts a new route calculation, so repeated
		// fixes replan from the newest position.
		if (amapLocation != null) {
			mStartPoint = new NaviLatLng(amapLocation.getLatitude(),
					amapLocation.getLongitude());
			mStartPoints.clear();
			mStartPoints.add(mStartPoint);
			mAMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(
					amapLocation.getLatitude(), amapLocation.getLongitude()),
					14));

			dissmissGPSProgressDialog();
			calculateDriveRoute();
		}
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

	@Override
	public void onMapLoaded() {
		// Handles the case where the route was drawn before the map finished loading; the overlay
		// is created in initView, so the null check only guards early calls.
		mIsMapLoaded = true;
		if (mRouteOverLay != null) {//缩放地图
			mRouteOverLay.zoomToSpan();
		}
	}

}
