/*
 * Shows a paged list of mechanics for a district of one fixed city, loaded from a remote
 * mechanic-list service, and lets the user change the district and the sort order. initView starts
 * the location requests, sets up the HTTP client with the user token, and loads the district
 * names. The first location fix writes its district into tv_location and loads page 1 sorted by
 * "100". Picking a district or a sort item reloads page 1, and pulling up at the end of the list
 * appends the next page until pagecount is reached. The text of tv_location and tv_washcar serves
 * as the current district and sort, and list, currentPage and pagecount are shared by the loading
 * methods and the adapter.
 */
package net.tellafen.activity;

import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.location.LocationManagerProxy;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.ArrayList;
import java.util.List;

import net.tsz.afinal.FinalActivity;
import net.tsz.afinal.FinalBitmap;
import net.tsz.afinal.FinalHttp;
import net.tsz.afinal.annotation.view.ViewInject;
import net.tsz.afinal.http.AjaxCallBack;
import net.tsz.afinal.http.AjaxParams;
import net.tellafen.R;
import net.tellafen.classbean.DakaListBean;
import net.tellafen.customview.CustomTitleView;
import net.tellafen.helper.CommonTools;
import net.tellafen.helper.JsonParser;
import net.tellafen.utils.ToastUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the location listener so that fixes from the proxy arrive in
 * onLocationChanged(AMapLocation), which starts the first list load.
 */
public class DakaListActivity extends FinalActivity implements AMapLocationListener {
    /**
     * Requested in initView and again in onResume, then released and set to null in onPause and
     * onDestroy, so null means no updates are pending.
     */
    private LocationManagerProxy locationManager;
    @ViewInject(id = R.id.lv_daka)
    PullToRefreshListView lv_daka;
    @ViewInject(id = R.id.tv_location)
    TextView tv_location;
    @ViewInject(id = R.id.tv_distance)
    TextView tv_distance;
    @ViewInject(id = R.id.ll_location, click = "onClick")
    LinearLayout ll_location;
    @ViewInject(id = R.id.ll_distance, click = "onClick")
    LinearLayout ll_distance;
    @ViewInject(id = R.id.rl_positionlist, click = "onClick")
    RelativeLayout rl_positionlist;
    @ViewInject(id = R.id.rl_distancelist, click = "onClick")
    RelativeLayout rl_distancelist;
    @ViewInject(id = R.id.rl_distanceitem, click = "onClick")
    RelativeLayout rl_distanceitem;
    @ViewInject(id = R.id.rl_distanceitem2, click = "onClick")
    RelativeLayout rl_distanceitem2;

    @ViewInject(id = R.id.rl_orderitem, click = "onClick")
    RelativeLayout rl_orderitem;
    @ViewInject(id = R.id.lv_district)
    ListView lv_district;
    @ViewInject(id = R.id.tv_washcar)
    TextView tv_washcar;
    @ViewInject(id = R.id.progressbar)
    ProgressBar progressbar;

    /**
     * Each flag mirrors whether its overlay panel is visible. onClick clears one flag whenever it
     * sets the other, so at most one panel is open.
     */
    private boolean flagPosition = false;
    private boolean flagDistance = false;

