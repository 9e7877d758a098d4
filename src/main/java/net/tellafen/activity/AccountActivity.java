/*
 * Shows and edits the signed-in user's profile: nickname, gender, phone and avatar. On creation it
 * wires up the title bar and the nickname field, then posts the stored user token to load the
 * current profile and fill the views. An avatar comes from the camera or from a picked image, and
 * either way a file path ends up in tempFileName. The preview reads that path, and the save
 * request uploads the file at it. Saving sends only the fields the user has set, and a "请先登录"
 * error from either request opens LoginActivity.
 */
package net.tellafen.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.tsz.afinal.FinalActivity;
import net.tsz.afinal.FinalBitmap;
import net.tsz.afinal.FinalHttp;
import net.tsz.afinal.annotation.view.ViewInject;
import net.tsz.afinal.http.AjaxCallBack;
import net.tsz.afinal.http.AjaxParams;
import net.tellafen.R;
import net.tellafen.customview.AsortList.CircleImageView;
import net.tellafen.customview.CustomTitleView;
import net.tellafen.customview.PullScrollView;
import net.tellafen.helper.CommonTools;
import net.tellafen.helper.JsonParser;
import net.tellafen.utils.ImageUtils;
import net.tellafen.utils.ToastUtil;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 个人账户的界面
 */
public class AccountActivity extends FinalActivity implements PullScrollView.OnTurnListener {
    /**
     * Request codes passed to startActivityForResult so onActivityResult can tell a camera shot
     * from a picked image.
     */
    private final int CAMERA_REQUEST_CODE = 1;
    private final int ALBUM_REQUEST_CODE = 2;
    @ViewInject(id = R.id.scroll_view)
    PullScrollView mScrollView;
    @ViewInject(id = R.id.background_img)
    ImageView mHeadImg;
    /**
     * True while the nickname editor has opened the soft keyboard; the avatar and gender clicks
     * hide the keyboard first and clear this flag.
     */
    private boolean isVisbleInput = false;
    @ViewInject(id = R.id.et_nickname)
    EditText et_nickname;

    @ViewInject(click = "onClick", id = R.id.rl_changeaccount)
    RelativeLayout rl_changeaccount;

    @ViewInject(click = "onClick", id = R.id.iv_useravatar)
    CircleImageView iv_useravatar;
    @ViewInject(id = R.id.rl_photo_chooser)
    RelativeLayout rl_photo_chooser;
    @ViewInject(click = "onClick", id = R.id.rl_dianjishezhixingbie)
    RelativeLayout rl_dianjishezhixingbie;
    @ViewInject(id = R.id.tv_sex)
    TextView tv_sex;
    /**
     * Path of the chosen or captured avatar image; null means no new avatar, so saveUserInfo
     * attaches no file. It is set by startCamera and by the album result, and cleared when the
     * image is over the size limit.
     */
    private String tempFileName;
    private ProgressDialog progressDialog;
    @ViewInject(id = R.id.tv_userPhone)
    TextView tv_userPhone;
    /**
     * 点击设置昵称
     */
    @ViewInject(id = R.id.tv_dianjishezhinicheng)
    TextView tv_dianjishezhinicheng;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before initView, which reads views from it.
        setContentView(R.layout.activity_account);

