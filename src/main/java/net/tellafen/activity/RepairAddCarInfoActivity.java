/*
 * Collects a car's plate province and number, brand and model, color and optional photo, then
 * posts them as a multipart form to a car-insert service. Province and color come back from child
 * screens through onActivityResult; the brand arrives through onNewIntent, which reads values
 * cached in ACache; the photo comes from the camera or a gallery picker. Choice flags and values
 * are saved in onSaveInstanceState and pushed back into the views by restore() when the screen is
 * recreated. A shared OrderDataHelper isCancel flag, checked in onResume and set on cancel, lets
 * the flow close this screen. The upload reads brand, model, displacement, year, mileage and
 * version from the cache rather than from this screen's fields.
 */
package net.tellafen.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;

import net.tsz.afinal.FinalActivity;
import net.tsz.afinal.FinalHttp;
import net.tsz.afinal.annotation.view.ViewInject;
import net.tsz.afinal.http.AjaxCallBack;
import net.tsz.afinal.http.AjaxParams;
import net.tellafen.R;
import net.tellafen.helper.CommonTools;
import net.tellafen.helper.OrderDataHelper;
import net.tellafen.utils.ACache;
import net.tellafen.utils.CarColorUtil;
import net.tellafen.utils.ImageUtils;
import net.tellafen.utils.ToastUtil;

import org.json.JSONObject;

public class RepairAddCarInfoActivity extends FinalActivity {

    /**
     * Request codes tell apart which child screen a result in onActivityResult came from, so each
     * must stay distinct.
     */
    private final int CHOOSE_PROVIENCE_REQUEST_CODE = 0;
    private final int CARBRAND_REQUEST_CODE = 1;
    private final int CHOOSE_COLOR_REQUEST_CODE = 2;
    private final int CAMERA_REQUEST_CODE = 3;
    private final int ALBUM_REQUEST_CODE = 4;
    /**
     * Absolute path of the car photo. It is set before the camera starts, because the camera
     * writes to it, or taken from the picked album Uri. It is saved across recreation so that a
     * camera result still finds the file.
     */
    private String tempFileName;
    private OrderDataHelper orderDataHelper;
    private ProgressDialog progressDialog;
    private EditText et_number;
    private View confirm;
    private View photoChooser;
    /**
     * Read from the "hometo" extra, with a default of -1. The value 10 changes how onResume and
     * the cancel button behave.
     */
    private int homeTo;
    /**
     * -2 is the starting value and means no color has been picked yet, which makes a brand result
     * open the color chooser automatically. An index of -1 from the chooser shows the color name
     * but leaves the swatch hidden.
     */
    private int colorIndex = -2;
    private ACache mCache;
    private boolean isCarbrand; //判断是否选择了品牌
    private boolean isColor; //判断是否选择了颜色
    private boolean isPhoto; //判断是否选择了图片
    /**
     * Taken from the "isAdd" extra and passed on to the choosers. After a successful upload, true
     * returns RESULT_OK and closes this screen, while false opens the list screen instead.
     */
    private boolean isAdd = false;
    private String strProvience;    //车牌号省份简拼
    private String strCarbrand; //车辆品牌
    private String colorName;   //车辆颜色
    private String strCarModel; //车辆型号

