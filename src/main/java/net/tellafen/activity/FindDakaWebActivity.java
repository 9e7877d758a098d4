/*
 * Shows a list of recommended technicians near the user, with an auto-scrolling banner pager above
 * it. onCreate builds the views, starts a location request and fetches the banners. Each non-null
 * fix reaches onLocationChanged, which stores it and loads page 1. Pulling up at the list's end
 * calls loadMore, which appends further pages until pagecount is reached. The list adapter reads
 * the shared field list, and the banner click handlers read the shared field array. onPause
 * releases the location proxy and onResume requests location again only while no fix has been
 * stored.
 */
package net.tellafen.activity;

import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.PagerAdapter;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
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
import net.tellafen.classbean.FindDakaListBean;
import net.tellafen.customview.CustomTitleView;
import net.tellafen.customview.cn.trinea.android.view.autoscrollviewpager.AutoScrollViewPager;
import net.tellafen.helper.CommonTools;
import net.tellafen.helper.JsonParser;
import net.tellafen.utils.ToastUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FindDakaWebActivity extends FinalActivity implements AMapLocationListener {
    @ViewInject(id = R.id.lv_finddaka)
    PullToRefreshListView lv_finddaka;
    @ViewInject(id = R.id.vp_pattern)
    AutoScrollViewPager vp_pattern;
    @ViewInject(id = R.id.progressbar)
    ProgressBar progressbar;
    /**
     * Page of the list last requested. setFindDakaList resets it to 1; loadMore raises it before
     * sending and lowers it again on an error reply or a failed request, so the next pull retries
     * the same page.
     */
    int currentPage = 1;
    private MyPagerAdaptar mpagerdaptar;
    private List<ImageView> iv_data;

    private LocationManagerProxy locationManager;
    private mFindDakaListAdapter findDakaListAdapter;
    /**
     * Null until the first page is parsed. mFindDakaListAdapter reads this field directly, so
     * assigning it or appending to it changes what the list shows.
     */
    private List<FindDakaListBean> list;
    /**
     * Banners array from initIndex. mOnClickListner looks up a banner's link by its index here, so
     * each view in iv_data must sit at the same index as its entry.
     */
    private JSONArray array;
    /**
     * Last location fix. It is stored before the first page is requested, so loadMore can reuse
     * its coordinates, and onResume checks it to decide whether to locate again.
     */
    private AMapLocation mapLocation;
    /**
     * Stays 0 until a first page arrives. Until then loadMore's test (1 + 1 <= 0) fails, so an
     * early pull only shows the no-more-data toast.
     */
    int pagecount;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_finddakaweb);
        initView();
        initIndex();
    }

    private void initView() {
        CustomTitleView customTitle = (CustomTitleView) findViewById(R.id.customTitle);
        customTitle.setIv_title_title("发现大咖技师");
        customTitle.getIv_left_button().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        // Only pulling up from the bottom triggers onRefresh, so this gesture is used solely for
        // paging; there is no pull-down reload.
        lv_finddaka.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
        lv_finddaka.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                loadMore();
            }
        });

        //初始化viewpager,设置适配器，监听
        iv_data = new ArrayList<ImageView>();
        mpagerdaptar = new MyPagerAdaptar();
        findDakaListAdapter = new mFindDakaListAdapter();

        //請求當前位置
        locationManager = LocationManagerProxy.getInstance(FindDakaWebActivity.this);
        // No list request is made here. The first page is loaded only when onLocationChanged
        // receives a non-null fix.
        locationManager.requestLocationData("lbs", -1, 15, this);
        setListviewListener();
        vp_pattern.startAutoScroll();
        vp_pattern.setInterval(2000);
    }

    private void setListviewListener() {
        lv_finddaka.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Item positions are one ahead of list indexes: the first row arrives as position
                // 1 and maps to index 0. Position 0, or a list that is still null, shows the retry
                // toast instead.
                if (list != null && position - 1 >= 0) {
                    Intent intent = new Intent(FindDakaWebActivity.this, AntDakaDetailActivity.class);
                    Bundle bundle = new Bundle();
                    bundle.putString("avatarurl", list.get(position - 1).getAvatar());
                    bundle.putString("distance", list.get(position - 1).getDistance());
                    bundle.putString("name", list.get(position - 1).getName());
                    bundle.putString("v", list.get(position - 1).getV());
                    bundle.putString("experience", list.get(position - 1).getExperience());
                    bundle.putString("goodrate", list.get(position - 1).getGoodrate());
                    bundle.putString("url",list.get(position - 1).getUrl());
                    bundle.putString("onesentence",list.get(position-1).getOneSentence());
                    bundle.putString("level",list.get(position-1).getLevel());
                    bundle.putString("merchantname",list.get(position-1).getShopName());
                    bundle.putString("recommendId",list.get(position-1).getRecommendId());
                    bundle.putString("mechanicId",list.get(position-1).getMechanicId());
                    // The whole bundle travels under the single key "dakadetail", so the detail
                    // screen must unpack these exact keys from it.
                    intent.putExtra("dakadetail", bundle);
                    startActivity(intent);
                } else {
                    ToastUtil.show(FindDakaWebActivity.this, "网络开小差了,请重新获取列表~");
                }
            }
        });
    }

    /**
     * Requests the banners, sending the token header only when the user is logged in. On success
     * it stores the array and builds the pager pages. Failures and parse errors are only logged,
     * which leaves the pager with no pages.
     */
    private void initIndex() {
        String url = "https://api.example/api/3.0/mechanic-recommend-banners";
        FinalHttp http = new FinalHttp();
        if (CommonTools.isLogin(FindDakaWebActivity.this))
            http.addHeader("x-token", CommonTools.getUserToken(FindDakaWebActivity.this));

        http.post(url, new AjaxCallBack<String>() {
            @Override
            public void onSuccess(String t) {
                super.onSuccess(t);
                Log.i("TAG", t + "****indexsucceed");
                try {
                    JSONObject jsonObject = new JSONObject(t);
                    if (jsonObject.has("result")) {
                        array = jsonObject.getJSONObject("result").getJSONArray("banners");
                        if(array != null){
                            setMidViewPager(array.length());
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(Throwable t, int errorNo, String strMsg) {
                super.onFailure(t, errorNo, strMsg);
                Log.i("TAG", strMsg + "****indexfailed");
            }
        });
    }

    /**
     * Always starts over at page 1. It sends longitude as locationX and latitude as locationY,
     * along with the fixed city. A "result" reply sets pagecount and replaces list; an "error"
     * reply shows the server's message. The progress bar is hidden on every success, parse-error
     * and failure path.
     */
    private void setFindDakaList(final AMapLocation aMapLocation) {
    	currentPage=1;
        String url = "https://api.example/api/3.0/mechanic-recommend";
        FinalHttp http = new FinalHttp();
        http.addHeader("x-token", CommonTools.getUserToken(FindDakaWebActivity.this));
        AjaxParams params = new AjaxParams();
        params.put("page", "" + currentPage);
        Log.i("TAG", aMapLocation.getLongitude() + "*******" + aMapLocation.getLatitude()+ "*******");
        params.put("locationX", "" + aMapLocation.getLongitude());
        params.put("locationY", "" + aMapLocation.getLatitude());
        params.put("city", "深圳市");
        http.post(url, params, new AjaxCallBack<String>() {
            @Override
            public void onSuccess(String t) {
                super.onSuccess(t);
                Log.i("TAG", t + "****finddakalist-succeed**");
                try {
                    JSONObject jsonObject = new JSONObject(t);
                    if (jsonObject.has("result")) {
                        JSONObject object = jsonObject.getJSONObject("result");
                        // pageCount arrives as a string. For example, "3" lets loadMore fetch
                        // pages 2 and 3 and then report that no more data exists.
                        pagecount = Integer.valueOf(object.getString("pageCount"));
                        list = JsonParser.parseJSONFindDakaList(object.getJSONArray("mechanics").toString());
                        if (list != null) {
                            // The adapter is attached only once a parsed list exists, so getView
                            // never runs against a null list on the first load. Calling setAdapter
                            // again redraws the list from its top.
                            lv_finddaka.setAdapter(findDakaListAdapter);
                        }
                    }else if(jsonObject.has("error")){
                    	String errormessage = new JSONObject(t).getJSONObject("error").getString("message");
                    	ToastUtil.show(FindDakaWebActivity.this, errormessage+"");
                    }

                    progressbar.setVisibility(View.GONE);
                } catch (JSONException e) {
                    e.printStackTrace();
                    progressbar.setVisibility(View.GONE);
                }
            }

            @Override
            public void onFailure(Throwable t, int errorNo, String strMsg) {
                super.onFailure(t, errorNo, strMsg);
                Log.i("TAG", strMsg + "***finddakalist-failed**");
                progressbar.setVisibility(View.GONE);
                ToastUtil.show(FindDakaWebActivity.this, "可能是网络开小差了,请重试~");
            }
        });
    }

    /**
     * Fetches the next page if one remains. With pagecount 3 and currentPage 1, it asks for page
     * 2. onRefreshComplete is called on every path, including parse errors and the no-more branch,
     * so the loading footer always closes.
     */
    private void loadMore() {
            if (currentPage + 1 <= pagecount) {
                currentPage++;
                String url = "https://api.example/api/3.0/mechanic-recommend";
                FinalHttp http = new FinalHttp();
                http.addHeader("x-token", CommonTools.getUserToken(FindDakaWebActivity.this));
                AjaxParams params = new AjaxParams();
                params.put("page", "" + currentPage);
                params.put("city", "深圳市");
                // This branch runs only after setFindDakaList has succeeded, and mapLocation was
                // stored before that call. The coordinates are therefore normally present.
                if(mapLocation != null) {
                    params.put("locationX", "" + mapLocation.getLongitude());
                    params.put("locationY", "" + mapLocation.getLatitude());
                }
                http.post(url, params, new AjaxCallBack<String>() {
                    @Override
                    public void onSuccess(String t) {
                        super.onSuccess(t);
                        try {
                            JSONObject jsonObject = new JSONObject(t);
                            if(jsonObject.has("result")) {
                                Log.i("TAG", t + "loadmore_suc");
                                List<FindDakaListBean> listMore = JsonParser.parseJSONFindDakaList(jsonObject.getJSONObject("result").getJSONArray("mechanics").toString());
                                if(listMore != null) {
                                    // The new rows are appended to the same list the adapter
                                    // reads. The notify call that follows is what makes the new
                                    // rows appear.
                                    findDakaListAdapter.addItem(listMore);
                                    findDakaListAdapter.notifyDataSetChanged();
                                }
                            }else if(jsonObject.has("error")){
                                // Undoes the optimistic increment, so a later pull asks for the
                                // same page again.
                                currentPage--;
                                String errormessage = new JSONObject(t).getJSONObject("error").getString("message");
                                ToastUtil.show(FindDakaWebActivity.this, errormessage+"");
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        lv_finddaka.onRefreshComplete();
                    }
                    @Override
                    public void onFailure(Throwable t, int errorNo, String strMsg) {
                        super.onFailure(t, errorNo, strMsg);
                        Log.i("TAG", strMsg + "loadmore_fail");
                        currentPage--;
                        lv_finddaka.onRefreshComplete();
                    }
                });
            } else {
                // Posts to the current thread's looper, which is the main thread here because
                // onRefresh runs on it. The 2000 ms delay keeps the footer visible briefly before
                // the toast.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                            findDakaListAdapter.notifyDataSetChanged();
                        lv_finddaka.onRefreshComplete();
                        ToastUtil.show(FindDakaWebActivity.this, "没有更多数据");
                    }
                }, 2000);
            }
    }

    /**
     * Builds one stretched, full-size ImageView per banner. Each view's listener captures its
     * index, and FinalBitmap loads the image from the entry's "image" field. A view is added even
     * when its entry fails to parse, which keeps indexes aligned with array. The adapter is set
     * only after every page exists.
     */
    private void setMidViewPager(int length) {
        FinalBitmap fb = FinalBitmap.create(FindDakaWebActivity.this);
        for (int i = 0; i < length; i++) {
            ImageView iv_vp_pattern = new ImageView(FindDakaWebActivity.this);
            iv_vp_pattern.setScaleType(ImageView.ScaleType.FIT_XY);
            iv_vp_pattern.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            iv_vp_pattern.setOnClickListener(new mOnClickListner(i));
            try {
                fb.display(iv_vp_pattern, array.getJSONObject(i).getString("image"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
            iv_data.add(iv_vp_pattern);
        }
        vp_pattern.setAdapter(mpagerdaptar);
    }

    /**
     * Row count and row data come straight from the activity's list field, and an item's id is its
     * position.
     */
    class mFindDakaListAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return list == null ? 0 : list.size();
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
            FinalBitmap fb = FinalBitmap.create(FindDakaWebActivity.this);
            Holder h = null;
            // A new row inflates its layout once and caches its child views in a Holder tag.
            // Recycled rows reuse those cached views instead of looking them up again.
            if (convertView == null) {
                h = new Holder();
                convertView = getLayoutInflater().inflate(R.layout.listview_item_finddakalist, null);
                h.tv_dakadistance = (TextView) convertView.findViewById(R.id.tv_dakadistance);
                h.tv_dakajishiname = (TextView) convertView.findViewById(R.id.tv_dakajishiname);
                h.tv_dakarenzheng = (TextView) convertView.findViewById(R.id.tv_dakarenzheng);
                h.tv_dakalevel = (TextView) convertView.findViewById(R.id.tv_dakalevel);
                h.tv_experience = (TextView) convertView.findViewById(R.id.tv_experience);
                h.tv_ofcompany = (TextView) convertView.findViewById(R.id.tv_ofcompany);
                h.iv_dakaavatar = (ImageView) convertView.findViewById(R.id.iv_dakaavatar);
                convertView.setTag(h);
            } else {
                h = (Holder) convertView.getTag();
            }
            // Distance is written only when the bean has one; the other fields are written
            // unconditionally.
            if(list.get(position).getDistance()!=null)
                h.tv_dakadistance.setText(list.get(position).getDistance() + "");
            h.tv_dakajishiname.setText(list.get(position).getName());
            h.tv_dakarenzheng.setText(list.get(position).getV());
            h.tv_dakalevel.setText(list.get(position).getLevel());
            // The experience text view is filled from the bean's honors value, not its experience
            // value.
            h.tv_experience.setText(list.get(position).getHonors());
            h.tv_ofcompany.setText(list.get(position).getShopName());
            fb.display(h.iv_dakaavatar, list.get(position).getAvatar());
            return convertView;
        }

        /**
         * Appends to the shared list without redrawing, so the caller must call
         * notifyDataSetChanged afterwards.
         */
        public void addItem(List<FindDakaListBean> listMore) {
            list.addAll(listMore);
        }

        class Holder {
            private TextView tv_dakadistance;
            private TextView tv_dakajishiname;
            private TextView tv_dakarenzheng;
            private TextView tv_dakalevel;
            private TextView tv_experience;
            private TextView tv_ofcompany;
            private ImageView iv_dakaavatar;
        }

    }

    /**
     * Keeps the banner index it was built for. On click it opens StartupWebActivity with that
     * banner's "url". If the entry fails to parse, nothing is opened.
     */
    public class mOnClickListner implements View.OnClickListener {
        private int i;

        mOnClickListner(int i) {
            this.i = i;
        }

        @Override
        public void onClick(View v) {
            Intent intent = new Intent(FindDakaWebActivity.this, StartupWebActivity.class);
            try {
                intent.putExtra("url", array.getJSONObject(i).getString("url"));
                startActivity(intent);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Pages are the prebuilt views in iv_data. instantiateItem attaches the stored view and
     * returns that same view as the page key, which is why isViewFromObject compares by identity.
     */
    public class MyPagerAdaptar extends PagerAdapter {
        @Override
        public int getCount() {
            return iv_data == null ? 0 : iv_data.size();
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            container.addView(iv_data.get(position));
            return iv_data.get(position);
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView(iv_data.get(position));
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

    }

    @Override
    public void onLocationChanged(AMapLocation aMapLocation) {
        if (aMapLocation != null) {
            mapLocation = aMapLocation;
            setFindDakaList(aMapLocation);
        }
    }

    /**
     * These platform location callbacks are required by the listener interface and do nothing
     * here; only the AMap callback above is used.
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

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // onPause releases the location manager; while no fix has arrived, locating starts again.
        if (locationManager == null && mapLocation == null) {
            locationManager = LocationManagerProxy.getInstance(FindDakaWebActivity.this);
            locationManager.requestLocationData("lbs", -1, 15, this);
        }
    }

    /**
     * Stops updates and destroys the proxy, then nulls the field. onResume checks for a null field
     * to know it must create a new proxy.
     */
    @Override
    protected void onPause() {
        super.onPause();
        if (locationManager != null) {
            locationManager.removeUpdates(this);
            locationManager.destory();
        }
        locationManager = null;
    }

    /**
     * Releases the location proxy if it is still held, then stops the banner auto-scroll after the
     * superclass teardown.
     */
    @Override
    protected void onDestroy() {
        if (locationManager != null) {
            locationManager.removeUpdates(this);
            locationManager.destory();
        }
        locationManager = null;
        super.onDestroy();
        vp_pattern.stopAutoScroll();
    }
}
