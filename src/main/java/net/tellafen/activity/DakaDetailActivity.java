/*
 * Loads one mechanic's details from the server, shows them, and lets the user book a repair with
 * that mechanic. initView builds the title bar, a blocking loading dialog, the tag group with a
 * fixed "更多" tag, and one FinalHttp client that carries the user's token. It then starts
 * setDakaDetail and setCar. The detail response fills the views and stores the mechanic id, shop
 * id, phone and coordinates in fields that onClick later reads to open other screens. The car and
 * booking time come back through onActivityResult, and the returned orderId is what the pay button
 * needs.
 */
package net.tellafen.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.List;

import me.kaede.tagview.OnTagClickListener;
import me.kaede.tagview.Tag;
import me.kaede.tagview.TagView;

import net.tsz.afinal.FinalActivity;
import net.tsz.afinal.FinalBitmap;
import net.tsz.afinal.FinalHttp;
import net.tsz.afinal.annotation.view.ViewInject;
import net.tsz.afinal.http.AjaxCallBack;
import net.tsz.afinal.http.AjaxParams;
import net.tellafen.R;
import net.tellafen.classbean.TagBean;
import net.tellafen.customview.CustomTitleView;
import net.tellafen.helper.CommonTools;
import net.tellafen.helper.JsonParser;
import net.tellafen.utils.ACache;
import net.tellafen.utils.ToastUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 大咖详情界面
 */
