/*
 * Fetches the user's cars from the server into a swipeable list where at most one row is marked
 * chosen. On confirm, it passes the chosen car's JSON to OrderDataHelper and opens
 * UseCarTimeActivity. The request callbacks, the adapter rows, the delete path and the confirm
 * button all share carList and selection. selection starts at 0, so the first car is chosen; -1
 * means none, and deletions shift it to keep it on the same car. Adding a car opens
 * AddCarInfoActivity for a result, and a RESULT_OK return fetches the list again. A swiped row
 * reveals a delete button that removes the car on the server and then from the local list.
 */
package net.tellafen.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.tsz.afinal.FinalBitmap;
import net.tsz.afinal.FinalHttp;
import net.tsz.afinal.http.AjaxCallBack;
import net.tsz.afinal.http.AjaxParams;
import net.tellafen.R;
import net.tellafen.customview.SwipeView;
import net.tellafen.helper.CommonTools;
import net.tellafen.helper.JsonParser;
import net.tellafen.helper.OrderDataHelper;
import net.tellafen.utils.ToastUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CarListActivity extends Activity {

    private FinalHttp http;
    /**
     * The "list" array of the last successful reply; replaced wholesale on reload and after a
     * delete, and read by position everywhere.
     */
    private JSONArray carList;
    private CarListAdapter carListAdapter;
    private ListView lvCarList;
    private Button btn_confirm;
    /**
     * Index into carList of the chosen car; 0 preselects the first row, and -1 means none is
     * chosen.
     */
    private int selection = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_car_list);

        init();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            getCarList();
        }
    }

    @Override
    protected void onResume() {

        // The shared helper's cancel flag closes this screen on its next resume and is cleared
        // first, so it acts only once.
        if (OrderDataHelper.getInstance(this).isCancel) {
            OrderDataHelper.getInstance(this).isCancel = false;
            finish();
        }

        super.onResume();
    }

    private void init() {

        // Cleared at start-up so that a flag left set earlier does not finish this screen on its
        // first onResume.
        OrderDataHelper.getInstance(getApplicationContext()).isCancel = false;

        TextView tv_title = (TextView) findViewById(R.id.tv_title);
        tv_title.setText("我的车辆列表");

        btn_confirm = (Button) findViewById(R.id.btn_confirm);
        btn_confirm.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // With no car chosen, or the selection past the list's end (no cars), the user is
                // asked to choose one.
                if (selection != -1 && carList != null && selection < carList.length()) {
                    try {
                        Intent itTime = new Intent(CarListActivity.this, UseCarTimeActivity.class);
                        // The whole car object goes to the helper as a JSON string for the next
                        // screen to use.
                        OrderDataHelper.getInstance(CarListActivity.this).setCarJson(carList.getJSONObject(selection).toString());
                        startActivity(itTime);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    ToastUtil.show(CarListActivity.this, "请选择车辆");
                }
            }
        });

        http = new FinalHttp();
        lvCarList = (ListView) findViewById(R.id.lv_car_list);
        getCarList();

    }

    private void getCarList() {

        // The header is set again on every call from the current token, on the one FinalHttp
        // shared with deleteCar.
        http.addHeader("x-token", CommonTools.getUserToken(this));
        AjaxParams params = new AjaxParams();

        http.post("https://carwash.example/api/2.0/car-list", params, new AjaxCallBack<String>() {
            @Override
            public void onSuccess(String t) {

                super.onSuccess(t);
                if (!"".equals(t)) {
                    // Only the first key from JsonParser's map is checked, to tell a "result"
                    // reply from an "error" reply.
                    Map<String, ?> map = JsonParser.parseJSONRegister(t);
                    List<String> mesgList = new ArrayList<>();
                    for (Map.Entry<?, ?> entrymap : map.entrySet()) {

                        String mesgType = entrymap.getKey().toString();
                        mesgList.add(mesgType);

                        Log.d("TAG", mesgList + "");
                    }

                    if ("result".equals(mesgList.get(0))) {
                        try {
                            JSONObject jsonObject = new JSONObject(t);
                            JSONObject result = jsonObject.getJSONObject("result");

                            // Replacing the field is enough for the adapter, because getCount and
                            // getView read carList directly.
                            carList = result.getJSONArray("list");

                            carListAdapter = new CarListAdapter();
                            lvCarList.setAdapter(carListAdapter);

                        } catch (Exception e) {
                            e.printStackTrace();
                        }


                    } else if ("error".equals(mesgList.get(0))) {
                        try {
                            JSONObject jsonObject = new JSONObject(t);
                            JSONObject error = jsonObject.getJSONObject("error");
                            String msg = error.getString("message");
                            ToastUtil.show(CarListActivity.this, msg + "msg");
                            // This message from the server opens the login screen on top of the
                            // list.
                            if ("请先登录".equals(msg)) {
                                Intent itLogin = new Intent(CarListActivity.this, LoginActivity.class);
                                startActivity(itLogin);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();

                        }

                    }

                }
                Log.i("tag", t + "_suc");
            }

            @Override
            public void onFailure(Throwable t, int errorNo, String strMsg) {

                super.onFailure(t, errorNo, strMsg);
                Log.i("tag", strMsg + "_fail");
            }
        });

    }

    /**
     * Builds each row from carList by position; getItem and getItemId return fixed values and are
     * not used for lookup.
     */
    class CarListAdapter extends BaseAdapter {

        @Override
        public int getCount() {

            return carList.length();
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
        public View getView(final int position, View convertView, ViewGroup parent) {

            if (position < carList.length()) {

                // A fresh row is inflated on every call instead of reusing convertView, so each
                // row gets its own SwipeView and listeners bound to its final position.
                convertView = LayoutInflater.from(CarListActivity.this).
                        inflate(R.layout.list_car_swipe, null);

                View frontView = LayoutInflater.from(CarListActivity.this).
                        inflate(R.layout.list_car_item, null);

                View backView = LayoutInflater.from(CarListActivity.this).
                        inflate(R.layout.list_car_item_back, null);

                final SwipeView swipeView = (SwipeView) convertView.findViewById(R.id.swipe);
                swipeView.setFrontAndBackView(frontView, backView);
                // The back view is revealed by swiping 89 dp, converted to pixels for this
                // screen's density.
                swipeView.setRightSwipeWidth(Dp2Px(89));
                swipeView.setScrollContent(lvCarList);
                // Every rebuilt row starts closed, including after notifyDataSetChanged.
                swipeView.close();

                ImageView image = (ImageView) convertView.findViewById(R.id.iv_car_image);
                TextView carNum = (TextView) convertView.findViewById(R.id.tv_car_num);
                TextView carBrand = (TextView) convertView.findViewById(R.id.tv_car_brand);
                TextView carColor = (TextView) convertView.findViewById(R.id.tv_car_color);
                ImageView choose = (ImageView) convertView.findViewById(R.id.iv_choose);
                RelativeLayout rl_addcar = (RelativeLayout) convertView.findViewById(R.id.rl_addcar);

                choose.setImageResource((selection == position ? R.drawable.ic_car_choose
                        : R.drawable.ic_car_unchoose));

                rl_addcar.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {

                        // A tap toggles: with selection 2, tapping row 2 sets -1 and tapping row 4
                        // sets 4.
                        selection = (position == selection ? -1 : position);
                        // The redraw is posted 10 ms later, so it runs after this click handler
                        // returns, not inside it.
                        v.postDelayed(new Runnable() {
                            @Override
                            public void run() {

                                CarListAdapter.this.notifyDataSetChanged();
                            }
                        }, 10);

                    }
                });

                View delete = convertView.findViewById(R.id.iv_delete);
                delete.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {

                        // The row closes at once, but the car leaves the list only when the
                        // server's reply arrives.
                        deleteCar(position);
                        swipeView.close();
                    }
                });

                try {
                    JSONObject jo = carList.getJSONObject(position);
                    carNum.setText(jo.getString("number"));
                    carBrand.setText(jo.getString("brand") + " " + jo.getString("model"));
                    carColor.setText(jo.getString("color"));

                    // A JSON null comes back from getString as the text "null", so both checks are
                    // needed before loading the image, which is requested at a 250x250 size
                    // suffix.
                    if (null != jo.getString("image") && !"null".equals(jo.getString("image"))) {
                        FinalBitmap fb = FinalBitmap.create(CarListActivity.this);
                        fb.display(image, "http://p.carwash.example" + jo.getString("image") + "-250x250");
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
            return convertView;

        }

        /**
         * 删除车辆
         *
         * @param position
         */
        private void deleteCar(final int position) {

            http.addHeader("x-token", CommonTools.getUserToken(CarListActivity.this));
            AjaxParams params = new AjaxParams();
            try {
                params.put("carId", carList.getJSONObject(position).getString("carId"));

                http.post("https://carwash.example/api/2.0/car-delete", params, new AjaxCallBack<String>() {
                    @Override
                    public void onSuccess(String t) {

                        super.onSuccess(t);
                        Log.i("tag", t + "suc");

                        try {
                            // A reply without "result" shows the server's error message and leaves
                            // the list and selection as they were.
                            if (!new JSONObject(t).has("result")) {
                                ToastUtil.show(CarListActivity.this, new JSONObject(t).getJSONObject("error").getString("message"));
                                return;
                            }
                            JSONArray tempArray = new JSONArray();

                            // After the server confirms, the list is rebuilt without the deleted
                            // index. Rows after it shift down by one, and so does the selection;
                            // deleting the selected car leaves none chosen.
                            for (int i = 0; i < carList.length(); i++) {
                                if (i != position) {
                                    tempArray.put(carList.getJSONObject(i));
                                }
                            }

                            carList = tempArray;
                            // With selection 3: deleting 1 gives 2, deleting 3 gives -1, and
                            // deleting 5 keeps 3.
                            selection = (selection == position ? -1 : selection > position ? selection - 1 : selection);
                            notifyDataSetChanged();
                        } catch (Exception e) {

                        }

                        Log.i("tag", t + "_suc");
                    }

                    @Override
                    public void onFailure(Throwable t, int errorNo, String strMsg) {

                        super.onFailure(t, errorNo, strMsg);
                        Log.i("tag", strMsg + "_fail");

                    }
                });

            } catch (Exception e) {

            }
        }

        /**
         * dp转像素
         *
         * @param dip
         */
        private int Dp2Px(float dip) {

            // Adding 0.5 before truncating rounds to the nearest pixel: 89 dp at density 1.5 is
            // 133.5 + 0.5, giving 134.
            float density = getResources().getDisplayMetrics().density;
            return (int) (dip * density + 0.5f);
        }

        /**
         * 文件大小缩减
         *
         * @param file
         * @param sampleSize
         */
        private Bitmap getReduceBitmap(String file, int sampleSize) {

            BitmapFactory.Options options = new BitmapFactory.Options();
            // A sample size of 16 decodes the image at one sixteenth of its width and height,
            // which keeps memory low.
            options.inSampleSize = sampleSize;
            options.inJustDecodeBounds = false;

            return BitmapFactory.decodeFile(file, options);
        }

        /**
         * 获取网络图片
         *
         * @param url
         */
        @SuppressWarnings("unused")
        private void showImage(final ImageView imageView, final String url) {

            // The cache file is named after the last path segment of the URL.
            String[] strArray = url.split("/");
            String fileName = strArray[strArray.length - 1];

            // The tag records which URL this view should show, so a download that finishes late is
            // ignored if the view was given another URL.
            imageView.setTag(url);

            // Downloaded images are kept in a folder under the app's external files dir and reused
            // on later calls.
            File cacheDir = new File(getExternalFilesDir(null).getAbsolutePath() + "/car_brand_cache");
            if (!cacheDir.exists()) {
                cacheDir.mkdirs();
            }

            File cacheFile = new File(cacheDir.getAbsolutePath() + "/" + fileName);

            if (cacheFile.exists()) {
                Bitmap bmp = getReduceBitmap(cacheDir.getAbsolutePath() + "/" + fileName, 16);
                imageView.setImageBitmap(bmp);
            } else {
                http.download(url, cacheDir.getAbsolutePath() + "/" + fileName, new AjaxCallBack<File>() {
                    @Override
                    public void onSuccess(File t) {

                        super.onSuccess(t);
                        Log.i("tag", "download_suc");
                        if (url.equals(imageView.getTag())) {
                            imageView.setImageBitmap(getReduceBitmap(t.getAbsolutePath(), 16));
                        }
                    }

                    @Override
                    public void onFailure(Throwable t, int errorNo, String strMsg) {

                        super.onFailure(t, errorNo, strMsg);
                        Log.i("tag", "download_fail");
                        ToastUtil.show(CarListActivity.this, "请求超时,请重试");
                    }
                });
            }

        }

    }

    /**
     * Routes clicks for the back, add-car and cancel views by id; back and cancel both just close
     * the screen.
     */
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.iv_back:
                finish();
                break;
            case R.id.iv_add_car:
                Intent intent = new Intent(this, AddCarInfoActivity.class);
                intent.putExtra("isAdd", true);
                // onActivityResult ignores the request code and reloads the list on any RESULT_OK.
                startActivityForResult(intent, 0);
                break;
            case R.id.iv_cancle:
                finish();
                break;
            default:
                break;
        }
    }

}
