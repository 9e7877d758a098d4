/*
 * Collects a written feedback message and an optional picture from the device's image picker, and
 * posts them as one feedback entry. The send button is enabled only while the text box holds text,
 * and onClick checks again for empty text before showing the progress dialog and calling
 * submitFeedBack. A picture passes through startImageExploer, onActivityResult and
 * showFeedbackImage, which set or clear tempFileName. submitFeedBack attaches that file when it is
 * set. The request carries the stored user token as x-token and a fixed issueType of "0". A
 * successful reply closes the screen unless the reply holds an error.
 */
package net.tellafen.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;

import net.tsz.afinal.FinalActivity;
import net.tsz.afinal.FinalHttp;
import net.tsz.afinal.annotation.view.ViewInject;
import net.tsz.afinal.http.AjaxCallBack;
import net.tsz.afinal.http.AjaxParams;
import net.tellafen.R;
import net.tellafen.customview.CustomTitleView;
import net.tellafen.helper.CommonTools;
import net.tellafen.utils.ImageUtils;
import net.tellafen.utils.ToastUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class FeedBackActivity extends FinalActivity {
  @ViewInject(click = "onClick", id = R.id.btn_submitfeedback) Button btn_submitfeedback;
  /**
   * Tapping this area opens the image picker rather than submitting.
   */
  @ViewInject(click = "onClick", id = R.id.ll_addpicfeed) LinearLayout ll_addpicfeed;
  @ViewInject(id = R.id.et_feedback) EditText et_feedback;
  /**
   * Stays null until an album image within the size limit is chosen. When it is set, the file is
   * uploaded as "image1".
   */
  private String tempFileName;
  /**
   * Marks the picker request so onActivityResult can tell its reply apart.
   */
  private final int ALBUM_REQUEST_CODE = 4;
  private ProgressDialog progressDialog;
  @Override protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_feedback);
    init();
  }

  @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    switch (requestCode) {
      case ALBUM_REQUEST_CODE:
        // A cancelled pick usually returns no data and is ignored; resultCode is not read.
        if (data != null) {
          Uri selectedImage = data.getData();
          // The Uri is resolved to a path string, which the size check, the preview and the upload
          // all open as a file.
          tempFileName = ImageUtils.getPath(this, selectedImage);
          showFeedbackImage();
        }
        break;
    }
  }

  private void init() {
    CustomTitleView customTitleView = (CustomTitleView) findViewById(R.id.customTitle);
    customTitleView.setIv_title_title("用户反馈");
    customTitleView.getIv_left_button().setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View view) {
        onBackPressed();
      }
    });
    progressDialog = new ProgressDialog(this);
    //添加反馈控制
    et_feedback.addTextChangedListener(new TextWatcher() {
      @Override
      public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

      }

      @Override
      public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
        // The enabled state follows the current length, so clearing the box disables sending
        // again.
        if (charSequence.length() > 0)
          btn_submitfeedback.setEnabled(true);
        else
          btn_submitfeedback.setEnabled(false);
      }

      @Override
      public void afterTextChanged(Editable editable) {

      }
    });
  }

  private void submitFeedBack() {
    FinalHttp http = new FinalHttp();
    http.addHeader("x-token", CommonTools.getUserToken(this));
    AjaxParams params = new AjaxParams();
    // onClick already rejects empty text, so in practice description is always sent.
    if (!TextUtils.isEmpty(et_feedback.getText()))
      params.put("description", et_feedback.getText().toString());
    try {
      // If the chosen file cannot be opened, the FileNotFoundException is caught below and no
      // request is sent.
      if (tempFileName != null) params.put("image1", new File(tempFileName));
      params.put("issueType", 0 + "");
      http.post("https://api.autocare.example/api/2.0/feedback-insert", params, new AjaxCallBack<String>() {

        @Override public void onSuccess(String s) {
          super.onSuccess(s);
          Log.i("TAG", s + "suc");
          dismissProgress();
          try {
            // An error reply (such as 请先登录) stored nothing: its message is shown and the user stays.
            JSONObject jsonObject = new JSONObject(s);
            if (jsonObject.has("error")) {
              ToastUtil.show(FeedBackActivity.this, jsonObject.getJSONObject("error").getString("message"));
              return;
            }
          } catch (JSONException e) {
            e.printStackTrace();
          }
          // A reply that is not JSON, or is JSON without "error", counts as success: thanks are
          // shown and the screen closes.
          ToastUtil.show(FeedBackActivity.this, "提交成功,谢谢您的支持~");
          finish();
        }

        @Override public void onFailure(Throwable t, int errorNo, String strMsg) {
          super.onFailure(t, errorNo, strMsg);
          Log.i("TAG", strMsg + "fail");
          // On failure the screen and its text stay, so the user can retry.
          dismissProgress();
          ToastUtil.show(FeedBackActivity.this, "提交失败,请重试~");
        }
      });
    } catch (FileNotFoundException e) {
      e.printStackTrace();
    }
  }

  public void onClick(View view) {
    switch (view.getId()) {
      case R.id.ll_addpicfeed:
        startImageExploer(ALBUM_REQUEST_CODE);
        break;
      case R.id.btn_submitfeedback:
        if (TextUtils.isEmpty(et_feedback.getText())) {
          ToastUtil.show(FeedBackActivity.this, "请填写您的反馈意见~");
          break;
        }
        showProgress();
        submitFeedBack();
        break;
    }
  }

  private void startImageExploer(int requestCode) {
    Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
    // CATEGORY_OPENABLE limits the chooser to sources whose content can be opened as a stream, and
    // the type limits it to images.
    intent.addCategory(Intent.CATEGORY_OPENABLE);
    intent.setType("image/*");
    intent.setAction(Intent.ACTION_GET_CONTENT);
    startActivityForResult(Intent.createChooser(intent, "选择图片"), requestCode);
  }

  private void showFeedbackImage() {
    BitmapFactory.Options options = new BitmapFactory.Options();
    options.inJustDecodeBounds = true;
    try {
      FileInputStream fis = new FileInputStream(tempFileName);
      // available() is used as the file size. The limit is 1024*1024*5 = 5,242,880 bytes. If the
      // file cannot be opened, the exception is swallowed, the size check is skipped and decoding
      // below still runs.
      int size = fis.available();
      fis.close();
      if (size > 1024 * 1024 * 5) {
        ToastUtil.show(this, "图片过大,你重新选择");
        // A picture over the limit is not kept, so it is not uploaded.
        tempFileName = null;
        return;
      }
    } catch (Exception e) {

    }
    // The preview is decoded at 1/16 of each side to keep its memory small, while the upload sends
    // the full file.
    Bitmap bitmap = getReduceBitmap(tempFileName, 16);
    ImageView imageView = (ImageView) findViewById(R.id.iv_feedbackpic);
    imageView.setImageBitmap(bitmap);
    imageView.setVisibility(View.VISIBLE);
  }

  /**
   * 按给定压缩比读取图片.
   *
   * @param pathName 图片路径
   * @param ratio    压缩比, 缩放 1 / ratio.
   * @return Bitmap
   */
  private Bitmap getReduceBitmap(String pathName, int ratio) {
    BitmapFactory.Options options = new BitmapFactory.Options();
    // Each side is divided by ratio, so 16 keeps 1/256 of the pixels; a 4000 by 3000 image decodes
    // to about 250 by 187.
    options.inSampleSize = ratio;
    options.inJustDecodeBounds = false;
    return BitmapFactory.decodeFile(pathName, options);
  }
  private void showProgress() {
    progressDialog.setMessage("正在提交反馈");
    // Touching outside the dialog does not close it, so the user waits for the reply.
    progressDialog.setCanceledOnTouchOutside(false);
    progressDialog.show();
  }

  private void dismissProgress() {
    // Called from both the success and the failure callback, so the dialog closes however the
    // request ends.
    progressDialog.dismiss();
  }
}
