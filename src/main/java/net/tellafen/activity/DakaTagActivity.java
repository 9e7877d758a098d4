/*
 * Shows the labels attached to the user named by the "dakaId" intent extra as a tag cloud. It lets
 * the user add a new label, or back an existing label by tapping it. loadTag fetches the label
 * list, keeps the parsed beans in list and rebuilds every tag. submitTag and the tag-click handler
 * each post one change and, after a successful reply, call loadTag again so the cloud shows the
 * server's counts. Every request carries the stored user token in an x-token header. A tap reads
 * list by position, so list must already hold a finished load whose order matches the shown tags.
 */
package net.tellafen.activity;

import android.app.ProgressDialog;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import java.util.List;

import me.kaede.tagview.OnTagClickListener;
import me.kaede.tagview.Tag;
import me.kaede.tagview.TagView;

import net.tsz.afinal.FinalActivity;
import net.tsz.afinal.FinalHttp;
import net.tsz.afinal.annotation.view.ViewInject;
import net.tsz.afinal.http.AjaxCallBack;
import net.tsz.afinal.http.AjaxParams;
import net.tellafen.R;
import net.tellafen.classbean.TagBean;
import net.tellafen.customview.CustomTitleView;
import net.tellafen.helper.CommonTools;
import net.tellafen.helper.JsonParser;
import net.tellafen.utils.ToastUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DakaTagActivity extends FinalActivity {
  @ViewInject(click = "onClick", id = R.id.btn_submittag) Button btn_submittag;
  @ViewInject(id = R.id.tg_group) TagView tg_group;
  @ViewInject(id = R.id.et_tag) EditText et_tag;
  /**
   * Shown only while a label is being submitted; it is closed on empty input, on success and on
   * failure.
   */
  private ProgressDialog progressDialog;
  /**
   * Label beans from the last non-empty list reply, in the same order as the tags added to
   * tg_group. This is how a tap's position is turned into a labelId.
   */
  private List<TagBean> list;
  @Override protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_dakataga);
    initView();
  }

  private void initView() {
    CustomTitleView customTitle = (CustomTitleView) findViewById(R.id.customTitle);
    customTitle.setIv_title_title("个人标签");
    customTitle.getIv_left_button().setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View view) {
        onBackPressed();
      }
    });
    progressDialog = new ProgressDialog(this);
    progressDialog.setMessage("请稍后~");
    // A tap posts one support for that label. The position is used as an index into list, not into
    // the reply.
    tg_group.setOnTagClickListener(new OnTagClickListener() {
      @Override public void onTagClick(final Tag tag, int position) {
        FinalHttp http = new FinalHttp();
        http.addHeader("x-token", CommonTools.getUserToken(DakaTagActivity.this));
        AjaxParams params = new AjaxParams();
        params.put("labelId",list.get(position).getLabelId());
        http.post("https://api.autocare.example/api/3.0/mechanic-label-increase", params, new AjaxCallBack<String>() {
          @Override public void onSuccess(String s) {
            super.onSuccess(s);
            Log.i("TAG",s+"***tagincreasesucceed");
            try {
              JSONObject jsonObject=new JSONObject(s);
              // A reply without "result" leaves the cloud as it is. With one, the tapped tag's
              // text is set from the returned name and count, e.g. "Brakes" and "3" give
              // "Brakes3", and then loadTag rebuilds every tag from the server.
              if (jsonObject.has("result")){
                JSONObject result=jsonObject.getJSONObject("result");
                JSONObject label=result.getJSONObject("label");
                Log.i("TAG",label.getString("labelName") + label.getString("supportCount"));
                tag.text=label.getString("labelName") + label.getString("supportCount");
                loadTag();
              }
            } catch (JSONException e) {
              e.printStackTrace();
            }

          }

          @Override public void onFailure(Throwable t, int errorNo, String strMsg) {
            super.onFailure(t, errorNo, strMsg);
            Log.i("TAG",strMsg+"******tagincreasefailed");
            ToastUtil.show(DakaTagActivity.this, "可能是网络开小差了,请重试~");
          }
        });
      }
    });
    // First load of the cloud; later loads follow each successful change.
    loadTag();
  }
  private void loadTag() {
    FinalHttp http = new FinalHttp();
    http.addHeader("x-token", CommonTools.getUserToken(this));
    AjaxParams params = new AjaxParams();
    // The same "dakaId" extra is sent as mechanicId here and in submitTag.
    params.put("mechanicId",getIntent().getStringExtra("dakaId"));
    http.post("https://api.autocare.example/api/3.0/mechanic-label-list", params, new AjaxCallBack<String>() {
      @Override public void onSuccess(String s) {
        super.onSuccess(s);
        Log.i("TAG",s+"***taglistsucceed");
        try {
          JSONObject jsonObject=new JSONObject(s);
          if (jsonObject.has("result")){
            JSONObject result=jsonObject.getJSONObject("result");
            JSONArray array=result.getJSONArray("labels");
            // An empty labels array leaves the old tags in place, because removeAllTags runs only
            // when at least one label arrives.
            if (array != null && array.length() != 0){
              tg_group.removeAllTags();
              list = JsonParser.parseJSONTag(array.toString());
              for(int i=0;i<array.length();i++){
                Tag tag ;
                // A label with no supporters shows only its name. Otherwise two spaces and the
                // count follow, e.g. "Brakes" with count 5 shows "Brakes  5". The zero test reads
                // the raw JSON string, while the text comes from the parsed bean at the same
                // index.
                if (array.getJSONObject(i).getString("supportCount").equals("0")){
                  tag = new Tag(list.get(i).getLabelName());
                }else {
                  tag = new Tag(list.get(i).getLabelName()+"  "+list.get(i).getSupportCount());
                }

                tag.tagTextColor = Color.parseColor("#ffffff");
                tag.layoutColor =  getResources().getColor(R.color.color_common_blue);
                tag.tagTextSize = 14f;
                // Tags cannot be deleted, so a tag only reacts to taps.
                tag.isDeletable = false;
                tg_group.addTag(tag);
              }
            }
          }
        } catch (JSONException e) {
          e.printStackTrace();
        }

      }

      @Override public void onFailure(Throwable t, int errorNo, String strMsg) {
        super.onFailure(t, errorNo, strMsg);
        Log.i("TAG",strMsg+"******taginsertfailed");
        ToastUtil.show(DakaTagActivity.this, "可能是网络开小差了,请重试~");
      }
    });
  }

  /**
   * Bound to the submit button through the click attribute of its ViewInject annotation.
   */
  public void onClick(View v) {
    switch (v.getId()) {
      case R.id.btn_submittag:
        progressDialog.show();
        // Empty input sends nothing: a hint is shown and the dialog that was just opened is closed
        // again.
        if (TextUtils.isEmpty(et_tag.getText())) {
          ToastUtil.show(this, "请填写标签~");
          progressDialog.dismiss();
          return;
        }
        submitTag();
        break;
    }
  }

  private void submitTag() {
    FinalHttp http = new FinalHttp();
    http.addHeader("x-token", CommonTools.getUserToken(this));
    AjaxParams params = new AjaxParams();
    params.put("mechanicId", getIntent().getStringExtra("dakaId"));
    params.put("label", et_tag.getText().toString());
    http.post("https://api.autocare.example/api/3.0/mechanic-label-insert", params, new AjaxCallBack<String>() {
      @Override public void onSuccess(String s) {
        super.onSuccess(s);
        Log.i("TAG",s+"***taginsertsucceed");
        // Clearing the box before reloading leaves it ready for the next label.
        et_tag.setText("");
        loadTag();
        ToastUtil.show(DakaTagActivity.this, "提交成功");
        progressDialog.dismiss();

      }

      @Override public void onFailure(Throwable t, int errorNo, String strMsg) {
        super.onFailure(t, errorNo, strMsg);
        Log.i("TAG",strMsg+"******taginsertfailed");
        progressDialog.dismiss();
        ToastUtil.show(DakaTagActivity.this, "可能是网络开小差了,请重试~");
      }
    });
  }
}
