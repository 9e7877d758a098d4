/*
 * Home screen that joins a slide-out user menu, an auto-scrolling banner pager, several service
 * entry points and the unread badges that broadcasts light up. On create, the menu, the badges,
 * the receivers and push are set up before the index request, because the banner callback fills
 * iv_data and hands pagerAdapter to the pager. The fields array and carCounts are shared state:
 * index responses write them, and banner taps and repair-entry taps read them later. Each onResume
 * reloads the menu header from the current-user endpoint and refreshes carCounts, so changes made
 * on other screens show up when the user returns.
 */
package net.tellafen.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.PagerAdapter;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.jpush.android.api.JPushInterface;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.Volley;
import com.readystatesoftware.viewbadger.BadgeView;
import com.special.ResideMenu.CircleImageView;
import com.special.ResideMenu.ResideMenu;
import com.special.ResideMenu.ResideMenuItem;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.tsz.afinal.FinalActivity;
import net.tsz.afinal.FinalBitmap;
import net.tsz.afinal.FinalHttp;
import net.tsz.afinal.annotation.view.ViewInject;
import net.tsz.afinal.http.AjaxCallBack;
import net.tellafen.R;
import net.tellafen.customview.CustomTitleView;
import net.tellafen.customview.cn.trinea.android.view.autoscrollviewpager.AutoScrollViewPager;
import net.tellafen.helper.CommonTools;
import net.tellafen.helper.JsonParser;
import net.tellafen.receiver.ReceiveBroadCast;
import net.tellafen.utils.ACache;
import net.tellafen.utils.ExampleUtil;
import net.tellafen.utils.ToastUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class IndexActivity extends FinalActivity {
    /**
     * Static flag shared by every instance, set true in onResume and false in onPause, so other
     * classes can check whether the home screen is visible.
     */
    public static boolean isForeground = false;
    @ViewInject(id = R.id.customTitle)
    CustomTitleView customTitleView;
    @ViewInject(id = R.id.tv_zxingstring)
    TextView tv_zxingstring;
    @ViewInject(id = R.id.vp_pattern)
    AutoScrollViewPager vp_pattern;
    /**
     * The four views injected with click = "onClick" are handled in the onClick switch; the four
     * service tiles further down get listeners in mBuilding instead.
     */
    @ViewInject(click = "onClick", id = R.id.ll_tozxing)
    LinearLayout ll_tozxing;
    @ViewInject(click = "onClick", id = R.id.ll_finddaka)
    LinearLayout ll_finddaka;
    @ViewInject(click = "onClick", id = R.id.rl_towashcar)
    RelativeLayout rl_towashcar;
    @ViewInject(click = "onClick", id = R.id.rl_torepaircar)
    RelativeLayout rl_torepaircar;
    /**
     * One ImageView per banner, in the same order as array, so banner position i maps to array
     * entry i. It is empty until the index response arrives, and getCount returns 0 until then.
     */
    private List<ImageView> iv_data;
    private MyPagerAdaptar pagerAdapter;
    /**
     * Two receivers of the same class, each given bv_home and one item badge; both are registered
     * in bindBroadCast and unregistered in onDestroy.
     */
    private ReceiveBroadCast receiveBroadCast;
    private ReceiveBroadCast receiveOrderBroadCast;
    /**
     * Coupon badge sits on the wallet item's attach text, order badge on the order item's icon,
     * home badge on the title bar's left image.
     */
    private BadgeView bv_coupon;
    private BadgeView bv_order;
    private BadgeView bv_home;
    private ResideMenu resideMenu;
    private ResideMenuItem itemMycar;
    private ResideMenuItem itemMyorder;
    private ResideMenuItem itemMywallet;
    private ResideMenuItem itemSettings;
    private ResideMenuItem itemauthentication;
    @ViewInject(id = R.id.fl_ignore)
    FrameLayout fl_ignore;

    @ViewInject(id = R.id.ll_cosmetology)
    LinearLayout ll_cosmetology;
    @ViewInject(id = R.id.ll_maintenance)
    LinearLayout ll_maintenance;
    @ViewInject(id = R.id.ll_rescue)
    LinearLayout ll_rescue;
    @ViewInject(id = R.id.ll_refit)
    LinearLayout ll_refit;
    /**
     * Banner array from the index response, kept after the pager is built because banner click
     * listeners read each entry's "url" from it by index.
     */
    private JSONArray array;
    private ACache mCache;
    /**
     * 1:没有车辆，需先添加车辆；
     * -1:已有车辆
     */
    private int carCounts = -1;
    private MessageReceiver mMessageReceiver;
    /**
     * Shared client used by the menu refresh and the avatar download; initIndex and getCarCounts
     * build their own local clients instead.
     */
    private final FinalHttp http = new FinalHttp();

    /**
     * Action that MessageReceiver filters on; the KEY_ constants are the intent extra names it
     * reads.
     */
    public static final String MESSAGE_RECEIVED_ACTION = "com.example.jpushdemo.MESSAGE_RECEIVED_ACTION";
    public static final String KEY_TITLE = "title";
    public static final String KEY_MESSAGE = "message";
    public static final String KEY_EXTRAS = "extras";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_index);
        // Must run before initIndex: it creates iv_data and pagerAdapter, which setMidViewPager
        // uses when the index response arrives.
        initView();
        registerMessageReceiver();
        // Posted asynchronously, so the pager stays empty and carCounts keeps its default of -1
        // until the response comes back.
        initIndex();
    }

    private void initIndex() {
        // Local client, so the token header is added only for this request and only when a user is
        // logged in.
        FinalHttp http = new FinalHttp();
        // Logged-out users still get the index; only the x-token header is left off.
        if (CommonTools.isLogin(IndexActivity.this)) {
            http.addHeader("x-token", CommonTools.getUserToken(IndexActivity.this));
        }
        http.post("https://carcare.example/api/3.0/index", new AjaxCallBack<String>() {
            @Override
            public void onSuccess(String s) {
                super.onSuccess(s);
                Log.i("TAG", s + "****indexsucceed");
                try {
                    JSONObject jsonObject = new JSONObject(s);
                    if (jsonObject.has("result")) {
                        // getJSONArray throws if "banners" is absent; the catch below then skips
                        // both the pager and the carsCount update.
                        array = jsonObject.getJSONObject("result").getJSONArray("banners");
                        if (array != null) {
                            // For example, a response with three banners builds three ImageViews,
                            // at pager positions 0 to 2.
                            setMidViewPager(array.length());
                        }
                        // carsCount is compared as the string "0": "0" sets carCounts to 1, so the
                        // repair entry opens the add-car screen; any other value such as "2" sets
                        // -1, so it opens the car list.
                        if ("0".equals(jsonObject.getJSONObject("result").getString("carsCount"))) {
                            carCounts = 1;
                        } else {
                            carCounts = -1;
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
     * Builds the slide-out menu and its items, the badges and receivers, the title bar, the
     * service tiles and push, and starts the banner auto-scroll.
     */
    private void initView() {
        // attach to current activity;
        resideMenu = new ResideMenu(this);
        resideMenu.setBackground(R.drawable.menu_background);
        resideMenu.attachToActivity(this);
        resideMenu.setMenuListener(menuListener);
        // With right swipes disabled only the left menu can be opened by swiping; 0.7f is how far
        // the content view is scaled while the menu is open.
        resideMenu.setSwipeDirectionDisable(ResideMenu.DIRECTION_RIGHT);
        resideMenu.setScaleValue(0.7f);

        // Touches inside fl_ignore are not taken as menu swipes.
        resideMenu.addIgnoredView(fl_ignore);
        mCache = ACache.get(this);
        // When the launching intent carries a StartUpUrl extra, that page opens in
        // StartupWebActivity on top of the home screen; with no extra nothing extra opens.
        String mStartupUrl = getIntent().getStringExtra("StartUpUrl");
        if (mStartupUrl != null) {
            Intent intentWeb = new Intent();
            intentWeb.putExtra("url", mStartupUrl);
            intentWeb.setClass(IndexActivity.this, StartupWebActivity.class);
            startActivity(intentWeb);
        }

        // Tapping the menu header goes to the account screen when logged in, otherwise to login.
        resideMenu.getTitle().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (CommonTools.isLogin(IndexActivity.this)) {
                    Intent itAccount = new Intent(IndexActivity.this, AccountActivity.class);
                    startActivity(itAccount);
                } else {
                    Intent itLogin = new Intent(IndexActivity.this, LoginActivity.class);
                    startActivity(itLogin);
                }
            }
        });

        itemMycar = new ResideMenuItem(this, R.drawable.icon_mycar, "我的车辆信息");
        itemMyorder = new ResideMenuItem(this, R.drawable.icon_myorder, "我的订单列表");
        itemMywallet = new ResideMenuItem(this, R.drawable.icon_mywallet, "我的钱包");
        itemSettings = new ResideMenuItem(this, R.drawable.icon_setting, "设置");
        itemauthentication = new ResideMenuItem(this, R.drawable.icon_authentication, "企业用户认证");

        // Must be set before bv_coupon is built, because that badge anchors to the view
        // getAttachTextView returns.
        itemMywallet.setAttachText("优惠券");

        // Adapter and list are created here, before any index response can call setMidViewPager.
        pagerAdapter = new MyPagerAdaptar();
        iv_data = new ArrayList<>();

        bv_coupon = new BadgeView(this, itemMywallet.getAttachTextView());
        bv_coupon.setTextSize(7);
        bv_coupon.setBadgePosition(BadgeView.POSITION_TOP_RIGHT);

        bv_order = new BadgeView(this, itemMyorder.getIvIcon());
        bv_order.setTextSize(7);
        bv_order.setBadgePosition(BadgeView.POSITION_TOP_RIGHT);

        // Home badge uses a red-point background with tiny text, and is cleared when the menu is
        // opened or when the order or wallet item clears its own badge.
        bv_home = new BadgeView(IndexActivity.this, customTitleView.getIvLeftImg());
        bv_home.setBackgroundResource(R.drawable.icon_redpoint);
        bv_home.setTextSize(1);
        itemMycar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (CommonTools.isLogin(IndexActivity.this)) {
                    Intent itMycar = new Intent(IndexActivity.this, MyCarActivity.class);
                    startActivity(itMycar);
                } else {
                    Intent intent = new Intent(IndexActivity.this, LoginActivity.class);
                    startActivity(intent);
                }
            }
        });

        itemMyorder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opening orders hides the order badge, and the home dot too if it is still
                // showing; toggle is only called while a badge is shown, so here it always hides.
                if (bv_order.isShown()) {
                    bv_order.toggle();
                    if (bv_home.isShown()) {
                        bv_home.toggle();
                    }
                }
                if (CommonTools.isLogin(IndexActivity.this)) {
                    Intent itMyOrder = new Intent(IndexActivity.this, MyOrderInActivity.class);
                    startActivity(itMyOrder);
                } else {
                    Intent intent = new Intent(IndexActivity.this, LoginActivity.class);
                    startActivity(intent);
                }
            }
        });

        itemMywallet.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Same clearing rule as the order item: coupon badge first, then the home dot if
                // it is visible.
                if (bv_coupon.isShown()) {
                    bv_coupon.toggle();
                    if (bv_home.isShown()) {
                        bv_home.toggle();
                    }
                }
                // Wallet opens without a login check, unlike the car, order and authentication
                // items.
                Intent itMyWallet = new Intent(IndexActivity.this, CouponActivity.class);
                startActivity(itMyWallet);
            }
        });

        itemSettings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent itSettings = new Intent(IndexActivity.this, SettingsActivity.class);
                startActivity(itSettings);
            }
        });

        itemauthentication.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (CommonTools.isLogin(IndexActivity.this)) {
                    Intent itAuthentication = new Intent(IndexActivity.this, AuthenticationActivity.class);
                    startActivity(itAuthentication);
                } else {
                    Intent intent = new Intent(IndexActivity.this, LoginActivity.class);
                    startActivity(intent);
                }
            }
        });

        // These five items are placed in the menu.
        resideMenu.addMenuItem(itemMycar);  // add one item
        resideMenu.addMenuItem(itemMyorder);  // add one item
        resideMenu.addMenuItem(itemMywallet);
        resideMenu.addMenuItem(itemSettings);
        resideMenu.addMenuItem(itemauthentication);

        // Runs after the badges exist, because both receivers are given badge references.
        bindBroadCast();

        customTitleView.setIv_title_title("CarCare");
        // The title's left button opens the left menu and clears the home dot.
        customTitleView.getIv_left_button().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                resideMenu.openMenu(ResideMenu.DIRECTION_LEFT);
                if (bv_home.isShown()) {
                    bv_home.toggle();
                }
            }
        });
        customTitleView.setIv_left_button(R.drawable.icon_user);

        mBuilding();
        JPushInterface.init(getApplicationContext());
        Log.i("TAG", JPushInterface.getRegistrationID(this) + "RegistrationID");
        CommonTools.pushInit(IndexActivity.this, JPushInterface.getRegistrationID(this));
        // Auto-scroll starts before any adapter is set; the interval is 2000 ms between pages.
        vp_pattern.startAutoScroll();
        vp_pattern.setInterval(2000);
    }

    /**
     * All four service tiles share one path: each tap goes through toRepairCar.
     */
    private void mBuilding() {
        ll_cosmetology.setOnClickListener(new mOnClickListener());
        ll_maintenance.setOnClickListener(new mOnClickListener());
        ll_rescue.setOnClickListener(new mOnClickListener());
        ll_refit.setOnClickListener(new mOnClickListener());
    }

    @Override
    protected void onPause() {
        isForeground = false;
        super.onPause();
        JPushInterface.onPause(this);
    }

    @Override
    protected void onResume() {
        // Set before super.onResume, so the flag is already true during the rest of the resume
        // work.
        isForeground = true;
        super.onResume();
        JPushInterface.onResume(this);
        // Each resume reloads the menu header and car count. On first launch this follows
        // initIndex, so the index endpoint is posted twice, but getCarCounts updates only
        // carCounts, never the banners.
        setResideMenuInfo();
        getCarCounts();
    }

    /**
     * Same request as initIndex but reads only carsCount, so the banner pager is not rebuilt on
     * every resume.
     */
    public void getCarCounts() {
        FinalHttp http = new FinalHttp();
        if (CommonTools.isLogin(IndexActivity.this)) {
            http.addHeader("x-token", CommonTools.getUserToken(IndexActivity.this));
        }
        http.post("https://carcare.example/api/3.0/index", new AjaxCallBack<String>() {
            @Override
            public void onSuccess(String s) {
                super.onSuccess(s);
                Log.i("TAG", s + "****indexsucceed");
                try {
                    JSONObject jsonObject = new JSONObject(s);
                    if (jsonObject.has("result")) {
                        if ("0".equals(jsonObject.getJSONObject("result").getString("carsCount"))) {
                            carCounts = 1;
                        } else {
                            carCounts = -1;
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

    @Override
    protected void onDestroy() {
        // All three receivers were registered during onCreate, so each one is unregistered exactly
        // once here.
        unregisterReceiver(mMessageReceiver);
        unregisterReceiver(receiveBroadCast);
        unregisterReceiver(receiveOrderBroadCast);
        vp_pattern.stopAutoScroll();
        super.onDestroy();
    }

    /**
     * Routes taps from the four views injected with click = "onClick"; scan and find-daka need
     * login, while wash-car does not.
     */
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.ll_tozxing:
                if (CommonTools.isLogin(IndexActivity.this)) {
                    Intent itZxing = new Intent(IndexActivity.this, MipcaActivityCapture.class);
                    // Scanner opens with request code 0.
                    startActivityForResult(itZxing, 0);
                } else {
                    Intent itLogin = new Intent(IndexActivity.this, LoginActivity.class);
                    startActivity(itLogin);
                }
                break;
            case R.id.ll_finddaka:
                if (CommonTools.isLogin(IndexActivity.this)) {
                    Intent itFindDaka = new Intent(IndexActivity.this, FindDakaWebActivity.class);
                    startActivity(itFindDaka);
                } else {
                    Intent itLogin = new Intent(IndexActivity.this, LoginActivity.class);
                    startActivity(itLogin);
                }
                break;
            case R.id.rl_towashcar:
                // Wash-car entry opens HomeActivity with no login check.
                Intent itHome = new Intent(IndexActivity.this, HomeActivity.class);
                startActivity(itHome);
                break;
            case R.id.rl_torepaircar:
                toRepairCar();
                break;
            default:
                break;
        }
    }

    /**
     * Chooses the repair path. Logged out goes to login. When logged in, carCounts 1 (server said
     * "0" cars) goes to the add-car form, and -1 goes to the car list, including before any index
     * response has arrived.
     */
    private void toRepairCar() {
        if (CommonTools.isLogin(IndexActivity.this)) {
            // Uses the last value written by an index response, so a tap made before the response
            // lands sees the default of -1.
            if (carCounts == 1) {
                Intent itAddCar = new Intent(IndexActivity.this, RepairAddCarInfoActivity.class);
                // Stores "false" under the "Completion" key in the ACache before the add-car
                // screen starts.
                mCache.put("Completion", "false");
                startActivity(itAddCar);
            } else {
                Intent itCarList = new Intent(IndexActivity.this, RepairCarListActivity.class);
                startActivity(itCarList);
            }
        } else {
            Intent itLogin = new Intent(IndexActivity.this, LoginActivity.class);
            startActivity(itLogin);
        }
    }

    /**
     * Listener shared by the four service tiles; every tap follows the same login and car-count
     * rules in toRepairCar.
     */
    private class mOnClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            toRepairCar();
        }
    }

    private void judgeDefaultCar() {
        http.addHeader("x-token", CommonTools.getUserToken(IndexActivity.this));
        http.post("https://carcare.example/api/3.0/car-default", new AjaxCallBack<String>() {
            @Override
            public void onSuccess(String s) {
                super.onSuccess(s);
                Log.i("TAG", s + "****defaultcarsucceed");
                try {
                    JSONObject jsonObject = new JSONObject(s);
                    if (jsonObject.has("result")) {
                        if (jsonObject.getJSONObject("result").has("defaultCar")) {
                            if (jsonObject.getJSONObject("result").getJSONObject("defaultCar").getString("fixable").equals("true")) {
                                Intent itRepairCar = new Intent(IndexActivity.this, DakaListActivity.class);
                                startActivity(itRepairCar);
                            }
                        } else {
                            Intent intent = new Intent(IndexActivity.this, AddCarInfoActivity.class);
                            startActivity(intent);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(Throwable t, int errorNo, String strMsg) {
                super.onFailure(t, errorNo, strMsg);
                Log.i("TAG", strMsg + "****defaultcarfailed");
                ToastUtil.show(IndexActivity.this, "网络开小差了~");
            }
        });

    }

    /**
     * A broadcast with action "coupon" goes to the receiver holding bv_coupon, and one with action
     * "order" goes to the receiver holding bv_order; both receivers also get bv_home.
     */
    private void bindBroadCast() {
        receiveBroadCast = new ReceiveBroadCast(bv_home, bv_coupon);
        IntentFilter filter = new IntentFilter();
        filter.addAction("coupon");
        registerReceiver(receiveBroadCast, filter);

        receiveOrderBroadCast = new ReceiveBroadCast(bv_home, bv_order);
        IntentFilter orderFilter = new IntentFilter();
        orderFilter.addAction("order");
        registerReceiver(receiveOrderBroadCast, orderFilter);

    }

    /**
     * Receiver lives from onCreate to onDestroy, not just while the screen is in front.
     */
    public void registerMessageReceiver() {
        mMessageReceiver = new MessageReceiver();
        IntentFilter filter = new IntentFilter();
        // Priority only matters for ordered broadcasts, where higher-priority receivers are called
        // first.
        filter.setPriority(IntentFilter.SYSTEM_HIGH_PRIORITY);
        filter.addAction(MESSAGE_RECEIVED_ACTION);
        registerReceiver(mMessageReceiver, filter);
    }

    /**
     * Fills the menu header from the current-user response: isEnterprise sets the authentication
     * item's visibility to 1 or 0, then the userId, nickname and avatar entries fill the ID text,
     * the name text and the avatar.
     */
    private void setResideMenuInfo() {
        http.addHeader("x-token", CommonTools.getUserToken(IndexActivity.this));
        http.post("https://carcare.example/api/2.0/current-user", new AjaxCallBack<String>() {
            @Override
            public void onSuccess(String s) {
                super.onSuccess(s);
                Log.i("TAG", s + "");
                try {
                    JSONObject jsonObject = new JSONObject(s);
                    if (jsonObject.has("result")) {
                        JSONObject currentUser = jsonObject.getJSONObject("result").getJSONObject("currentUser");
                        // getString throws if isEnterprise is missing; the catch then skips the
                        // whole header update, ID, name and avatar included.
                        if (currentUser.getString("isEnterprise").equals("true")) {
                            resideMenu.setAuthenticationVisbility(1);
                        } else {
                            resideMenu.setAuthenticationVisbility(0);
                        }
                        // Keys other than userId, nickname and avatar are ignored, and an entry
                        // with a null value leaves its view unchanged.
                        Map< ?, ?> map = JsonParser.parseJSONRegister(currentUser.toString());
                        for (Map.Entry< ?, ?> entry : map.entrySet()) {
                            String mesgType = entry.getKey().toString();
                            if ("userId".equals(mesgType)) {
                                if (entry.getValue() != null) {
                                    // The value is parsed as a double and cut to a long, e.g.
                                    // "12345.0" becomes "12345". A double holds whole numbers
                                    // exactly up to 2^53.
                                    resideMenu.getIDTextview().setText("" + (Double.valueOf((entry.getValue().toString())).longValue()));
                                }
                            }
                            if ("nickname".equals(mesgType)) {
                                if (entry.getValue() != null) {
                                    resideMenu.getNameTextview().setText("" + (entry.getValue().toString()));
                                }
                            }
                            if ("avatar".equals(mesgType)) {
                                if (entry.getValue() != null) {
                                    // The avatar value is a path appended to the image host prefix
                                    // before it is handed to showImage.
                                    showImage(resideMenu.getTitleImg(), "http://p.carcare.example" + entry.getValue().toString());
                                }
                            }

                        }

                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(Throwable t, int errorNo, String strMsg) {
                super.onFailure(t, errorNo, strMsg);
                Log.i("TAG", strMsg + "*********menuinfofailed");
            }
        });

    }

    private void loadImageByVolley(String imageUrl) {
        CircleImageView image = resideMenu.getTitleImg();
        RequestQueue requestQueue = Volley.newRequestQueue(this);
        ImageLoader imageLoader = new ImageLoader(requestQueue, new ImageLoader.ImageCache() {
            @Override
            public void putBitmap(String url, Bitmap bitmap) {
            }

            @Override
            public Bitmap getBitmap(String url) {
                return null;
            }
        });
        ImageLoader.ImageListener listener = ImageLoader.getImageListener(image, R.drawable.default_avatar, R.drawable.default_avatar);
        imageLoader.get(imageUrl, listener);
    }

    /**
     * Opening the menu pauses the banner scroll and reloads the header 2000 ms later; closing
     * restarts the scroll.
     */
    private ResideMenu.OnMenuListener menuListener = new ResideMenu.OnMenuListener() {
        @Override
        public void openMenu() {
            vp_pattern.stopAutoScroll();
            // Handler created on the main thread, so setResideMenuInfo runs on the UI thread.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    setResideMenuInfo();
                }
            }, 2000);

        }

        @Override
        public void closeMenu() {
            // Auto-scroll interval is unchanged, since it was only paused in openMenu.
            vp_pattern.startAutoScroll();
        }
    };

    /**
     * Shows an image from a local cache folder when present, otherwise downloads it into that
     * folder and shows it. The cache name is the last URL segment: for example, ".../a/b/pic.png"
     * gives "pic.png".
     */
    private void showImage(final ImageView imageView, final String url) {
        // A URL ending in "/" yields no empty trailing element from split, so the last non-empty
        // segment is used.
        String[] strArray = url.split("/");
        final String fileName = strArray[strArray.length - 1];
        // Tag records the latest URL for this view, so an older download finishing late does not
        // overwrite a newer image.
        imageView.setTag(url);
        File file = new File(getCacheDir().getAbsolutePath() + "/car_brand_cache");
        if (!file.exists()) {
            file.mkdirs();
        }
        // Cache hit decodes with sample size 10; a fresh download decodes with 8.
        if (new File(file.getAbsolutePath() + fileName).exists()) {
            Bitmap bmp = getReduceBitmap(file.getAbsolutePath() + fileName, 10);
            imageView.setImageBitmap(bmp);
        } else {
            http.download(url, file.getAbsolutePath() + fileName, new AjaxCallBack<File>() {

                @Override
                public void onSuccess(final File file) {
                    super.onSuccess(file);
                    Log.i("tag", "download_suc");
                    // Applied only if the view still wants this URL; otherwise the file stays on
                    // disk for the next call.
                    if (url.equals(imageView.getTag())) {
                        imageView.setImageBitmap(getReduceBitmap(file.getAbsolutePath(), 8));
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
     * Decodes a file shrunk on each side by the sample size. For example, 8 turns an 800x600 image
     * into 100x75, 1/64 of the pixels. The decoder may round a size like 10 down to a power of
     * two.
     */
    private Bitmap getReduceBitmap(String filePath, int scale) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = scale;//图片高宽度都缩小为原来的1/scale
        // 读取时设置解码参数
        options.inJustDecodeBounds = false;
        // decodeFile returns null when the file can't be decoded, and the ImageView is then given
        // null.
        return BitmapFactory.decodeFile(filePath, options);
    }

    /**
     * Builds one full-size ImageView per banner, loads each image through FinalBitmap and attaches
     * the adapter once every view is in iv_data.
     */
    private void setMidViewPager(int length) {
        FinalBitmap bitmap = FinalBitmap.create(this);
        for (int i = 0; i < length; i++) {
            ImageView iv_vp_pattern = new ImageView(this);
            iv_vp_pattern.setScaleType(ImageView.ScaleType.FIT_XY);
            iv_vp_pattern.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            // Each listener keeps its own index, so banner i opens entry i's url.
            iv_vp_pattern.setOnClickListener(new mOnClickListner(i));
            try {
                // A banner without "image" is still added below, so views keep lining up with
                // array positions.
                bitmap.display(iv_vp_pattern, array.getJSONObject(i).getString("image"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
            iv_data.add(iv_vp_pattern);
        }
        // The adapter reads iv_data, so it is set only after the loop has filled the list.
        vp_pattern.setAdapter(pagerAdapter);
    }

    /**
     * Opens the banner's "url" in StartupWebActivity; if that entry has no url, the exception is
     * logged and nothing opens.
     */
    public class mOnClickListner implements View.OnClickListener {
        private int index;

        mOnClickListner(int index) {
            this.index = index;
        }

        @Override
        public void onClick(View view) {
            Intent intent = new Intent(IndexActivity.this, StartupWebActivity.class);
            try {
                // Reads the array at tap time, using the index captured when the view was built.
                intent.putExtra("url", array.getJSONObject(index).getString("url"));
                startActivity(intent);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Pager adapter whose pages are the prebuilt views in iv_data; the view itself serves as the
     * page key.
     */
    public class MyPagerAdaptar extends PagerAdapter {

        @Override
        public int getCount() {
            // Null check keeps the count at 0 even if the adapter is queried before iv_data
            // exists.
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
        public boolean isViewFromObject(View view, Object o) {
            // Identity check, matching the view returned from instantiateItem.
            return view == o;
        }
    }

    /**
     * Acts only on MESSAGE_RECEIVED_ACTION and reads the message and extras strings, adding extras
     * to the text only when ExampleUtil.isEmpty says it is not empty.
     */
    public class MessageReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (MESSAGE_RECEIVED_ACTION.equals(intent.getAction())) {
                String messge = intent.getStringExtra(KEY_MESSAGE);
                String extras = intent.getStringExtra(KEY_EXTRAS);
                StringBuilder showMsg = new StringBuilder();
                showMsg.append("message : " + messge + "\n");
                if (!ExampleUtil.isEmpty(extras)) {
                    showMsg.append("extras : " + extras + "\n");
                }

            }
        }
    }

}