    /**
     * Filled in by the framework's view injection once the content view is set.
     */
    @ViewInject(id = R.id.tv_choose_brand)
    TextView tv_choose_brand;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_car_info);
        // After recreation every choice is read back before init runs. restore() only uses
        // findViewById and CarColorUtil, so it does not need the helpers that init assigns.
        if (savedInstanceState != null) {
            tempFileName = savedInstanceState.getString("tempFileName");
            strCarbrand = savedInstanceState.getString("carBrand");
            strCarModel = savedInstanceState.getString("carModel");
            isCarbrand = savedInstanceState.getBoolean("isCarbrand");
            isColor = savedInstanceState.getBoolean("isColor");
            isPhoto = savedInstanceState.getBoolean("isPhoto");
            isAdd = savedInstanceState.getBoolean("isAdd");
            strProvience = savedInstanceState.getString("strProvience");
            colorName = savedInstanceState.getString("colorName");
            colorIndex = savedInstanceState.getInt("colorIndex");
            restore();
        } else {
            isAdd = getIntent().getBooleanExtra("isAdd", false);
        }
        init();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Keys must match the ones read in onCreate; brand and model are stored under "carBrand"
        // and "carModel".
        outState.putString("tempFileName", tempFileName);
        outState.putString("carModel", strCarModel);
        outState.putString("carBrand", strCarbrand);
        outState.putBoolean("isCarbrand", isCarbrand);
        outState.putBoolean("isColor", isColor);
        outState.putBoolean("isPhoto", isPhoto);
        outState.putBoolean("isAdd", isAdd);
        outState.putString("strProvience", strProvience);
        outState.putString("colorName", colorName);
        outState.putInt("colorIndex", colorIndex);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // The brand screen is started with startActivity rather than for a result, so its choice
        // arrives here. A true "misAdd" extra means brand, model, capacity and date were cached.
        // For example, "A", "B", "1.6" and "2015" display as "AB 1.6 2015".
        if (intent.getBooleanExtra("misAdd", false)) {
            tv_choose_brand.setText(mCache.getAsString("carbrand") + mCache.getAsString("carmodel")
                    + " " + mCache.getAsString("capacity") + " " + mCache.getAsString("cardate"));
            isCarbrand = true;
        }
    }

    @Override
    protected void onResume() {
        // Another screen of the flow may have set the shared cancel flag, and this screen then
        // closes itself.
        if (orderDataHelper.isCancel) {
            finish();
        }
        // With homeTo 10, the flag fetched through getInstance(this) is also reset to false before
        // closing.
        if (homeTo == 10) {
            if (OrderDataHelper.getInstance(this).isCancel) {
                OrderDataHelper.getInstance(this).isCancel = false;
                finish();
            }
        } else if (orderDataHelper.isCancel) {
            finish();
        }
        super.onResume();
    }

    private void init() {
        orderDataHelper = OrderDataHelper.getInstance(this.getApplicationContext());
        et_number = (EditText) findViewById(R.id.et_number);
        // The plate number starts prefilled with "B", and the cursor is placed after it so typing
        // continues the number.
        et_number.setText("B");
        et_number.setSelection(et_number.getText().length());
        progressDialog = new ProgressDialog(this);
        photoChooser = findViewById(R.id.rl_photo_chooser);
        ((TextView) findViewById(R.id.tv_title)).setText("添加车辆信息");
        findViewById(R.id.iv_cancle).setVisibility(View.GONE);
        homeTo = getIntent().getIntExtra("hometo", -1);
        mCache = ACache.get(this);
    }

    private void restore() {
        ((TextView) findViewById(R.id.tv_provience)).setText(strProvience == null ? "粤" : strProvience);
        if (isCarbrand) {//设置车辆型号
            ((TextView) findViewById(R.id.tv_choose_brand))
                    .setText(strCarbrand + " " + strCarModel);
        }
        if (isColor) {//设置颜色
            ((TextView) findViewById(R.id.tv_choose_color)).setText(colorName);
            // Any index other than -1 selects a drawable from CarColorUtil.colorID for the swatch.
            if (colorIndex != -1) {
                CarColorUtil carColorUtil = new CarColorUtil();
                View colorTag = findViewById(R.id.color_tag);
                colorTag.setBackgroundResource(carColorUtil.colorID[colorIndex]);
                colorTag.setVisibility(View.VISIBLE);
            }
        }
        if (isPhoto) {//showPhoto
            showCarImage();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only RESULT_OK results are handled; any other result leaves the current choices as they
        // were.
        if (resultCode == RESULT_OK) {
            // A child returning "cancle" marks the whole flow cancelled, and the result is not
            // handled further.
            if (data != null && data.getBooleanExtra("cancle", false)) {
                orderDataHelper.isCancel = true;
                finish();
                return;
            }
            switch (requestCode) {
                case CHOOSE_PROVIENCE_REQUEST_CODE:
                    strProvience = data.getStringExtra("provience");
                    ((TextView) findViewById(R.id.tv_provience)).setText(strProvience);
                    break;
                case CARBRAND_REQUEST_CODE:
                    strCarbrand = data.getStringExtra("carbrand");
                    strCarModel = data.getStringExtra("carmodel");
                    ((TextView) findViewById(R.id.tv_choose_brand)).
                            setText(strCarbrand + " " + strCarModel);
                    // While no color has been chosen (colorIndex still -2), the color chooser
                    // opens straight after the brand.
                    if (colorIndex == -2) {
                        Intent intent = new Intent(this, ChooseColorActivity.class);
                        startActivityForResult(intent, CHOOSE_COLOR_REQUEST_CODE);
                    }
                    isCarbrand = true;
                    break;
                case CHOOSE_COLOR_REQUEST_CODE:
                    // Falls back to index 0 when the extra is missing.
                    colorIndex = data.getIntExtra("colorIndex", 0);
                    colorName = data.getStringExtra("colorName");
                    ((TextView) findViewById(R.id.tv_choose_color)).setText(colorName);
                    if (colorIndex != -1) {
                        CarColorUtil carColorUtil = new CarColorUtil();
                        View colorTag = findViewById(R.id.color_tag);
                        colorTag.setBackgroundResource(carColorUtil.colorID[colorIndex]);
                        colorTag.setVisibility(View.VISIBLE);
                    }
                    isColor = true;
                    break;
                // The camera wrote to tempFileName, which was passed as EXTRA_OUTPUT, so the
                // returned intent is not read.
                case CAMERA_REQUEST_CODE:
                    isPhoto = true;
                    showCarImage();
                    break;
                case ALBUM_REQUEST_CODE:
                    Uri selectedImage = data.getData();
                    // The gallery returns a content Uri. ImageUtils.getPath turns it into the file
                    // path that the size check, the decoder and the upload all use.
                    tempFileName = ImageUtils.getPath(this, selectedImage);
                    isPhoto = true;
                    showCarImage();
                    break;
            }
        }
    }

    private void showCarImage() {
        ((TextView) findViewById(R.id.tv_choose_photo)).setText("");
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inJustDecodeBounds = true;
        try {
            FileInputStream fis = new FileInputStream(tempFileName);
            // 5 * 1024 * 1024 = 5,242,880 bytes. Larger files are rejected with a toast, nothing
            // is shown and nothing is uploaded. If the size cannot be read, display is still
            // attempted.
            if (fis.available() > (5 * 1024 * 1024)) {
                ToastUtil.show(this, "图片过大,请重新选择");
                isPhoto = false;
                dismissProgress();
                return;
            }
        } catch (Exception e) {
            // 无法读取文件大小时仍尝试显示图片
        }

        // Decodes at one sixteenth of each side to keep memory low, so a 4000 by 3000 photo
        // becomes about 250 by 187 pixels. The file on disk is not changed, so the full image is
        // what gets uploaded.
        Bitmap bitmap = getReduceBitmap(tempFileName, 16);
        ImageView imageView = (ImageView) findViewById(R.id.iv_car_image);
        imageView.setImageBitmap(bitmap);
        imageView.setVisibility(View.VISIBLE);
    }

    private Bitmap getReduceBitmap(String filePath, int sampleSize) {
        // With inJustDecodeBounds false, decodeFile returns real pixels; it returns null when the
        // file cannot be decoded.
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = sampleSize;
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(filePath, options);
    }


    /**
     * Dispatches on the clicked view's id. Tapping the photo label shows the photo-source overlay,
     * which is hidden again by tapping its background or after either source is launched.
     */
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.rl_photo_chooser:
                photoChooser.setVisibility(View.GONE);
                break;
            case R.id.btn_camera:
                startCamera(CAMERA_REQUEST_CODE);
                photoChooser.setVisibility(View.GONE);
                break;
            case R.id.btn_album:
                startImageExploer(ALBUM_REQUEST_CODE);
                photoChooser.setVisibility(View.GONE);
                break;
            case R.id.tv_provience:
                Intent chooseProvienceIntent = new Intent(this, ChooseProvienceActivity.class);
                chooseProvienceIntent.putExtra("isAdd", isAdd);
                startActivityForResult(chooseProvienceIntent, CHOOSE_PROVIENCE_REQUEST_CODE);
                break;
            case R.id.tv_choose_brand:
                // Started without a request code; the chosen brand comes back through onNewIntent.
                Intent chooseBrandIntent = new Intent(this, RepairCarBrandActivity.class);
                chooseBrandIntent.putExtra("isAdd", isAdd);
                startActivity(chooseBrandIntent);
                break;
            case R.id.rl_choose_color:
                Intent chooseColorIntent = new Intent(this, ChooseColorActivity.class);
                chooseColorIntent.putExtra("isAdd", isAdd);
                startActivityForResult(chooseColorIntent, CHOOSE_COLOR_REQUEST_CODE);
                break;
            case R.id.tv_choose_photo:
                photoChooser.setVisibility(View.VISIBLE);
                break;
            case R.id.btn_confirm:
                String strNum = ((EditText) findViewById(R.id.et_number)).getText().toString();
                // Brand, color and a non-empty number are required, while the photo is optional.
                if (!isCarbrand || !isColor || "".equals(strNum)) {
                    ToastUtil.show(this, "请将信息填写完整");
                    break;
                }
                if (CommonTools.isLogin(this)) {
                    showProgress();
                    // The button is kept so the callbacks can make it clickable again.
                    confirm = v;
                    String color = ((TextView) findViewById(R.id.tv_choose_color)).getText().toString();
                    String provience = ((TextView) findViewById(R.id.tv_provience)).getText().toString();
                    FinalHttp fh = new FinalHttp();
                    // The logged-in user's token goes in the x-token header.
                    fh.addHeader("x-token", CommonTools.getUserToken(this));
                    AjaxParams params = new AjaxParams();
                    // These values come from the cache the brand screen fills, not from
                    // strCarbrand or strCarModel.
                    params.put("brand", mCache.getAsString("carbrand"));
                    params.put("model", mCache.getAsString("carmodel"));
                    // The plate is the province text followed by the typed number, so "粤" and
                    // "B12345" give "粤B12345".
                    params.put("number", provience + strNum);
                    params.put("color", color);
                    params.put("displacement", mCache.getAsString("capacity"));
                    params.put("year", mCache.getAsString("cardate"));
                    params.put("mileage", mCache.getAsString("kilometre"));
                    params.put("version", mCache.getAsString("carversion"));

                    try {
                        // isPhoto is false after an oversized image, so only a photo that passed
                        // the size check is attached.
                        if (isPhoto) {
                            params.put("image", new File(tempFileName));
                        }
                        // The post runs asynchronously, and the callbacks below drive the dialog,
                        // the button and the next screen.
                        fh.post("https://service.example/api/2.0/car-insert", params, new AjaxCallBack<String>() {
                            @Override
                            public void onSuccess(String s) {
                                confirm.setClickable(true);
                                super.onSuccess(s);
                                try {
                                    JSONObject object = new JSONObject(s);
                                    // A "result" key in the response means success; otherwise the
                                    // server's error.message is shown.
                                    if (object.has("result")) {//成功
                                        if (isAdd) {
                                            ToastUtil.show(RepairAddCarInfoActivity.this, "添加成功");
                                            setResult(RESULT_OK);
                                            dismissProgress();
                                            finish();
                                        } else {
                                            dismissProgress();
                                            // The new id is read from result.car.carId and cached
                                            // as "carId". This screen stays open behind the list.
                                            mCache.put("carId", object.getJSONObject("result").getJSONObject("car").getString("carId"));
                                            Intent intent = new Intent(RepairAddCarInfoActivity.this, DakaListActivity.class);
                                            startActivity(intent);
                                        }
                                    } else {//失败
                                        dismissProgress();
                                        ToastUtil.show(RepairAddCarInfoActivity.this, object.getJSONObject("error").getString("message"));
                                    }
                                } catch (Exception e) {
                                    // A response that cannot be parsed is only printed.
                                    e.printStackTrace();
                                }
                                Log.i("tag", s + "_suc");
                            }

                            @Override
                            public void onFailure(Throwable t, int errorNo, String strMsg) {
                                // On any network failure the button is re-enabled, the dialog
                                // closed and a retry toast shown.
                                confirm.setClickable(true);
                                super.onFailure(t, errorNo, strMsg);
                                dismissProgress();
                                Log.i("tag", strMsg + "_fail");
                                ToastUtil.show(RepairAddCarInfoActivity.this, "网络错误,请稍后重试~");
                            }

                            @Override
                            public void onLoading(long count, long current) {
                                super.onLoading(count, current);
                            }
                        });
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    // When not logged in, the login screen opens and the entered data stays here
                    // for another try.
                    dismissProgress();
                    Intent itLogin = new Intent(this, LoginActivity.class);
                    startActivity(itLogin);
                }
                break;
            case R.id.iv_back:
                setResult(RESULT_OK);
                finish();
                break;
            case R.id.iv_cancle:
                // With homeTo 10, cancel closes only this screen without touching the shared flag.
                // Otherwise it sets the flag that onResume checks.
                if (homeTo == 10) {
                    finish();
                    return;
                }
                orderDataHelper.isCancel = true;
                finish();
                break;
        }
    }

    private String makeTempFileName() {
        // Uses the public Pictures directory, created if needed. The file name is the current time
        // in milliseconds plus ".cach", so each capture gets a new path.
        File file = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        file.mkdirs();
        return file.getAbsolutePath() + "/"
                + System.currentTimeMillis() + ".cach";
    }

    private void startCamera(int requestCode) {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        tempFileName = makeTempFileName();
        // The camera is asked to write the full-size photo to this file path instead of returning
        // a thumbnail.
        intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(tempFileName)));
        startActivityForResult(intent, requestCode);
    }

    private void startImageExploer(int requestCode) {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        // Asks for any openable image and wraps the request in a chooser so the user can pick the
        // app.
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        startActivityForResult(Intent.createChooser(intent, "选择图片"), requestCode);
    }

    private void showProgress() {
        progressDialog.setMessage("正在添加车辆");
        // Outside taps cannot dismiss the dialog while the upload runs.
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.show();
    }

    private void dismissProgress() {
        // The dialog is created in init, so this check only matters if it is called before init.
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }
}
