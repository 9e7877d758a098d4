/*
 * Shows one repair shop's details, photos and reviews for the shop id passed in the "shopId"
 * intent extra. initView starts three independent token-authenticated POST requests. The detail
 * callback fills the text views and stores the phone and coordinates that onClick later uses for
 * calling and routing. The photo callback fills up to four image views, and the review callback
 * loads the list and stretches the ListView so all its rows are laid out inside the ScrollView.
 * The detail and review callbacks share one progress dialog and each dismisses it, while the photo
 * request leaves it alone; a RESULT_OK from the review form reloads the reviews.
 */
package net.tellafen.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import net.tsz.afinal.FinalActivity;
import net.tsz.afinal.FinalBitmap;
import net.tsz.afinal.FinalHttp;
import net.tsz.afinal.annotation.view.ViewInject;
import net.tsz.afinal.http.AjaxCallBack;
import net.tsz.afinal.http.AjaxParams;
import net.tellafen.R;
import net.tellafen.classbean.ShopEvaBean;
import net.tellafen.customview.CustomTitleView;
import net.tellafen.helper.CommonTools;
import net.tellafen.helper.JsonParser;
import net.tellafen.utils.ToastUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ShopDetailActivity extends FinalActivity {
    @ViewInject(id = R.id.tv_shopname)
    TextView tv_shopname;
    @ViewInject(id = R.id.tv_shopaddress)
    TextView tv_shopaddress;
    @ViewInject(id = R.id.tv_shopphone)
    TextView tv_shopphone;
    @ViewInject(id = R.id.tv_opentime)
    TextView tv_opentime;
    @ViewInject(id = R.id.tv_evaluation, click = "onClick")
    TextView tv_evaluation;
    @ViewInject(id = R.id.lv_shopeva)
    ListView lv_shopeva;
    @ViewInject(id = R.id.tv_serviceitem)
    TextView tv_serviceitem;
    @ViewInject(id = R.id.rl_goshop, click = "onClick")
    RelativeLayout rl_goshop;
    @ViewInject(id = R.id.scrollview)
    ScrollView scrollview;
    @ViewInject(id = R.id.tv_rate)
    TextView tv_rate;
    private ProgressDialog progressDialog;
    /**
     * phone, locationX and locationY stay null until the detail response is parsed, and onClick
     * checks for null before using them. shopId is set from the intent in initView.
     */
    private String phone, locationX, locationY, shopId;
    /**
     * Null until the first non-empty review response. The adapter treats null as zero rows, and
     * each reload replaces the whole list.
     */
    private List<ShopEvaBean> list;
    private mShopEvaAdapter shopEvaAdapter;
    @ViewInject(id = R.id.img1)
    ImageView img1;
    @ViewInject(id = R.id.img2)
    ImageView img2;
    @ViewInject(id = R.id.img3)
    ImageView img3;
    @ViewInject(id = R.id.img4)
    ImageView img4;
    /**
     * Photo slots in display order: photo i from the response goes to img.get(i).
     */
    private List<ImageView> img;
    @ViewInject(id = R.id.iv_shopimg)
    ImageView iv_shopimg;
    private FinalBitmap bitmap;
    @ViewInject(id = R.id.iv_makecall, click = "onClick")
    ImageView iv_makecall;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_shopdetail);
        initView();
    }

    //接收评论数据 刷新列表
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The only screen started for a result here is the evaluation form (request code 0), so
        // the request code is not checked.
        if (resultCode == RESULT_OK) {
            getShopEva();
        }
    }

    private void initView() {
        ///自定义的导航栏
        CustomTitleView customTitle = (CustomTitleView) findViewById(R.id.customTitle);
        customTitle.setIv_title_title("店铺详情");
        customTitle.getIv_left_button().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        customTitle.getTvRightButton().setBackgroundResource(R.drawable.btn_bgappraise);
        customTitle.getTvRightButton().setText("我要评价");
        customTitle.getTvRightButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ShopDetailActivity.this, ShopEvaluationActivity.class);
                intent.putExtra("shopId", shopId);
                // Request code 0; a RESULT_OK coming back from the form is handled in
                // onActivityResult by reloading the reviews.
                startActivityForResult(intent, 0);
            }
        });
        img = new ArrayList<ImageView>();
        img.add(img1);
        img.add(img2);
        img.add(img3);
        img.add(img4);
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("请稍后");
        // Shown before any request starts; whichever of the detail or review callbacks finishes
        // first hides it.
        progressDialog.show();
        bitmap = FinalBitmap.create(this);
        // Must be read before getShopEva and getShopPhoto, which put shopId into their parameters.
        // getShopDetail reads the extra itself.
        shopId = getIntent().getStringExtra("shopId");//获取上个页面传递过来的店铺id
        // Created before any response arrives. It reads the list field on every call, so it can
        // exist while the list is still null.
        shopEvaAdapter = new mShopEvaAdapter();
        getShopDetail();//获取店铺详情
        getShopEva();//获取店铺评论
        getShopPhoto();//店铺图片
    }

    //店铺照片
    private void getShopPhoto() {
        FinalHttp finalHttp = new FinalHttp();
        finalHttp.addHeader("x-token", CommonTools.getUserToken(this)); //头部加token
        AjaxParams ajaxParams = new AjaxParams();
        ajaxParams.put("shopId", shopId);
        finalHttp.post("https://carwash.example/api/3.0/repair-shop-photo-list", ajaxParams, new AjaxCallBack<String>() {
            @Override
            public void onSuccess(String t) {
                super.onSuccess(t);
                Log.i("TAG", t + "***shopphotosucceed");
                try {
                    JSONObject object = new JSONObject(t);
                    if (object.has("result")) {
                        JSONArray array = object.getJSONObject("result").getJSONArray("photos");
                        if (array != null && array.length() != 0) {
                            // Bounded by both the response size and the four slots: 6 photos fill
                            // img1 to img4 and drop the rest, while 2 photos fill img1 and img2
                            // and leave the other two unchanged.
                            for (int i = 0; i < array.length() && i < img.size(); i++) {
                                bitmap.display(img.get(i), array.getJSONObject(i).getString("photo"));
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
                Log.i("TAG", strMsg + "***shopphotofailed");
            }
        });
    }

    /**
     * Bound by the click attributes of the ViewInject annotations on tv_evaluation, iv_makecall
     * and rl_goshop.
     */
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_evaluation:
                Intent intent = new Intent(this, ShopEvaluationListActivity.class);
                intent.putExtra("shopId", shopId);
                startActivity(intent);
                break;
            case R.id.iv_makecall:
                // Before the detail response has arrived, a tap does nothing. ACTION_CALL places
                // the call directly rather than opening the dialer.
                if (phone != null) {
                    Intent intentPhone = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + phone));
                    startActivity(intentPhone);
                }
                break;
            case R.id.rl_goshop:
                Intent intentRoute = new Intent(this, RouteActivity.class);
                intentRoute.putExtra("fromshop", true);
                //传递经纬度
                if (locationY != null && locationX != null) {
                    intentRoute.putExtra("x", locationX);
                    intentRoute.putExtra("y", locationY);
                    startActivity(intentRoute);
                } else {
                    ToastUtil.show(this, "获取位置信息失败");
                }
                break;
        }
    }

    //listview高度
    public void setListViewHeightBasedOnChildren(ListView listView) {
        if (shopEvaAdapter != null) {
            int totalHeight = 0;
            for (int i = 0; i < shopEvaAdapter.getCount(); i++) {
                // shopEvaAdapter.getCount()返回数据项的数目
                View listItem = shopEvaAdapter.getView(i, null, listView);
                listItem.measure(0, 0);
                totalHeight += listItem.getMeasuredHeight();
            }

            ViewGroup.LayoutParams params = listView.getLayoutParams();
            params.height = totalHeight
                    + (listView.getDividerHeight() * (shopEvaAdapter.getCount() - 1));

            listView.setLayoutParams(params);
        }
    }

    //店铺评论列表
    private void getShopEva() {
        FinalHttp finalHttp = new FinalHttp();
        finalHttp.addHeader("x-token", CommonTools.getUserToken(this)); //头部加token
        AjaxParams ajaxParams = new AjaxParams();
        ajaxParams.put("shopId", shopId);
        // Only the first page is requested. The "rowCount" from the response labels tv_evaluation
        // with the total, and tapping it opens the full list screen.
        ajaxParams.put("page", "1");
        finalHttp.post("https://carwash.example/api/3.0/repair-shop-evaluation-list", ajaxParams, new AjaxCallBack<String>() {
            @Override
            public void onSuccess(String t) {
                super.onSuccess(t);
                Log.i("TAG", t + "***shopevasucceed");
                try {
                    JSONObject object = new JSONObject(t);
                    if (object.has("result")) {
                        JSONArray array = object.getJSONObject("result").getJSONArray("list");
                        // An empty response leaves the earlier list, adapter and label as they
                        // were.
                        if (array != null && array.length() != 0) {
                            list = JsonParser.parseJSONShopEva(array.toString());
                            // Setting the adapter again makes the ListView query getCount for the
                            // new list.
                            lv_shopeva.setAdapter(shopEvaAdapter);
                            tv_evaluation.setText("评论(" + object.getJSONObject("result").getString("rowCount") + ")");
                            // Must run after list is assigned, because the height is derived from
                            // the adapter's rows.
                            setListViewHeightBasedOnChildren(lv_shopeva);
                            scrollview.scrollTo(10, 10);
                        }
                    }
                    // Dismissed on success, on a parse error and on failure, so the dialog never
                    // stays up because of this request.
                    progressDialog.dismiss();
                } catch (JSONException e) {
                    e.printStackTrace();
                    progressDialog.dismiss();
                }
            }

            @Override
            public void onFailure(Throwable t, int errorNo, String strMsg) {
                super.onFailure(t, errorNo, strMsg);
                Log.i("TAG", strMsg + "***shopevafailed");
                progressDialog.dismiss();
            }
        });
    }

    //获取店铺详情
    private void getShopDetail() {
        FinalHttp finalHttp = new FinalHttp();
        finalHttp.addHeader("x-token", CommonTools.getUserToken(this));
        AjaxParams ajaxParams = new AjaxParams();
        ajaxParams.put("shopId", getIntent().getStringExtra("shopId"));
        finalHttp.post("https://carwash.example/api/3.0/repair-shop-detail", ajaxParams, new AjaxCallBack<String>() {@Override
        public void onSuccess(String t) {
            super.onSuccess(t);
            Log.i("TAG", t + "***shopdetailsucceed");
            try {
                JSONObject object = new JSONObject(t);
                if (object.has("result")) {
                    // Any missing key throws JSONException, which leaves the remaining views unset;
                    // the dialog is dismissed in the catch below.
                    object = object.getJSONObject("result").getJSONObject("repairShop");
                    tv_shopname.setText(object.getString("shopName"));
                    tv_opentime.setText("营业时间: " + object.getString("openingTime"));
                    tv_shopphone.setText("咨询电话: " + object.getString("phone"));
                    // Kept without the label prefix so it can go straight into the tel: URI.
                    phone = object.getString("phone");
                    tv_shopaddress.setText(object.getString("address"));
                    // Kept as strings and passed unchanged as the "x" and "y" extras to
                    // RouteActivity.
                    locationX = object.getString("locationX");
                    locationY = object.getString("locationY");
                    tv_rate.setText("实力:" + object.getString("abilityRate") + " 服务:" + object.getString("serviceRate") + " 环境:" + object.getString("environmentRate"));
                    bitmap.display(iv_shopimg, object.getString("image"));
                    JSONArray array = object.getJSONArray("serviceProvide");
                    if (array != null && array.length() != 0) {
                        for (int i = 0; i < array.length(); i++) {
                            // append adds to the view's existing text, one service per line, with
                            // a trailing newline after the last item.
                            tv_serviceitem.append(array.getString(i) + "\n");
                        }
                    }
                }
                progressDialog.dismiss();
            } catch (JSONException e) {
                e.printStackTrace();
                progressDialog.dismiss();
            }
        }

            @Override
            public void onFailure(Throwable t, int errorNo, String strMsg) {
                super.onFailure(t, errorNo, strMsg);
                Log.i("TAG", strMsg + "***shopdetailfailed");
                progressDialog.dismiss();
            }
        });
    }


    /**
     * Every method reads the activity's list field directly, so assigning a new list and calling
     * setAdapter shows the new data.
     */
    class mShopEvaAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return list==null?0:list.size();
        }

        @Override
        public Object getItem(int i) {
            return list.get(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            Holder holder;
            if (view == null) {
                holder = new Holder();
                view = getLayoutInflater().inflate(R.layout.listview_item_shopeva, null);
                holder.tv_content = (TextView) view.findViewById(R.id.tv_content);
                holder.tv_creattime = (TextView) view.findViewById(R.id.tv_creattime);
                holder.tv_userName = (TextView) view.findViewById(R.id.tv_userName);
                holder.rb_evironment = (RatingBar) view.findViewById(R.id.rb_evironment);
                holder.rb_strength = (RatingBar) view.findViewById(R.id.rb_strength);
                holder.rb_service = (RatingBar) view.findViewById(R.id.rb_service);
                holder.iv_avatar = (ImageView) view.findViewById(R.id.iv_avatar);
                view.setTag(holder);
            } else {
                holder = (Holder) view.getTag();
            }
            holder.tv_content.setText(list.get(i).getComment());
            holder.tv_creattime.setText(list.get(i).getCreateTime());
            // The rate strings must be whole numbers such as "4"; a value like "4.5" makes
            // Integer.parseInt throw NumberFormatException, which is not caught here.
            holder.rb_evironment.setRating(Integer.parseInt(list.get(i).getEnvironmentRate()));
            holder.rb_service.setRating(Integer.parseInt(list.get(i).getServiceRate()));
            holder.rb_strength.setRating(Integer.parseInt(list.get(i).getAbilityRate()));
            holder.tv_userName.setText(list.get(i).getUser().getNickname());
            // A null avatar clears the image and the tag, so a recycled row shows no earlier
            // user's avatar and a late download for that user's URL is not shown.
            if (list.get(i).getUser().getAvatar() != null) {
                showImage(holder.iv_avatar, list.get(i).getUser().getAvatar());
            } else {
                holder.iv_avatar.setTag(null);
                holder.iv_avatar.setImageDrawable(null);
            }
            return view;
        }

        class Holder {
            TextView tv_content, tv_creattime, tv_userName;
            RatingBar rb_strength, rb_evironment, rb_service;
            ImageView iv_avatar;
        }
    }

    /**
     * Caches each avatar on disk under the last segment of its URL, e.g. ".../u/42.png" gives
     * "42.png". The cache path appends that name directly to the folder path, giving
     * "<cacheDir>/car_brand_cache42.png". A cached file is decoded at once; otherwise it is
     * downloaded asynchronously and shown when the download completes.
     */
    private void showImage(final ImageView imageView, final String url) {
        String[] sourceStrArray = url.split("/");
        String filename = sourceStrArray[sourceStrArray.length - 1];
        // The tag is set before loading so that a download finishing after the row was reused for
        // another URL fails the check in onSuccess and is not shown.
        imageView.setTag(url);

        File cacheFile = new File(getCacheDir().getAbsolutePath() + "/" + "car_brand_cache");
        if (!cacheFile.exists()) {
            cacheFile.mkdirs();
        }
        File hfile = new File(cacheFile.getAbsolutePath() + filename);
        if (hfile.exists()) {
            // On a cache hit the file is decoded on the calling thread with sample size 10. A
            // fresh download uses 8.
            Bitmap bmp = getReduceBitmap(cacheFile.getAbsolutePath() + filename, 10);
            imageView.setImageBitmap(bmp);
        } else {
            FinalHttp finalHttp = new FinalHttp();
            finalHttp.download(url, cacheFile.getAbsolutePath() + filename, new AjaxCallBack<File>() {
                @Override
                public void onSuccess(File t) {
                    super.onSuccess(t);
                    Log.i("tag", "download_suc");
                    if (url.equals(imageView.getTag())) {
                        imageView.setImageBitmap(getReduceBitmap(t.getAbsolutePath(), 8));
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
     * Decodes the file at 1/sampleSize of its width and height. The bounds-only pass is explicitly
     * off, so the full bitmap is returned.
     */
    private Bitmap getReduceBitmap(String filePath, int sampleSize) {
        BitmapFactory.Options ops = new BitmapFactory.Options();
        // BitmapFactory rounds inSampleSize down to a power of two, so 10 and 8 both decode at 1/8
        // of the width and height. For example, 800x800 becomes 100x100. decodeFile returns null
        // if the file cannot be decoded.
        ops.inSampleSize = sampleSize;
        ops.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(filePath, ops);
    }
}
