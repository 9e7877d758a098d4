/*
 * Lists the signed-in user's cars from the server in rows that reveal a delete control when
 * swiped, and opens AddCarInfoActivity to add one. Without a login it starts LoginActivity with
 * request code 1, and onActivityResult reloads the list when that screen or the add screen
 * returns. carList is the shared state: getCarList replaces it, the adapter reads it by position
 * and deleteCar rebuilds it without the removed row. One FinalHttp instance from init carries the
 * x-token header for every request.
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
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;

import net.tsz.afinal.FinalBitmap;
import net.tsz.afinal.FinalHttp;
import net.tsz.afinal.http.AjaxCallBack;
import net.tsz.afinal.http.AjaxParams;
import net.tellafen.R;
import net.tellafen.customview.SwipeView;
import net.tellafen.helper.CommonTools;
import net.tellafen.utils.ACache;
import net.tellafen.utils.ToastUtil;

import org.json.JSONArray;
import org.json.JSONObject;

public class MyCarActivity extends Activity {

    private ListView lvCarList;
    private FinalHttp http;
    /**
     * Null until the first successful fetch, and the adapter only exists after that, so getCount
     * is never reached while it is null.
     */
    private JSONArray carList;
    private CarListAdapter carListAdapter;
    private ACache mCache;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_car);
        init();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Evaluated as RESULT_OK or (request 1 and now logged in): a RESULT_OK from the add screen
        // (request 0) reloads, and so does a return from login after a successful sign-in.
        if(resultCode == RESULT_OK || requestCode == 1 && CommonTools.isLogin(this)){
            getCarList();
        }
    }

    private void init() {
        ((TextView)findViewById(R.id.tv_title)).setText("我的车辆列表");
        mCache = ACache.get(this);
        // The one client shared by getCarList and deleteCar, so init must run before either of
        // them.
        http = new FinalHttp();
        lvCarList = (ListView) findViewById(R.id.lv_car_list);
        // Without a login, the list is fetched only later, through onActivityResult after
        // LoginActivity returns.
        if(CommonTools.isLogin(this)){
            getCarList();
        }else{
            Intent intent = new Intent(this,LoginActivity.class);
            startActivityForResult(intent,1);
        }
    }

    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.iv_back:
                finish();
                break;
            case R.id.iv_add_car:
                Intent intent = new Intent(MyCarActivity.this,AddCarInfoActivity.class);
                intent.putExtra("isAdd",true);
                startActivityForResult(intent,0);
                break;
        }
    }

    private void getCarList() {
        // The token header is added to the shared client before every post because the token may
        // have changed after a login.
        http.addHeader("x-token", CommonTools.getUserToken(MyCarActivity.this));
        AjaxParams params = new AjaxParams();
        http.post("https://service.example/api/2.0/car-list", params, new AjaxCallBack<String>() {
            @Override
            public void onSuccess(String s) {
                super.onSuccess(s);
                try {
                    // Expects an object of the form result → list; a missing key or a non-JSON
                    // body throws and is turned into the failure toast below.
                    JSONObject json = new JSONObject(s);
                    JSONObject result = json.getJSONObject("result");
                    carList = result.getJSONArray("list");
                    // A new adapter is made on each load, so every row is rebuilt from the freshly
                    // fetched array.
                    carListAdapter = new CarListAdapter();
                    lvCarList.setAdapter(carListAdapter);
                } catch (Exception e) {
                    ToastUtil.show(MyCarActivity.this, "加载车辆列表失败,请重试");
                }
                Log.i("tag", s + "_suc");
            }

            @Override
            public void onFailure(Throwable t, int errorNo, String strMsg) {
                super.onFailure(t, errorNo, strMsg);
                Log.i("tag", strMsg + "_fail");
            }
        });
    }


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
            // Only a newly inflated row gets its front and back views and the swipe setup; a
            // recycled row keeps the setup it already has.
            if (convertView == null) {
                convertView = LayoutInflater.from(MyCarActivity.this).inflate(R.layout.list_car_swipe, null);
                View front = LayoutInflater.from(MyCarActivity.this).inflate(R.layout.list_car_item, null);
                View back = LayoutInflater.from(MyCarActivity.this).inflate(R.layout.list_car_item_back, null);
                SwipeView swipe = (SwipeView) convertView.findViewById(R.id.swipe);
                swipe.setFrontAndBackView(front, back);
                // The back panel's width is given in dp and converted to pixels, e.g. 178 px on a
                // density 2.0 screen.
                swipe.setRightSwipeWidth(Dp2Px(89));
                swipe.setScrollContent(lvCarList);
                swipe.close();
            }
            final SwipeView swipe = (SwipeView) convertView.findViewById(R.id.swipe);
            ImageView image = (ImageView) convertView.findViewById(R.id.iv_car_image);
            TextView carNum = (TextView) convertView.findViewById(R.id.tv_car_num);
            TextView carBrand = (TextView) convertView.findViewById(R.id.tv_car_brand);
            TextView carColor = (TextView) convertView.findViewById(R.id.tv_car_color);
            // The choose marker is hidden on every row, recycled ones included.
            convertView.findViewById(R.id.iv_choose).setVisibility(View.GONE);

            View delete = convertView.findViewById(R.id.iv_delete);
            // The listener is set again on every call because a recycled row may now show a
            // different position.
            delete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    deleteCar(position);
                    swipe.close();
                }
            });

            try {
                JSONObject data = carList.getJSONObject(position);
                if (!data.getString("image").equals("") && data.getString("image") != null) {
                    FinalBitmap fb = FinalBitmap.create(MyCarActivity.this);
                    // The stored image path gets a -250x250 suffix, so an image value /a.jpg is
                    // requested as /a.jpg-250x250 on the image host.
                    fb.display(image, "http://img.service.example" + data.getString("image") + "-250x250");
                }

                carNum.setText(data.getString("number"));
                // Brand and model share one label separated by a space. A missing key throws, and
                // the labels after it keep their earlier text.
                carBrand.setText(data.getString("brand") + " " + data.getString("model"));
                carColor.setText(data.getString("color"));

            } catch (Exception e) {
                e.printStackTrace();
            }

            return convertView;
        }

        /**
         * Rounds to the nearest pixel by adding 0.5 before truncating: 89 dp at density 1.5 gives
         * 133.5 + 0.5 = 134.
         */
        private int Dp2Px(float DpValue) {
            float density = getResources().getDisplayMetrics().density;
            return (int) (DpValue * density + 0.5f);
        }

        /**
         * position is the index captured when the row was bound, and it is used both for the
         * request and for the later removal.
         */
        private void deleteCar(final int position) {
            http.addHeader("x-token", CommonTools.getUserToken(MyCarActivity.this));
            AjaxParams params = new AjaxParams();
            try {
                params.put("carId", carList.getJSONObject(position).getString("carId"));
                http.post("https://service.example/api/2.0/car-delete", params, new AjaxCallBack<String>() {
                    @Override
                    public void onSuccess(String s) {
                        super.onSuccess(s);
                        Log.i("tag", s + "suc");
                        try {
                            // A body without result is treated as a refusal, and its error message
                            // is shown; the list is left unchanged.
                            if (!new JSONObject(s).has("result")) {
                                ToastUtil.show(MyCarActivity.this, new JSONObject(s).getJSONObject("error").getString("message"));
                                return;
                            }
                            JSONArray tempArray = new JSONArray();
                            // drop the cached selected car if it is the one deleted
                            if(carList.getJSONObject(position).getString("carId").equals(mCache.getAsString("carId"))){
                                mCache.remove("carId");
                                mCache.remove("carbrand");
                                mCache.remove("carmodel");
                                mCache.remove("carNum");
                                mCache.remove("cardate");
                                mCache.remove("carversion");
                                mCache.remove("capacity");
                            }
                            // Copies every element except the deleted one into a new array. With
                            // three cars and position 1, items 0 and 2 remain, now at 0 and 1.
                            for (int j = 0; j < carList.length(); j++) {
                                if (j != position)
                                    tempArray.put(carList.getJSONObject(j));
                            }
                            carList = tempArray;
                            // Refreshing makes getCount and getView read the shortened array, and
                            // the rows are rebound with their new positions.
                            CarListAdapter.this.notifyDataSetChanged();
                        } catch (Exception e) {
                        }
                        Log.i("tag", s + "_suc");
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
         * Sample size 16 decodes one pixel in sixteen along each axis, so a 1600x1200 file comes
         * back as 100x75.
         */
        private Bitmap getReduceBitmap(String filePath, int sampleSize) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = sampleSize;
            options.inJustDecodeBounds = false;
            return BitmapFactory.decodeFile(filePath, options);
        }

        private void showImage(final ImageView imageView, final String url) {
            // The name of the cached file is the last path segment of the URL, e.g. x.png for a
            // URL ending in /brand/x.png.
            final String[] tempPicName = url.split("/");// 获取图片名称
            final String picName = tempPicName[tempPicName.length - 1];
            // The tag records which URL this view is currently waiting for, so the check in
            // onSuccess can spot a view that was recycled for a different row.
            imageView.setTag(url);
            // Files are kept under car_brand_cache in the app's external files directory. The
            // folder is created on first use, and an existing file is shown without downloading it
            // again.
            File car_brand_cache = new File(MyCarActivity.this.getExternalFilesDir(null).getAbsolutePath() + "/car_brand_cache");
            if (!car_brand_cache.exists()) {
                car_brand_cache.mkdirs();
            }
            File brandImage = new File(car_brand_cache.getAbsolutePath() + "/" + picName);
            if (brandImage.exists()) {
                Bitmap bmp = getReduceBitmap(car_brand_cache.getAbsolutePath() + "/" + picName, 16);
                imageView.setImageBitmap(bmp);
            } else {
                http.download(url, car_brand_cache.getAbsolutePath() + "/" + picName, new AjaxCallBack<File>() {
                    @Override
                    public void onSuccess(File file) {
                        super.onSuccess(file);
                        Log.i("tag", "download_suc");
                        // The downloaded bitmap is set only if the view still belongs to this URL;
                        // a recycled view keeps its newer image.
                        if (url.equals(imageView.getTag())) {
                            Bitmap bm = getReduceBitmap(file.getAbsolutePath(), 16);
                            imageView.setImageBitmap(bm);
                        }
                    }

                    @Override
                    public void onFailure(Throwable t, int errorNo, String strMsg) {
                        super.onFailure(t, errorNo, strMsg);
                        Log.i("tag", "download_fail");
                    }
                });
            }
        }
    }

}