    /**
     * Filled once by getDistrict and also backs the district adapter, so a row position in
     * lv_district indexes straight into this list.
     */
    private List<String> district;
    /**
     * Kept as a field because setListViewHeightBasedOnChildren measures rows through it rather
     * than through the list view's own adapter.
     */
    private ArrayAdapter adapter;
    private mDakaListAdapter mDakaListAdapter;
    /**
     * Rows shown by mDakaListAdapter. getDakaList replaces it and loadMore appends to it through
     * addItem. It stays null until the first successful reply.
     */
    private List<DakaListBean> list;
    private FinalHttp http;
    private FinalBitmap bitmap;
    /**
     * Last fix from the location proxy. While it is null, requests are sent without locationX and
     * locationY.
     */
    private AMapLocation mAmapLocation;
    /**
     * Reset to 1 for each new query and raised by loadMore. pagecount comes from the pageCount of
     * the page-1 reply and is 0 before that, so loadMore requests nothing until then.
     */
    int currentPage = 1;
    int pagecount;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dakalist);
        initView();
    }

    /**
     * Bound through the click attribute of the injected views. The two header rows toggle their
     * panels, a tap on an open panel's backdrop closes it, and the two sort rows pick a sort and
     * reload.
     */
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ll_location:
                if (flagPosition == false) {
                    flagPosition = true;
                    if (flagDistance == true) {
                        flagDistance = false;
                        rl_distancelist.setVisibility(View.INVISIBLE);
                    }
                    rl_positionlist.setVisibility(View.VISIBLE);
                } else {
                    flagPosition = false;
                    rl_positionlist.setVisibility(View.INVISIBLE);
                }
                break;
            case R.id.ll_distance:
                if (flagDistance == false) {
                    flagDistance = true;
                    if (flagPosition == true) {
                        flagPosition = false;
                        rl_positionlist.setVisibility(View.INVISIBLE);
                    }
                    rl_distancelist.setVisibility(View.VISIBLE);
                } else {
                    flagDistance = false;
                    rl_distancelist.setVisibility(View.INVISIBLE);
                }
                break;

            case R.id.rl_positionlist:
                flagPosition = false;
                rl_positionlist.setVisibility(View.INVISIBLE);
                break;
            case R.id.rl_distancelist:
                flagDistance = false;
                rl_distancelist.setVisibility(View.INVISIBLE);
                break;
            // The chosen label is written to tv_washcar, where loadMore and the district picker
            // read it back to choose "100" or "200". The request is skipped while tv_location is
            // empty or still reads "定位中..".
            case R.id.rl_distanceitem:
                flagDistance = false;
                rl_distancelist.setVisibility(View.INVISIBLE);
                tv_washcar.setText("距离从近到远");
                if (TextUtils.isEmpty(tv_location.getText()) || "定位中..".equals(tv_location.getText().toString())) {
                    ToastUtil.show(DakaListActivity.this, "请先选择区域~");
                } else {
                    getDakaList("100", tv_location.getText().toString());
                    progressbar.setVisibility(View.VISIBLE);
                }

                break;
            // Same steps as the first sort row, but it writes the other label and sends sort
            // "200".
            case R.id.rl_distanceitem2:
                flagDistance = false;
                rl_distancelist.setVisibility(View.INVISIBLE);
                tv_washcar.setText("评分从高到低");
                if (TextUtils.isEmpty(tv_location.getText()) || "定位中..".equals(tv_location.getText().toString())) {
                    ToastUtil.show(DakaListActivity.this, "请先选择区域~");
                } else {
                    getDakaList("200", tv_location.getText().toString());
                    progressbar.setVisibility(View.VISIBLE);
                }

                break;
        }
    }

    /**
     * The title, location requests, shared HTTP client and list listeners are set up before
     * getDistrict runs, because its callback fills the district list view.
     */
    private void initView() {
        CustomTitleView customTitle = (CustomTitleView) findViewById(R.id.customTitle);
        customTitle.setIv_title_title("技师列表");
        customTitle.getIv_left_button().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        // Location updates are delivered to this activity through the listener methods below.
        locationManager = LocationManagerProxy.getInstance(this);
        locationManager.requestLocationData("lbs", -1L, 15.0F, this);
        http = new FinalHttp();
        // The token header is added once to the shared client used by getDistrict and getDakaList.
        // loadMore builds its own client and adds the same header.
        http.addHeader("x-token", CommonTools.getUserToken(this));
        mDakaListAdapter = new mDakaListAdapter();
        bitmap = FinalBitmap.create(this);
        // Only a pull at the end of the list fires onRefresh, so this gesture always means loading
        // the next page.
        lv_daka.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
        lv_daka.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                loadMore();
            }
        });
        lv_district.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Closes the panel, shows the spinner and stores the picked name as the current
                // district, then reloads page 1 with whichever sort tv_washcar currently shows.
                if (district != null){
                    flagPosition = false;
                    rl_positionlist.setVisibility(View.INVISIBLE);
                    progressbar.setVisibility(View.VISIBLE);
                    tv_location.setText(district.get(position));
                    if(tv_washcar.getText().toString().equals("距离从近到远")){
                        getDakaList("100", district.get(position));
                    }else {
                        getDakaList("200", district.get(position));
                    }

                }
            }
        });

        lv_daka.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Positions from this list view run one ahead of the indices in list, so position
                // 1 opens list.get(0), and position 0 or a null list shows a toast instead.
                if (list!= null && position-1>=0){
                    Intent intent = new Intent(DakaListActivity.this,DakaDetailActivity.class);
                    Log.i("TAG",list.get(position - 1).getMechanicId()+"*******dakaId");
                    intent.putExtra("id", list.get(position-1).getMechanicId());
                    // The detail screen receives the mechanic id plus a text made of area and
                    // distance joined by a space.
                    intent.putExtra("dakacontent", list.get(position-1).getArea()+" "+list.get(position-1).getDistance());
                    startActivity(intent);
                }else {
                    ToastUtil.show(DakaListActivity.this,"网络开小差了,请重新获取列表~");
                }
            }
        });
        district = new ArrayList<String>();
        getDistrict();
    }
    /**
     * Gives the list view a fixed height equal to all its rows, so every district is shown without
     * scrolling inside it. Each row is measured with unconstrained specs, and dividers are added
     * between rows. For example, 3 rows of 40 px with a 1 px divider give 120 + 2 = 122 px. It
     * does nothing while adapter is null.
     */
    public void setListViewHeightBasedOnChildren(ListView listView) {
        if(adapter == null) {
            return;
        }

        int totalHeight = 0;
        for (int i = 0; i < adapter.getCount(); i++) {
            View listItem = adapter.getView(i, null, listView);
            listItem.measure(0, 0);
            totalHeight += listItem.getMeasuredHeight();
        }

        ViewGroup.LayoutParams params = listView.getLayoutParams();
        params.height = totalHeight + (listView.getDividerHeight() * (adapter.getCount() - 1));
        listView.setLayoutParams(params);
    }

    /**
     * Posts the city name. On a result reply the names are added, the adapter is created and the
     * height is fixed. An error reply shows its message, and a reply that does not parse is only
     * logged.
     */
    private void getDistrict() {
        AjaxParams params = new AjaxParams();
        params.put("city", "深圳市");
        http.post("https://api.carservice.example/api/3.0/dictionary-districts", params, new AjaxCallBack<String>() {

            @Override
            public void onSuccess(String t) {
                super.onSuccess(t);
                Log.i("TAG", t + "*****district*****succeed");
                try {
                    JSONObject jsonObject = new JSONObject(t);
                    if (jsonObject.has("result")) {
                        JSONObject result = jsonObject.getJSONObject("result");
                        JSONArray districts = result.getJSONArray("districts");
                        if (districts != null) {
                            for (int i = 0; i < districts.length(); i++) {
                                // Names are appended to the existing list, not replacing it, so
                                // this is only run once, from initView.
                                district.add(districts.getString(i));
                            }
                            adapter = new ArrayAdapter(DakaListActivity.this, R.layout.listview_item_district, R.id.text, district);
                            lv_district.setAdapter(adapter);
                            setListViewHeightBasedOnChildren(lv_district);
                        }
                    }else if (jsonObject.has("error")) {
                        String str = new JSONObject(t).getJSONObject("error").getString("message");
                        ToastUtil.show(DakaListActivity.this, "" + str);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }

            @Override
            public void onFailure(Throwable t, int errorNo, String strMsg) {
                super.onFailure(t, errorNo, strMsg);
                Log.i("TAG", strMsg + "*****district*****failed");            }
        });
    }

    /**
     * Loads page 1 for a district and sort, adding coordinates when a fix is known. A result reply
     * replaces list and pagecount, an error reply shows its message, and a network failure shows a
     * retry toast.
     */
    private void getDakaList(String sort,final String district) {
        currentPage = 1;
        AjaxParams params = new AjaxParams();
        params.put("district", district);
        params.put("sort", sort);
        if (mAmapLocation != null) {
            params.put("locationX", "" + mAmapLocation.getLongitude());
            params.put("locationY", "" + mAmapLocation.getLatitude());
        }
        params.put("city", "深圳市");
        params.put("page", "" + currentPage);
        http.post("https://api.carservice.example/api/3.0/mechanic-list", params, new AjaxCallBack<String>() {

            @Override
            public void onSuccess(String t) {
                super.onSuccess(t);
                Log.i("TAG", t + "dakalist*****succeed");
                try {
                    JSONObject jsonObject = new JSONObject(t);
                        if (jsonObject.has("result")) {
                        JSONObject result = jsonObject.getJSONObject("result");
                        // pageCount arrives as a string and is converted here, and loadMore later
                        // compares it against currentPage.
                        pagecount = Integer.valueOf(result.getString("pageCount"));
                        if (result.getJSONArray("mechanics").toString() != null) {
                            list = JsonParser.parseJSONDakaList(result.getJSONArray("mechanics").toString());
                        }
                        if (list != null) {
                            // Setting the adapter again makes the list view reread the new list
                            // from the top, not just refresh the rows it already shows.
                            lv_daka.setAdapter(mDakaListAdapter);
                        }
                    } else if (jsonObject.has("error")) {
                        String str = new JSONObject(t).getJSONObject("error").getString("message");
                        ToastUtil.show(DakaListActivity.this, "" + str);
                    }
                    // The spinner is hidden after both a result reply and an error reply, and in the
                    // catch after a reply that does not parse.
                    progressbar.setVisibility(View.GONE);
                } catch (JSONException e) {

                    e.printStackTrace();
                    progressbar.setVisibility(View.GONE);
                }
            }

            @Override
            public void onFailure(Throwable t, int errorNo, String strMsg) {
                // The spinner is hidden on this path too, so every outcome of the request ends
                // with it gone.
                super.onFailure(t, errorNo, strMsg);
                Log.i("TAG", strMsg + "dakalist*****failed");
                progressbar.setVisibility(View.GONE);
                ToastUtil.show(DakaListActivity.this, "可能是网络开小差了,请重试~");
            }
        });
    }


    /**
     * Requests the next page only while one remains. For example, with pagecount 3 and currentPage
     * 2, 3 <= 3, so page 3 is requested and currentPage becomes 3. The next pull finds 4 > 3 and
     * takes the delayed no-more-data branch.
     */
    private void loadMore() {
        if (currentPage + 1 <= pagecount) {
            currentPage = currentPage + 1;
            // This local client shadows the field and gets its own token header.
            FinalHttp http = new FinalHttp();
            http.addHeader("x-token", CommonTools.getUserToken(DakaListActivity.this));
            AjaxParams params = new AjaxParams();
            // When tv_location is empty, a toast is shown and the request still goes out, but
            // without a district parameter.
            if (!TextUtils.isEmpty(tv_location.getText())) {
                params.put("district", tv_location.getText().toString());
            }else {
                ToastUtil.show(DakaListActivity.this, "请先选择区域");
            }
            // The sort comes from the text in tv_washcar, where the chosen sort is written: "100" when
            // it reads 距离从近到远, otherwise "200". The same rule is used when a district is picked.
            if(tv_washcar.getText().equals("距离从近到远")){
                params.put("sort", "100");
            }else {
                params.put("sort", "200");
            }
            // currentPage was already raised above, so this sends the page number being asked for.
            params.put("page", "" + currentPage);
            params.put("city", "深圳市");
            if (mAmapLocation != null) {
                params.put("locationX", "" + mAmapLocation.getLongitude());
                params.put("locationY", "" + mAmapLocation.getLatitude());
            }
            http.post("https://api.carservice.example/api/3.0/mechanic-list", params, new AjaxCallBack<String>() {

                @Override
                public void onSuccess(String t) {
                    super.onSuccess(t);
                    try {
                        JSONObject jsonObject = new JSONObject(t);
                        if (jsonObject.has("result")) {
                            Log.i("TAG", t + "loadmore_suc");
                            JSONObject result = jsonObject.getJSONObject("result");
                            // The new rows are appended to list and the adapter is told to redraw,
                            // keeping the rows already shown.
                            List<DakaListBean> listMore = JsonParser.parseJSONDakaList(result.getJSONArray("mechanics").toString());
                            if (listMore != null) {
                                mDakaListAdapter.addItem(listMore);
                                mDakaListAdapter.notifyDataSetChanged();
                            }
                        } else if (jsonObject.has("error")) {
                            String str = new JSONObject(t).getJSONObject("error").getString("message");
                            ToastUtil.show(DakaListActivity.this, "" + str);
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // Reached after a result reply, an error reply and a parse failure, so the
                    // pull indicator always stops once a reply arrives.
                    lv_daka.onRefreshComplete();
                }

                @Override
                public void onFailure(Throwable t, int errorNo, String strMsg) {
                    super.onFailure(t, errorNo, strMsg);
                    Log.i("TAG", strMsg + "loadmore_fail");
                    // The page did not arrive, so the next pull asks for it again.
                    currentPage = currentPage - 1;
                    lv_daka.onRefreshComplete();
                }
            });
        } else {
            // The indicator is left spinning for 2000 ms before it stops and the no-more-data
            // toast appears, instead of stopping at once.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    mDakaListAdapter.notifyDataSetChanged();
                    lv_daka.onRefreshComplete();
                    ToastUtil.show(DakaListActivity.this, "没有更多数据");
                }
            }, 2000);
        }

    }


    @Override
    public void onLocationChanged(AMapLocation aMapLocation) {
        // Every fix overwrites the district text, stores the location and reloads page 1 sorted by
        // "100", whatever sort was chosen before.
        if (aMapLocation != null) {
            tv_location.setText(""+aMapLocation.getDistrict());
            mAmapLocation = aMapLocation;
            getDakaList("100",aMapLocation.getDistrict());
        } else {
            ToastUtil.show(DakaListActivity.this, "定位失败,请重试~");
        }
    }

    /**
     * The remaining listener methods are required by the interface and do nothing here.
     */
    @Override
    public void onLocationChanged(Location location) {

    }

    @Override
    public void onStatusChanged(String s, int i, Bundle bundle) {

    }

    @Override
    public void onProviderEnabled(String s) {

    }

    @Override
    public void onProviderDisabled(String s) {

    }

    /**
     * Location updates stop and the manager is released when the screen pauses. Because the field
     * is set to null, the same release in onDestroy is skipped. If no fix had arrived yet, onResume
     * asks for one again.
     */
    @Override
    protected void onResume() {
        super.onResume();
        // Updates are asked for again only when none are active and no fix has been received yet.
        // Once a fix is stored, returning to the screen does not start location updates again.
        if (locationManager == null && mAmapLocation == null) {
            locationManager = LocationManagerProxy.getInstance(this);
            locationManager.requestLocationData("lbs", -1L, 15.0F, this);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stopping the updates before destroying the proxy ends callbacks to this activity while
        // it is not in the foreground.
        if (locationManager != null) {
            locationManager.removeUpdates(this);
            locationManager.destory();
        }
        locationManager = null;
    }

    @Override
    protected void onDestroy() {
        // Releases the proxy if onPause did not already do so, before the superclass teardown.
        if (locationManager != null) {
            locationManager.removeUpdates(this);
            locationManager.destory();
        }
        locationManager = null;
        super.onDestroy();
    }


    //***************** 技师列表  *************************************
    class mDakaListAdapter extends BaseAdapter {


        /**
         * Reads the activity's list field directly, so replacing or extending list changes what
         * this adapter shows after the next redraw.
         */
        @Override
        public int getCount() {
            // A null list counts as zero rows, so the list view stays empty until the first reply
            // arrives.
            return list == null ? 0 : list.size();
        }

        @Override
            public Object getItem(int position) {
            return list.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The row id is simply its position, since no stable id is taken from the beans.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A new row creates a Holder of its subviews and stores it as the tag, and a recycled
            // row gets its views back from the tag without calling findViewById again.
            Holder holder = null;
            if (convertView == null) {
                holder = new Holder();
                convertView = getLayoutInflater().inflate(R.layout.listview_item_dakalist, null);
                holder.tv_dakajishiname = (TextView) convertView.findViewById(R.id.tv_dakajishiname);
                holder.tv_dakarenzheng = (TextView) convertView.findViewById(R.id.tv_dakarenzheng);
                holder.tv_dakalevel = (TextView) convertView.findViewById(R.id.tv_dakalevel);
                holder.tv_introduction = (TextView) convertView.findViewById(R.id.tv_introduction);
                holder.iv_dakaavatar = (ImageView) convertView.findViewById(R.id.iv_dakaavatar);
                holder.tv_dakarate = (TextView) convertView.findViewById(R.id.tv_dakarate);
                holder.tv_dakadistance = (TextView) convertView.findViewById(R.id.tv_dakadistance);
                holder.tv_dakapoi = (TextView) convertView.findViewById(R.id.tv_dakapoi);
                holder.rl_v = (RelativeLayout) convertView.findViewById(R.id.rl_v);
                holder.tv_ofcompany = (TextView) convertView.findViewById(R.id.tv_ofcompany);
                convertView.setTag(holder);
            } else {
                holder = (Holder) convertView.getTag();
            }

            // Each call looks the bean up again by position, and every text field is set from it
            // so a recycled row shows the new bean.
            holder.tv_dakajishiname.setText(list.get(position).getName());
            // The certification block is hidden when getV is null, and shown again in a recycled row.
            if (list.get(position).getV() == null){
                holder.rl_v.setVisibility(View.GONE);
            }else {
                holder.rl_v.setVisibility(View.VISIBLE);
                holder.tv_dakarenzheng.setText(list.get(position).getV());
            }
            holder.tv_ofcompany.setText(list.get(position).getShopName());
            holder.tv_dakalevel.setText(list.get(position).getLevel());
            holder.tv_introduction.setText(list.get(position).getExperience());
            holder.tv_dakarate.setText(list.get(position).getGoodrate());
            holder.tv_dakapoi.setText(list.get(position).getArea());
            if(list.get(position).getDistance()!= null) holder.tv_dakadistance.setText(""+list.get(position).getDistance());
            if (list.get(position).getAvatar() != null) {
                // The avatar is loaded through FinalBitmap from the bean's avatar value into the
                // row's image view.
                bitmap.display(holder.iv_dakaavatar, list.get(position).getAvatar());
            }

            return convertView;
        }

        /**
         * Requires list to be non-null. loadMore only reaches this after a page-1 reply has set
         * pagecount, which happens in the same reply that assigns list.
         */
        public void addItem(List<DakaListBean> listMore) {
            list.addAll(listMore);
        }

        /**
         * Holds the subviews of one row, found once when the row is inflated.
         */
        class Holder {
            TextView tv_dakajishiname;
            TextView tv_dakarenzheng;
            TextView tv_dakalevel;
            ImageView iv_dakaavatar;
            TextView tv_introduction;
            TextView tv_dakarate;
            TextView tv_dakadistance;
            TextView tv_dakapoi;
            RelativeLayout rl_v;
            TextView tv_ofcompany;

        }
    }
}