        initView();
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Cancelled or failed picks are ignored, so the current avatar preview stays as it was.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case CAMERA_REQUEST_CODE:
                    // The camera wrote its picture to the path startCamera stored in tempFileName,
                    // so the result intent's data is not read here.
                    showAvatarImage();
                    break;
                case ALBUM_REQUEST_CODE:
                    // 获得图片的uri
                    Uri originalUri = data.getData();
                     // Turns the picked content URI into a file path, so album images go through
                     // the same preview and upload path as camera shots.
                     tempFileName=ImageUtils.getPath(AccountActivity.this,originalUri);
                    showAvatarImage();
                    break;
            }

        }
    }

    private void initView() {
        CustomTitleView customTitle = (CustomTitleView) findViewById(R.id.customTitle);
        customTitle.setIv_title_title("账户信息");
        customTitle.getIv_left_button().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        // The right title button acts as the save action.
        customTitle.getIv_right_button().setBackgroundResource(R.drawable.common_selector);
        customTitle.getIv_right_button().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //进行判断，如果昵称没有填写提醒填写

                if (TextUtils.isEmpty(et_nickname.getText()) && "点击设置昵称".equals(tv_dianjishezhinicheng.getText())){
                    ToastUtil.show(AccountActivity.this,"请填写你的昵称");
                }else{
                    saveUserInfo();
                }


            }
        });
        //对输入框进行监听
        et_nickname.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Losing focus swaps the edit box back for the label, and gaining focus does the
                // reverse, so after this listener runs only one of the two is visible.
                if (hasFocus == false) {
                    et_nickname.setVisibility(View.INVISIBLE);
                    tv_dianjishezhinicheng.setVisibility(View.VISIBLE);
                } else {
                    et_nickname.setVisibility(View.VISIBLE);
                    tv_dianjishezhinicheng.setVisibility(View.INVISIBLE);
                }
            }
        });
        //调接口查询一下账户信息
        initUserData();

        // Hands the head image to the scroll view as its header; turn events from the scroll view
        // come back to onTurn.
        mScrollView.setHeader(mHeadImg);
        mScrollView.setOnTurnListener(this);
    }

    /**
     * 请求接口拿到用户信息
     */
    private void initUserData() {
        FinalHttp http = new FinalHttp();
        // Both requests send the stored user token in the x-token header.
        http.addHeader("x-token", CommonTools.getUserToken(AccountActivity.this));
        http.post("https://service.example/api/2.0/current-user", new AjaxCallBack<String>() {
            @Override
            public void onSuccess(String s) {
                super.onSuccess(s);
                Log.i("TAG", "" + s);

                try {
                    JSONObject jsonObject = new JSONObject(s);
                    // A response carries either a "result" object holding currentUser or an
                    // "error" object; any other shape changes nothing, and malformed JSON is only
                    // logged.
                    if (jsonObject.has("result")) {
                        JSONObject result = jsonObject.getJSONObject("result");
                        JSONObject currentUser = result.getJSONObject("currentUser");
                        // currentUser is flattened into a key map by JsonParser; each field below
                        // is applied only when present with a non-null value, so missing fields
                        // keep whatever the views already show.
                        Map<String, Object> map = JsonParser.parseJSONRegister(currentUser.toString());
                        for (Map.Entry<String, Object> mapDate : map.entrySet()) {
                            String mesgType = mapDate.getKey();
                            //判断用户昵称
                            if ("nickname".equals(mesgType) && mapDate.getValue() != null) {
                                tv_dianjishezhinicheng.setText(mapDate.getValue().toString());
                            }
                            //判断性别
                            if ("gender".equals(mesgType) && mapDate.getValue() != null) {
                                // Gender is matched on its string form: "1.0" shows 男, "2.0" shows
                                // 女, and any other value leaves tv_sex unchanged.
                                if ("1.0".equals(mapDate.getValue().toString())) {
                                    tv_sex.setText("男");
                                } else if ("2.0".equals(mapDate.getValue().toString())) {
                                    tv_sex.setText("女");
                                }


                            }
                            //判断头像
                            if ("avatar".equals(mesgType) && mapDate.getValue() != null) {
                                // The avatar value is appended to the image host to form the URL
                                // handed to showImage.
                                showImage(iv_useravatar, "http://p.service.example" + mapDate.getValue().toString());

                               FinalBitmap fb = FinalBitmap.create(AccountActivity.this);
                            }
                            //判断手机号
                            if ("mobile".equals(mesgType) && mapDate.getValue() != null) {
                                tv_userPhone.setText(mapDate.getValue().toString());
                            }
                        }
                    } else if (jsonObject.has("error")) {
                        String message = jsonObject.getJSONObject("error").getString("message");
                        // Only the "请先登录" message acts: the login screen opens and this activity
                        // finishes, so going back does not return to an unfilled profile.
                        if ("请先登录".equals(message)) {
                            Intent intent = new Intent(AccountActivity.this, LoginActivity.class);
                            startActivity(intent);
                            finish();
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(Throwable t, int errorNo, String strMsg) {
                super.onFailure(t, errorNo, strMsg);
                Log.i("TAG", "" + strMsg);
            }
        });
    }
    /**
     * 保存用户的昵称、性别
     *
     */
    private void saveUserInfo() {
        progressDialog = new ProgressDialog(AccountActivity.this);
        progressDialog.setProgressStyle(3);
        progressDialog.setMessage("保存中");
        progressDialog.show();
        FinalHttp http = new FinalHttp();
        AjaxParams params = new AjaxParams();
        //判断用户昵称
        if (!TextUtils.isEmpty(et_nickname.getText())) {
            params.put("nickname",et_nickname.getText().toString());
        }
        //判断是男还是女
        if (!"点击设置性别".equals(tv_sex.getText())) {
            if ("男".equals(tv_sex.getText())) {
                params.put("gender", "1");
            }
            if ("女".equals(tv_sex.getText())) {
                params.put("gender", "2");
            }
        }
        //图片传入file类型处理
        if (tempFileName!=null){
            File file = null;
            try {
                file = new File(tempFileName);
                params.put("avatar", file);


            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
        }
        http.addHeader("x-token", CommonTools.getUserToken(AccountActivity.this));
        http.post("https://service.example/api/2.0/profile-update", params, new AjaxCallBack<String>() {
            @Override
            public void onSuccess(String s) {
                super.onSuccess(s);
                Log.i("TAG", "" + s);
                // The dialog is dismissed in both callbacks, so it does not stay on screen after
                // the request ends.
                progressDialog.dismiss();
                // The response's top-level keys are collected in map iteration order and only the
                // first is checked: "result" counts as success and "error" as failure.
                Map<String, Object> globalMap = JsonParser.parseJSONRegister(s);
                List<String> mesgList = new ArrayList<String>();
                for (Map.Entry<String, Object> mapDate : globalMap.entrySet()) {
                    String mesgType = mapDate.getKey();
                    mesgList.add(mesgType);
                    Log.d("TAG", "" + mesgList);
                }
                if ("result".equals(mesgList.get(0))) {
                    ToastUtil.show(AccountActivity.this, "保存成功");
                    // On success the typed nickname replaces the label text and the edit box is
                    // hidden.
                    if (!TextUtils.isEmpty(et_nickname.getText())){
                        tv_dianjishezhinicheng.setText(et_nickname.getText());
                        et_nickname.setVisibility(View.INVISIBLE);
                    }
                } else if ("error".equals(mesgList.get(0))) {
                    try {
                        JSONObject jsonObject = new JSONObject(s);
                        JSONObject error = jsonObject.getJSONObject("error");
                        String message = error.getString("message");
                        ToastUtil.show(AccountActivity.this, "" + message);
                        // Unlike initUserData, this opens the login screen without finishing, so
                        // returning from login lands back on this screen.
                        if ("请先登录".equals(message)) {
                            Intent itLogin = new Intent(AccountActivity.this, LoginActivity.class);
                            startActivity(itLogin);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onFailure(Throwable t, int errorNo, String strMsg) {
                super.onFailure(t, errorNo, strMsg);

                progressDialog.dismiss();
                // Every transport failure shows the same network message; the server's own message
                // is shown only for error responses.
                ToastUtil.show(AccountActivity.this, "请检查网络连接");
            }
        });
    }

    /**
     * One handler serves every clickable id on this screen, some bound through the ViewInject
     * click attribute; ids not listed fall through the switch with no effect.
     */
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.iv_useravatar:
            /*点击头像进行图片选择*/
                if (isVisbleInput) {
                    CommonTools.hideKeyBoard(this);
                    isVisbleInput = false;
                }
                // Shows the overlay that offers camera or album; tapping the overlay itself hides
                // it again.
                rl_photo_chooser.setVisibility(View.VISIBLE);
                break;
            case R.id.rl_photo_chooser:
            /*点击空白区域进行上层布局隐藏*/
                rl_photo_chooser.setVisibility(View.GONE);
                break;
            case R.id.btn_camera:
            /*点击相机按钮进行打开拍照并且隐藏图片选择框*/
                startCamera(CAMERA_REQUEST_CODE);
                rl_photo_chooser.setVisibility(View.GONE);
                break;
            case R.id.btn_album:
            /*点击相册按钮开启相册并且隐藏图片的选择框*/
                startImageExploer(ALBUM_REQUEST_CODE);
                rl_photo_chooser.setVisibility(View.GONE);
                break;
            /*修改昵称*/
            case R.id.rl_changeaccount:
                // Records that the keyboard was opened here, so later avatar or gender clicks know
                // to hide it.
                isVisbleInput = true;
                // The edit box is shown and focused before the keyboard is opened so the keyboard
                // attaches to it; gaining focus also makes the focus listener hide the label.
                et_nickname.setVisibility(View.VISIBLE);
                //获取焦点接着显示输入法、
                et_nickname.requestFocus();
                //显示输入法
                CommonTools.showKeyBoard(this);

                tv_dianjishezhinicheng.setVisibility(View.INVISIBLE);

                break;
            case R.id.rl_dianjishezhixingbie:
            /*设置性别的*/
                final String[] sex = new String[]{"男", "女"};
                if (isVisbleInput) {
                    CommonTools.hideKeyBoard(this);
                    isVisbleInput = false;
                }

                new AlertDialog.Builder(this)
                        .setTitle(null)
                        .setItems(sex, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // which is the tapped row index, 0 for 男 and 1 for 女, so the label
                                // shows the text that saveUserInfo later turns into a code.
                                tv_sex.setText(sex[which]);
                            }
                        }).show();
                break;
        }
    }

    /**
     * Rejects files over 5 MB (5 × 1024 × 1024 = 5,242,880 bytes, with available() taken as the
     * size) and clears tempFileName so nothing is uploaded; otherwise shows a 1/16-scale preview.
     */
    private void showAvatarImage() {
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inJustDecodeBounds = true;
        FileInputStream fis;
        try {
            fis = new FileInputStream(tempFileName);
            int size = fis.available();
            fis.close();
            if (size > 5 * 1024 * 1024)//大于5M
            {
                ToastUtil.show(this, "图片过大,请重新选择");
                tempFileName = null;
                return;
            }
        } catch (Exception e) {
        }

        // Also reached when opening the file threw, in which case the size check was skipped and
        // decoding is still tried.
        Bitmap bitmap = getReduceBitmap(tempFileName, 16);
        iv_useravatar.setImageBitmap(bitmap);
    }

    /**
     * Builds a fresh path in the public Pictures directory, creating the directory if needed. The
     * file is named from the current millisecond count with a .cach suffix, so each capture gets
     * its own file.
     */
    private String makeTempFileName() {
        File destDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        destDir.mkdirs();
        return destDir.getAbsolutePath() + "/" + System.currentTimeMillis() + ".cach";
    }

    /**
     * inSampleSize shrinks both dimensions by scale: with 16, a 3200×2400 image decodes to
     * 200×150, about 1/256 of the full bitmap's memory.
     */
    private Bitmap getReduceBitmap(String path, int scale) {
        BitmapFactory.Options opts = new BitmapFactory.Options();
//		回流必须设置false，否则没有bitmap
        opts.inSampleSize = scale; // width，hight按scale缩小
        // Must be false so decodeFile returns a bitmap rather than only filling in the bounds.
        opts.inJustDecodeBounds = false;

        return BitmapFactory.decodeFile(path, opts);
    }

    private void startCamera(int requestCode) {
        Intent getImageByCamera = new Intent("android.media.action.IMAGE_CAPTURE");

        // tempFileName is set before the launch so that onActivityResult can find the picture the
        // camera writes to EXTRA_OUTPUT.
        tempFileName = makeTempFileName();//文件路径
        getImageByCamera.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(tempFileName)));

        startActivityForResult(getImageByCamera, requestCode);
    }

    private void startImageExploer(int requestCode) {
        // Asks any app that can return an openable image; the chooser lets the user choose which
        // app handles it.
        Intent getImage = new Intent(Intent.ACTION_GET_CONTENT);
        getImage.addCategory(Intent.CATEGORY_OPENABLE);
        getImage.setType("image/*");
        getImage.setAction(Intent.ACTION_GET_CONTENT);
        startActivityForResult(Intent.createChooser(getImage, "选择图片"), requestCode);
    }

    /**
     * Shows a remote image through a file cache under the app's external files directory, named
     * after the last URL segment: ".../a/b.jpg" gives "b.jpg". A cached file is decoded at once at
     * 1/16 scale. Otherwise the image is downloaded to the same path and shown when the download
     * finishes.
     */
    private void showImage(ImageView imageView, String url) {
        String[] names = url.split("/");
        String fileName = names[names.length - 1];
        // The view is tagged with its URL so that a download finishing after the view was given
        // another URL does not overwrite it; the download callback checks this tag.
        imageView.setTag(url);
        File destDir = new File(this.getExternalFilesDir(null).getAbsolutePath() + "/car_brand_cache");
        if (!destDir.exists()) {
            destDir.mkdirs();
        }
        // The same path string is used for the existence check, the cached decode and the download
        // target, so they always refer to one file.
        File cachedFile = new File(destDir.getAbsolutePath() + fileName);
        if (cachedFile.exists()) {
            Bitmap bmp = getReduceBitmap(destDir.getAbsolutePath() + fileName, 16);
            imageView.setImageBitmap(bmp);
        } else {
            FinalHttp fh = new FinalHttp();
            fh.download(url, destDir.getAbsolutePath() + fileName, new AjaxCallBack<File>() {
                @Override
                public void onSuccess(File file) {
                    super.onSuccess(file);
                    Log.i("tag", "download_suc");
                    if (url.equals(imageView.getTag())) {
                        imageView.setImageBitmap(
                                getReduceBitmap(file.getAbsolutePath(), 16)
                        );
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


    /**
     * Required by PullScrollView.OnTurnListener; this screen takes no action on the turn event.
     */
    @Override
    public void onTurn() {

    }
}
