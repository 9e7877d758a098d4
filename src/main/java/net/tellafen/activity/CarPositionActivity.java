/*
 * Lets the user set where the car is parked, either by keeping the GPS address held by
 * OrderDataHelper or by typing one with live AMap input tips, and then opens ServicesActivity with
 * that location. Each edit to the field sends an Inputtips request and rebuilds the suggestion
 * list, and tapping a suggestion fills the field. On confirm, a typed address is geocoded
 * asynchronously, and onGeocodeSearched posts the first match's longitude and latitude to a
 * service-availability endpoint before moving on. An empty field skips both steps and reuses the
 * GPS coordinates. The last confirmed address is cached under "usualpoi" and shown as the only
 * list entry on the next visit.
 */
package net.tellafen.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.amap.api.services.core.AMapException;
import com.amap.api.services.geocoder.GeocodeAddress;
import com.amap.api.services.geocoder.GeocodeQuery;
import com.amap.api.services.geocoder.GeocodeResult;
import com.amap.api.services.geocoder.GeocodeSearch;
import com.amap.api.services.geocoder.RegeocodeResult;
import com.amap.api.services.help.Inputtips;
import com.amap.api.services.help.Tip;
import com.amap.api.services.poisearch.PoiItemDetail;
import com.amap.api.services.poisearch.PoiResult;
import com.amap.api.services.poisearch.PoiSearch;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.tsz.afinal.FinalActivity;
import net.tsz.afinal.FinalHttp;
import net.tsz.afinal.annotation.view.ViewInject;
import net.tsz.afinal.http.AjaxCallBack;
import net.tsz.afinal.http.AjaxParams;
import net.tellafen.R;
import net.tellafen.customview.CustomTitleView;
import net.tellafen.helper.CommonTools;
import net.tellafen.helper.OrderDataHelper;
import net.tellafen.utils.ACache;
import net.tellafen.utils.ToastUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class CarPositionActivity extends FinalActivity implements PoiSearch.OnPoiSearchListener, GeocodeSearch.OnGeocodeSearchListener {

    @ViewInject(id = R.id.et_position)
    EditText et_position;

    @ViewInject(id = R.id.btn_confirm)
    Button btn_confirm;

    @ViewInject(id = R.id.lv_location)
    ListView mPoiSearchList;
    // 地理编码搜索
    private GeocodeSearch geocoderSearch;
    /**
     * Rows for the suggestion adapter, replaced with a new list on every successful input-tips
     * reply, each row keyed by "poiName" and "poiDistrict".
     */
    private List<HashMap<String, String>> listPoi;
    private HashMap<String, String> mapPoi;
    private OrderDataHelper orderDataHelper;
    private ProgressDialog progDialog;

    /**
     * GPS-derived address read from OrderDataHelper in initView; it is passed to setLocationXY
     * when the user confirms with an empty field.
     */
    private String addressName;
    @ViewInject(id = R.id.tv_carlocation)
    TextView tv_carlocation;
    /**
     * Typed address captured on confirm and read later by the asynchronous geocode and HTTP
     * callbacks, so it must be set before getLatlon runs.
     */
    private String location;
    private ACache mCache;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_carposition);
        // initView must run before the two setup calls because it assigns mCache and the list's
        // click listener, and setUsualPoi reads mCache.
        initView();

        setUsualPoi();
        setmPoiSearchText();
    }

    @Override
    protected void onResume() {
        // The title's right button sets isCancel on the shared helper, so a screen returning to
        // the foreground after a cancel closes itself instead of showing again.
        if (OrderDataHelper.getInstance(this).isCancel) finish();
        super.onResume();
    }

    private void setUsualPoi() {
        // The value is written by the confirm handler: it is the typed text, or the GPS label when
        // the field was empty.
        String usualPoi = mCache.getAsString("usualpoi");
        if (usualPoi!=null){
            // 生成适配器的Item和动态数组对应的元素
            List<Map<String, String>> listems = new ArrayList<Map<String, String>>();
            // A HashMap is used deliberately, because the item-click handler casts each row to
            // HashMap. The empty district means a tap fills the field with just the cached name.
            Map<String, String> uslPoiMap = new HashMap<>();
            uslPoiMap.put("poiName", usualPoi);
            uslPoiMap.put("poiDistrict","");
            listems.add(uslPoiMap);

            // 支持在每行中显示自定义布局
            SimpleAdapter simpleAdapter = new SimpleAdapter(this, listems, R.layout.listview_item_recommend,
                    new String[]{"poiName"}, new int[]{R.id.tv_location});
            // 适配器在显示数据之前，把数据交给适配器的数据视图
            mPoiSearchList.setAdapter(simpleAdapter);
        }
    }

    private void initView() {
        // 监听地理编码搜索
        geocoderSearch = new GeocodeSearch(this);
        geocoderSearch.setOnGeocodeSearchListener(this);
        orderDataHelper = OrderDataHelper.getInstance(getApplicationContext());
        CustomTitleView customTitle = (CustomTitleView) findViewById(R.id.customTitleView);
        customTitle.setIv_title_title("车辆停放地址");
        customTitle.getIv_left_button().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {onBackPressed();
            }
        });
        customTitle.getIv_right_button().setBackgroundResource(R.drawable.common_selector);
        customTitle.getIv_right_button().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                orderDataHelper.isCancel = true;
                finish(); //关闭此页面
            }
        });
        progDialog = new ProgressDialog(this);
        mCache = ACache.get(this);
        mPoiSearchList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Both the cached row and the tip rows are HashMaps, so this cast holds for either
                // adapter.
                HashMap<String, String> map = (HashMap<String, String>) mPoiSearchList.getItemAtPosition(position);
                String poiName = map.get("poiName");
                String poiDistrict = map.get("poiDistrict");
                if (poiName != null) {
                    CommonTools.hideKeyBoard(CarPositionActivity.this);
                    // District is prefixed to the name, so a tip named "Park" in district "Futian"
                    // fills "FutianPark". Setting the text also fires onTextChanged, which sends a
                    // fresh tips request for the filled value.
                    et_position.setText(poiDistrict + poiName);
                }
            }
        });

        addressName = orderDataHelper.getGPSLocation();
        if (addressName != null) {
            tv_carlocation.setText("" + addressName);
        }
        // The confirm button is enabled here unless the label shows the location-failure prompt,
        // which lets the user confirm without typing anything.
        if (!tv_carlocation.getText().equals("定位失败,请手动填写地址")) {
            btn_confirm.setEnabled(true);
        }

    }

    public void showDialog() {
        progDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progDialog.setIndeterminate(false);
        progDialog.setCancelable(true);
        progDialog.setMessage("正在获取地址");
        progDialog.show();
    }

    public void dismissDialog() {
        if (progDialog != null) {
            progDialog.dismiss();
        }
    }

    /**
     * 监听文本框输入事件
     */

    private void setmPoiSearchText() {
        // Only onTextChanged does work. Every change with non-empty text sends its own request.
        // Clearing the field sends nothing, so the list keeps its last rows.
        et_position.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (s.length() > 0) {
                    String newText = s.toString();
                    // 根据输入内容获取提示
                    Inputtips inputTips = new Inputtips(CarPositionActivity.this,
                            new Inputtips.InputtipsListener() {
                                @Override
                                public void onGetInputtips(List<Tip> list, int rCode) {
                                    // Only result code 0 rebuilds the list. Other codes, or a null
                                    // tip list, leave the previous adapter in place.
                                    if (rCode == 0) {
                                        listPoi = new ArrayList<HashMap<String, String>>();
                                        if (list != null) {
                                            for (Tip tip : list) {
                                                mapPoi = new HashMap<>();
                                                mapPoi.put("poiName", tip.getName());
                                                mapPoi.put("poiDistrict", tip.getDistrict());
                                                listPoi.add(mapPoi);
                                            }
                                            SimpleAdapter adapter = new SimpleAdapter(
                                                    CarPositionActivity.this, listPoi, R.layout.listview_item_recommend,
                                                    new String[]{"poiName", "poiDistrict"}, new int[]{
                                                    R.id.tv_location, R.id.tv_district});

                                            mPoiSearchList.setAdapter(adapter); // 设置适配器
                                            adapter.notifyDataSetChanged();
                                        }
                                    }
                                }
                            });
                    try {
                        // 参数一：输入的关键字
                        // 参数二：所在城市
                        inputTips.requestInputtips(newText, "0755");
                    } catch (AMapException e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
    }

    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_confirm:
                showDialog();
                // A non-empty field takes the geocode path, and the dialog shown above stays up
                // until a geocode or HTTP callback dismisses it. An empty field dismisses it
                // immediately and proceeds with the GPS location.
                if (!TextUtils.isEmpty(et_position.getText())) {
                    location = et_position.getText().toString();
                    // 获取经纬度

                    mCache.put("usualpoi", et_position.getText().toString());
                    getLatlon(location);
                } else {
                    dismissDialog();
                    mCache.put("usualpoi", tv_carlocation.getText().toString());
                    // The GPS coordinates and address are stored without an availability check,
                    // unlike the typed-address path.
                    orderDataHelper.setLocationXY(orderDataHelper.getGPSX(), orderDataHelper.getGPSY(), addressName);
                    Intent itService = new Intent(this, ServicesActivity.class);
                    startActivity(itService);
                }
                break;
        }
    }

    @Override
    public void onPoiSearched(PoiResult poiResult, int i) {

    }


    /**
     * POI详情查询回调方法
     */
    @Override
    public void onPoiItemDetailSearched(PoiItemDetail poiItemDetail, int i) {

    }

    /**
     * 地址查询
     */
    public void getLatlon(String name) {
        // name表示地址，第二个参数表示查询城市
        GeocodeQuery query = new GeocodeQuery(name, "深圳市");
        // The result arrives later in onGeocodeSearched through the listener registered in
        // initView.
        geocoderSearch.getFromLocationNameAsyn(query); // 异步地理编码请求

    }

    @Override
    public void onRegeocodeSearched(RegeocodeResult regeocodeResult, int i) {

    }

    /**
     * 地址查询回调，获取到经纬度后判断是否在服务区
     */
    @Override
    public void onGeocodeSearched(GeocodeResult geocodeResult, int rCode) {
        if (rCode == 0) {//搜索成功
            // A successful search with no matches falls to the else branch, which still proceeds
            // without coordinates.
            if (geocodeResult != null && geocodeResult.getGeocodeAddressList() != null
                    && geocodeResult.getGeocodeAddressList().size() > 0) {//获取到了经纬度,则判断是否在服务区

                // Only the first match is used. X is the longitude and Y the latitude, both sent
                // as strings.
                GeocodeAddress address = geocodeResult.getGeocodeAddressList().get(0);
                final String X = address.getLatLonPoint().getLongitude() + "";
                final String Y = address.getLatLonPoint().getLatitude() + "";
                FinalHttp finalHttp = new FinalHttp();
                // The user token goes in the x-token header for the availability request.
                finalHttp.addHeader("x-token", CommonTools.getUserToken(CarPositionActivity.this));
                AjaxParams ajaxParams = new AjaxParams();
                ajaxParams.put("locationX", X);
                ajaxParams.put("locationY", Y);
                finalHttp.post("https://carservice.example/api/2.0/lbs-service-available", ajaxParams, new AjaxCallBack<String>() {
                    @Override
                    public void onSuccess(String s) {
                        super.onSuccess(s);
                        Log.i("TAG", s + "suc");
                        dismissDialog();
                        JSONObject jsonObject = null;
                        try {
                            jsonObject = new JSONObject(s);
                            // A reply without "result" only dismisses the dialog and leaves the
                            // user on this screen.
                            if (jsonObject.has("result")) {
                                JSONObject res = jsonObject.getJSONObject("result");
                                // Only the exact strings "true" and "false" are handled. Any other
                                // value neither proceeds nor shows a message.
                                if (res.getString("available").equals("true")) {
                                    // The geocoded coordinates are saved together with the typed
                                    // address before ServicesActivity opens.
                                    orderDataHelper.setLocationXY(X, Y, location);
                                    Intent itService = new Intent(CarPositionActivity.this, ServicesActivity.class);
                                    startActivity(itService);
                                } else if (res.getString("available").equals("false")) {
                                    ToastUtil.show(CarPositionActivity.this, "抱歉,您填写的区域不在服务区");
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            // Unparseable JSON, or a missing "available" key, both land here and
                            // show a retry message.
                            ToastUtil.show(CarPositionActivity.this, "可能是网络开小差了,请重试~");
                        }
                    }

                    @Override
                    public void onFailure(Throwable t, int errorNo, String strMsg) {
                        super.onFailure(t, errorNo, strMsg);
                        Log.i("TAG", strMsg + "fail");
                        // On HTTP failure the dialog is dismissed but nothing is shown to the user
                        // and nothing is stored.
                        dismissDialog();
                    }
                });
            } else {
                dismissDialog();
                // Only the address text is stored here, because no coordinates were found. The
                // user is still sent on to ServicesActivity after the no-result toast.
                orderDataHelper.setLocation(location);
                ToastUtil.show(CarPositionActivity.this, R.string.no_result);
                Intent itService = new Intent(CarPositionActivity.this, ServicesActivity.class);
                startActivity(itService);
            }
        } else if (rCode == 27) {
            dismissDialog();
            ToastUtil.show(CarPositionActivity.this, R.string.error_network);
        } else if (rCode == 32) {
            dismissDialog();
            ToastUtil.show(CarPositionActivity.this, R.string.error_key);
        } else {
            dismissDialog();
            ToastUtil.show(CarPositionActivity.this, getString(R.string.error_other) + rCode);
        }


    }
}