public class DakaDetailActivity extends FinalActivity{
    @ViewInject(id = R.id.daka_level)
    TextView daka_level;
    @ViewInject(id = R.id.daka_shop)
    TextView daka_shop;
    @ViewInject(click = "onClick", id = R.id.ll_goevadetail)
    LinearLayout ll_goevadetail;
    @ViewInject(click = "onClick", id = R.id.ll_goshop)
    LinearLayout ll_goshop;
    @ViewInject(click = "onClick", id = R.id.ll_shopphone)
    LinearLayout ll_shopphone;
    @ViewInject(click = "onClick", id = R.id.ll_navigation)
    LinearLayout ll_navigation;
    @ViewInject(click = "onClick", id = R.id.rl_toselectcar)
    RelativeLayout rl_toselectcar;
    @ViewInject(click = "onClick", id = R.id.rl_booktime)
    RelativeLayout rl_booktime;
    @ViewInject(click = "onClick", id = R.id.ll_goaddtag)
    LinearLayout ll_goaddtag;
    @ViewInject(click = "onClick", id = R.id.btn_booking)
    Button btn_booking;
    /**
     * Unlike the injected views, this is looked up by hand in initView, so it is null until
     * initView runs.
     */
    private TagView tg_group;
    @ViewInject(id = R.id.tv_orderid)
    TextView tv_orderid;
    @ViewInject(id = R.id.tv_dakarenzheng)
    TextView tv_dakarenzheng;
    @ViewInject(id = R.id.tv_dakagoodev)
    TextView tv_dakagoodev;
    @ViewInject(id = R.id.tv_dakamidev)
    TextView tv_dakamidev;
    @ViewInject(id = R.id.tv_dakalowev)
    TextView tv_dakalowev;
    @ViewInject(id = R.id.tv_dakacontent)
    TextView tv_dakacontent;
    @ViewInject(id = R.id.et_fixdetail)
    EditText et_fixdetail;
    @ViewInject(id = R.id.tv_dakarate)
    TextView tv_dakarate;
    @ViewInject(id = R.id.tv_zanwu)
    TextView tv_zanwu;
    @ViewInject(id = R.id.tv_introduction)
    TextView tv_introduction;
    @ViewInject(id = R.id.ll_progress)
    LinearLayout ll_progress;
    @ViewInject(id = R.id.progressbar)
    ProgressBar progressbar;
    @ViewInject(id = R.id.tv_defaultcar)
    TextView tv_defaultcar;
    @ViewInject(id = R.id.tv_dakajishiname)
    TextView tv_dakajishiname;
    @ViewInject(id = R.id.iv_dakaavatar)
    ImageView iv_dakaavatar;
    @ViewInject(id = R.id.tv_booktime)
    TextView tv_booktime;
    @ViewInject(id = R.id.tv_price)
    TextView tv_price;
    @ViewInject(id = R.id.rl_booksuc)
    RelativeLayout rl_booksuc;
    @ViewInject(id = R.id.rl_v)
    RelativeLayout rl_v;
    /**
     * All four stay null until setDakaDetail succeeds; onClick checks shopId and dakaId for null
     * before using them.
     */
    private String shopPhone, dakaId, shopId, orderId;
    /**
     * Set only by the time picker result; while it is null, booking is refused with a prompt for
     * the time.
     */
    private String bookTime;
    /**
     * Filled by the car picker result or by setDefaultCar; orderInsert sends the "carId" cache
     * entry, not this field.
     */
    private String carId;
    /**
     * Kept as the server's strings and passed unchanged as the "x" and "y" extras to
     * RouteActivity.
     */
    private String locationX, locationY;
    /**
     * Shared client whose x-token header is set once in initView; the detail, default-car and
     * order requests all use it.
     */
    private FinalHttp http;
    private ProgressDialog progressDialog;
    /**
     * Cache read for "carNum", "carbrand", "carmodel" (the car label) and "carId" (the booking
     * check and the order request).
     */
    private ACache mCache;
    /**
     * Parsed tag beans; each request that fills it reads entry i together with JSON element i, so
     * both must keep the same order.
     */
    private List<TagBean> list;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dakadetail);
        // initView reads views from the layout, so it must run after setContentView.
        initView();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only RESULT_OK is handled, so a cancelled picker keeps the previous car or time.
        if (resultCode == Activity.RESULT_OK) {
            // Code 0 is the car list opened from rl_toselectcar; code 1 is the time picker opened
            // from rl_booktime.
            if (requestCode == 0) {
                // The car picker returns its fields in a "car" bundle; the label joins number,
                // brand, model and color with single spaces.
                Bundle bundle = data.getBundleExtra("car");
                tv_defaultcar.setText(bundle.getString("number") + " " +
                        bundle.getString("brand") + " " +
                        bundle.getString("model") + " " +
                        bundle.getString("color"));
                carId = bundle.getString("carId");
            } else if (requestCode == 1) {
                tv_booktime.setText(data.getStringExtra("time"));
                // The same string is shown and stored; once stored it passes the booking null
                // check and is sent as orderTime.
                bookTime = data.getStringExtra("time");
            }
        }
    }

    private void initView() {
        CustomTitleView customTitle = (CustomTitleView) findViewById(R.id.customTitle);
        customTitle.setIv_title_title("技师详情");
        // The left title button behaves exactly like the system back action.
        customTitle.getIv_left_button().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DakaDetailActivity.this.onBackPressed();
            }
        });
        // Placeholder text from the launching screen; setDakaDetail replaces it with area and
        // distance when the response has "distance".
        tv_dakacontent.setText(getIntent().getStringExtra("dakacontent"));
        // Cannot be dismissed by tapping outside; setDakaDetail closes it on a result, an error, a
        // parse failure or a network failure.
        progressDialog = new ProgressDialog(this);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setMessage("加载大咖信息中");
        progressDialog.show();

        iv_dakaavatar.requestFocus();

        tg_group = (TagView) findViewById(R.id.tg_group);
        // Added before any server tags, so this gray tag comes first in the group.
        Tag tag = new Tag("更多");
        tag.tagTextColor = Color.parseColor("#ffffff");
        tag.layoutColor = getResources().getColor(R.color.color_gray);
        tag.tagTextSize = 12;
        tag.isDeletable = false;
        // Any tag tap, not only "更多", opens DakaTagActivity; dakaId is null if the detail has not
        // loaded yet.
        tg_group.setOnTagClickListener(new OnTagClickListener() {
            @Override
            public void onTagClick(Tag tag, int position) {
                Intent intentTag = new Intent(DakaDetailActivity.this, DakaTagActivity.class);
                intentTag.putExtra("dakaId", dakaId);
                startActivity(intentTag);
            }
        });
        tg_group.addTag(tag);

        http = new FinalHttp();

        // Because the header is set on the shared client, every request made through http carries
        // the token.
        http.addHeader("x-token", CommonTools.getUserToken(this));

        mCache = ACache.get(this);
        // The detail request is asynchronous, while setCar reads the cache synchronously, so the
        // cached car label appears before the mechanic data.
        setDakaDetail();
        setCar();
    }

    /**
     * Fetches the mechanic's labels for dakaId with its own client, which carries the same token
     * header. It appends them after the tags already in the group and does not clear them first.
     */
    private void loadTag() {
        FinalHttp http = new FinalHttp();
        http.addHeader("x-token", CommonTools.getUserToken(this));
        AjaxParams params = new AjaxParams();
        params.put("mechanicId", dakaId);
        http.post("https://carservice.example/api/3.0/mechanic-label-list", params, new AjaxCallBack<String>() {
            @Override
            public void onSuccess(String s) {
                super.onSuccess(s);
                Log.i("TAG", s + "***taglistsucceed");
                try {
                    JSONObject jsonObject = new JSONObject(s);
                    if (jsonObject.has("result")) {
                        JSONArray array = jsonObject.getJSONObject("result").getJSONArray("labels");
                        // An empty label array leaves the tag group untouched.
                        if (array == null || array.length() == 0) {
                        } else {
                            list = JsonParser.parseJSONTag(array.toString());
                            for (int i = 0; i < array.length(); i++) {
                                Tag tag;
                                // A support count of "0" shows only the name; otherwise name, two
                                // spaces and count, e.g. name "A" with count "3" becomes "A  3".
                                if (array.getJSONObject(i).getString("supportCount").equals("0")) {
                                    tag = new Tag(array.getJSONObject(i).getString("labelName"));
                                } else {
                                    tag = new Tag(list.get(i).getLabelName() + "  " + list.get(i).getSupportCount());
                                }
                                tag.tagTextColor = Color.parseColor("#ffffff");
                                // Server labels are blue, while the fixed "更多" tag is gray.
                                tag.layoutColor = getResources().getColor(R.color.color_common_blue);
                                tag.tagTextSize = 12;
                                tag.isDeletable = false;
                                tg_group.addTag(tag);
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
                Log.i("TAG", strMsg + "******taginsertfailed");
                // Failure only logs and shows a retry toast; the tag group keeps whatever it had.
                ToastUtil.show(DakaDetailActivity.this, "可能是网络开小差了,请重试~");
            }
        });
    }

    /**
     * Shows the cached car only when all three entries exist; otherwise the label keeps its layout
     * text. The cache label has no color, unlike the picker's four-part label.
     */
    private void setCar() {
        if (mCache.getAsString("carNum") != null &&
                mCache.getAsString("carbrand") != null &&
                mCache.getAsString("carmodel") != null) {
            tv_defaultcar.setText(mCache.getAsString("carNum") + " " +
                    mCache.getAsString("carbrand") + " " +
                    mCache.getAsString("carmodel"));
        }
    }

    private void setDefaultCar() {
        // Posts with no parameters; the server picks the default car from the token header.
        http.post("https://carservice.example/api/3.0/car-default", new AjaxCallBack<String>() {
            @Override
            public void onSuccess(String s) {
                super.onSuccess(s);
                Log.i("TAG", s + "****defaultcarsucceed");
                try {
                    JSONObject jsonObject = new JSONObject(s);
                    if (jsonObject.has("result")) {
                        JSONObject car = jsonObject.getJSONObject("result").getJSONObject("defaultCar");
                        // Sets both the car id and the label; a missing key throws before the
                        // label is set and is only printed.
                        carId = car.getString("carId");
                        tv_defaultcar.setText(car.getString("number") + " " +
                                car.getString("brand") + " " +
                                car.getString("model") + " " +
                                car.getString("color"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(Throwable t, int errorNo, String strMsg) {
                super.onFailure(t, errorNo, strMsg);
                // A failure is only logged, and the car label is not changed.
                Log.i("TAG", strMsg + "****defaultcarfailed");
            }
        });
    }

    private void setDakaDetail() {
        AjaxParams params = new AjaxParams();
        // The mechanic id comes from the "id" extra, while the "dakaId" field is filled later from
        // the response.
        Log.i("TAG", getIntent().getStringExtra("id") + "********dakaid");
        params.put("mechanicId", getIntent().getStringExtra("id"));
        http.post("https://carservice.example/api/3.0/mechanic-detail", params, new AjaxCallBack<String>() {
            @Override
            public void onSuccess(String s) {
                super.onSuccess(s);
                Log.i("TAG", s + "******dakadetail******succeed");
                try {
                    JSONObject jsonObject = new JSONObject(s);
                    if (jsonObject.has("result")) {
                        JSONObject object = jsonObject.getJSONObject("result").getJSONObject("mechanic");
                        if (object != null) {
                            if (object.has("distance")) {
                                // Area and distance are joined by a space and replace the
                                // placeholder; without "distance" the placeholder stays.
                                tv_dakacontent.setText(object.getString("area") + " " + object.getString("distance"));
                            }
                            // getString throws JSONException for a missing key, which skips every
                            // later step and goes to the catch, leaving the rest unset.
                            daka_level.setText(object.getString("level"));
                            daka_shop.setText(object.getString("shopName"));
                            tv_dakarate.setText(object.getString("goodrate"));
                            tv_introduction.setText(object.getString("experience"));
                            tv_dakagoodev.setText("好评\n" + object.getString("goodrateHigh"));
                            tv_dakamidev.setText("中评\n" + object.getString("goodrateNormal"));
                            tv_dakalowev.setText("差评\n" + object.getString("goodrateLow"));

                            // Without a "v" field the whole verification row is hidden.
                            if (object.has("v")) {
                                tv_dakarenzheng.setText(object.getString("v"));
                            } else {
                                rl_v.setVisibility(View.GONE);
                            }
                            tv_price.setText(object.getString("price"));
                            tv_dakajishiname.setText(object.getString("name"));
                            // From here on, the shop, phone, navigation and tag actions in onClick
                            // have the values they need.
                            dakaId = object.getString("mechanicId");
                            shopPhone = object.getString("shopPhone");
                            locationX = object.getString("locationX");
                            locationY = object.getString("locationY");
                            shopId = object.getString("shopId");
                            JSONArray array = object.getJSONArray("labels");
                            if (array != null) {
                                // An empty list removes every tag, including "更多", and shows the
                                // tv_zanwu placeholder.
                                if (array.length() == 0) {
                                    tg_group.removeAllTags();
                                    tv_zanwu.setVisibility(View.VISIBLE);
                                } else {
                                    list = JsonParser.parseJSONTag(array.toString());
                                    for (int i = 0; i < array.length(); i++) {
                                        Tag tag;
                                        // Same labeling rule as loadTag: the count is appended
                                        // only when it is not "0".
                                        if (list.get(i).getSupportCount().equals("0")) {
                                            tag = new Tag(list.get(i).getLabelName());
                                        } else {
                                            tag = new Tag(list.get(i).getLabelName() + "  " + list.get(i).getSupportCount());
                                        }
                                        tag.tagTextColor = Color.parseColor("#ffffff");
                                        tag.layoutColor = getResources().getColor(R.color.color_common_blue);
                                        tag.tagTextSize = 12;
                                        tag.isDeletable = false;
                                        tg_group.addTag(tag);
                                    }
                                }
                            }
                            FinalBitmap bitmap = FinalBitmap.create(DakaDetailActivity.this);
                            // FinalBitmap loads the avatar from the returned address into the
                            // image view asynchronously.
                            bitmap.display(iv_dakaavatar, object.getString("avatar"));
                        }
                        progressDialog.dismiss();
                    } else if (jsonObject.has("error")) {
                        // The same response string is parsed again to read error.message, which is
                        // then shown as a toast.
                        JSONObject error = new JSONObject(s);
                        String msg = error.getJSONObject("error").getString("message");
                        ToastUtil.show(DakaDetailActivity.this, "" + msg);
                        progressDialog.dismiss();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    progressDialog.dismiss();
                }
            }

            @Override
            public void onFailure(Throwable t, int errorNo, String strMsg) {
                super.onFailure(t, errorNo, strMsg);
                Log.i("TAG", strMsg + "******dakadetail******failed");
                progressDialog.dismiss();
                ToastUtil.show(DakaDetailActivity.this, "可能是网络开小差了,请重试~");
            }
        });
    }

    /**
     * Sends the cached car id, the mechanic id, the chosen time and the typed problem text. The
     * caller in onClick has already checked that none of the first three is null and the text is
     * not empty.
     */
    private void orderInsert() {
        AjaxParams params = new AjaxParams();
        params.put("carId", mCache.getAsString("carId"));
        params.put("mechanicId", dakaId);
        params.put("orderTime", bookTime);
        params.put("problem", et_fixdetail.getText().toString());
        http.post("https://carservice.example/api/3.0/fix-order-insert", params, new AjaxCallBack<String>() {
            @Override
            public void onSuccess(String s) {
                super.onSuccess(s);
                Log.i("TAG", s + "***orderinsertsucceed");
                try {
                    JSONObject jsonObject = new JSONObject(s);
                    if (jsonObject.has("result")) {
                        // Success shows the booking panel with the returned "sn" as the visible
                        // order number. It keeps "orderId" for the pay button.
                        rl_booksuc.setVisibility(View.VISIBLE);
                        ll_progress.setVisibility(View.GONE);
                        tv_orderid.setText(jsonObject.getJSONObject("result").getString("sn"));
                        orderId = jsonObject.getJSONObject("result").getString("orderId");
                    } else if (jsonObject.has("error")) {
                        JSONObject error = new JSONObject(s);
                        String msg = error.getJSONObject("error").getString("message");
                        ToastUtil.show(DakaDetailActivity.this, "" + msg);
                        ll_progress.setVisibility(View.GONE);
                        // A "请先登录" error message opens LoginActivity after the toast; all other
                        // errors only toast.
                        if ("请先登录".equals(msg)) {
                            Intent itLogin = new Intent(DakaDetailActivity.this, LoginActivity.class);
                            startActivity(itLogin);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    // Every outcome hides the progress view, so the user can press booking again
                    // after a failure.
                    ll_progress.setVisibility(View.GONE);
                }
            }

            @Override
            public void onFailure(Throwable t, int errorNo, String strMsg) {
                super.onFailure(t, errorNo, strMsg);
                Log.i("TAG", strMsg + "******orderinsertfailed");
                ToastUtil.show(DakaDetailActivity.this, "可能是网络开小差了,请重试~");
                ll_progress.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Handles clicks for the views whose ViewInject annotation names this method; each case reads
     * fields that the detail response or the pickers filled in.
     */
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.ll_goevadetail:
                Intent intentEvaDetail = new Intent(this, DakaEvaluationDetailActivity.class);
                intentEvaDetail.putExtra("dakaId", dakaId);
                startActivity(intentEvaDetail);
                break;
            case R.id.ll_goshop:
                // shopId is null until the detail response arrives, so an early tap only shows a
                // reload toast.
                if (shopId == null) {
                    ToastUtil.show(DakaDetailActivity.this, "页面载入失败,请重试~");
                    break;
                }
                Intent intentShop = new Intent(this, ShopDetailActivity.class);
                intentShop.putExtra("shopId", shopId);
                startActivity(intentShop);
                break;
            case R.id.ll_shopphone:
                // ACTION_CALL dials straight away instead of opening the dialer, which on Android
                // needs the CALL_PHONE permission.
                Intent intentPhone = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + shopPhone));
                startActivity(intentPhone);
                break;
            case R.id.ll_navigation:
                Intent intent = new Intent(this, RouteActivity.class);
                // Both coordinates must be present; otherwise a toast reports that the location
                // could not be loaded.
                if (locationY != null && locationX != null) {
                    intent.putExtra("x", locationX);
                    intent.putExtra("y", locationY);
                    startActivity(intent);
                } else {
                    ToastUtil.show(this, "获取位置信息失败");
                }
                break;
            case R.id.rl_toselectcar:
                Intent intentCar = new Intent(this, RepairCarListActivity.class);
                // Passes the "fromdakalist" flag as true; request code 0 routes the returned car
                // through onActivityResult.
                intentCar.putExtra("fromdakalist", true);
                startActivityForResult(intentCar, 0);
                break;
            case R.id.rl_booktime:
                Intent intentBook = new Intent(this, BookRepairTimeActivity.class);
                // Request code 1 routes the chosen time back to tv_booktime and bookTime.
                startActivityForResult(intentBook, 1);
                break;
            case R.id.ll_goaddtag:
                Intent intentTag = new Intent(this, DakaTagActivity.class);
                intentTag.putExtra("dakaId", dakaId);
                startActivity(intentTag);
                break;
            case R.id.btn_booking:
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                // The keyboard is hidden before checking, so toasts and the progress view are not
                // covered.
                imm.hideSoftInputFromWindow(et_fixdetail.getWindowToken(), 0);
                // The progress view is shown first; each failing check below hides it again, and
                // only orderInsert's callbacks hide it on the valid path.
                ll_progress.setVisibility(View.VISIBLE);

                // The problem description, booking time, car and mechanic are all required
                if (TextUtils.isEmpty(et_fixdetail.getText())) {
                    ToastUtil.show(this, "请填写您的爱车出现的状况~");
                    ll_progress.setVisibility(View.GONE);
                } else if (bookTime == null || dakaId == null || mCache.getAsString("carId") == null) {
                    if (bookTime == null) {
                        ToastUtil.show(this, "请填写预约时间~");
                        ll_progress.setVisibility(View.GONE);
                    } else if (mCache.getAsString("carId") == null) {
                        ToastUtil.show(this, "请填写您的车型~");
                        ll_progress.setVisibility(View.GONE);
                    } else {
                        ToastUtil.show(this, "请补全您的订单信息~");
                        ll_progress.setVisibility(View.GONE);
                    }
                } else {
                    orderInsert();
                }
                break;
            case R.id.btn_topay:
                // orderId is set only by a successful orderInsert; without it the booking panel is
                // closed and the user is told to retry.
                if (orderId == null) {
                    rl_booksuc.setVisibility(View.GONE);
                    ToastUtil.show(this, "预约未成功,请重试~");
                } else {
                    // The order screen receives the id together with "isOrder" set to true.
                    Intent intentPay = new Intent(this, OrderItemRepairCarActivity.class);
                    intentPay.putExtra("orderId", orderId);
                    intentPay.putExtra("isOrder", true);
                    startActivity(intentPay);
                }
                break;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Keys are swallowed while the booking-success panel is shown
        if (rl_booksuc.isShown()) {
            return false;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }
}
