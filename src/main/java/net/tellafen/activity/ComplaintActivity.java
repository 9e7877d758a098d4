/*
 * Lets the user file a complaint about an order by toggling up to four preset reasons and/or
 * typing free text, then posting both to the server. Each tap on a reason image flips its entry in
 * flag and adds or removes that reason's code in complainList, so the two always agree. On
 * confirm, the list becomes a comma-separated complainType, and the typed text is sent as
 * description with code "0" added. The progress dialog is shown first and dismissed on every
 * outcome. The activity finishes only after a response containing a "result" key.
 */
package net.tellafen.activity;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.List;

import net.tsz.afinal.FinalActivity;
import net.tsz.afinal.FinalHttp;
import net.tsz.afinal.annotation.view.ViewInject;
import net.tsz.afinal.http.AjaxCallBack;
import net.tsz.afinal.http.AjaxParams;
import net.tellafen.R;
import net.tellafen.customview.CustomTitleView;
import net.tellafen.helper.CommonTools;
import net.tellafen.helper.JsonParser;
import net.tellafen.utils.ToastUtil;

public class ComplaintActivity extends FinalActivity {
    private ProgressDialog progressDialog;
    /**
     * One entry per reason image, in the order iv_choose, iv_choose1, iv_choose2, iv_choose3: 0
     * means unselected and 1 means selected.
     */
    private int[] flag;
    @ViewInject(click = "onClick", id = R.id.iv_choose)
    ImageView iv_choose;
    @ViewInject(click = "onClick", id = R.id.iv_choose1)
    ImageView iv_choose1;
    @ViewInject(click = "onClick", id = R.id.iv_choose2)
    ImageView iv_choose2;
    @ViewInject(click = "onClick", id = R.id.iv_choose3)
    ImageView iv_choose3;
    @ViewInject(id = R.id.et_complaint)
    EditText et_complaint;
    @ViewInject(click = "onClick", id = R.id.btn_confirm)
    Button btn_confirm;
    /**
     * Holds the codes "1" to "4" of the selected reasons in the order they were tapped, plus "0"
     * while a submission with text is being built.
     */
    private List<String> complainList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_complaint);
        init();
    }

    private void init() {

        CustomTitleView ctv = (CustomTitleView) findViewById(R.id.customTitle);
        ctv.setIv_title_title("投诉");
        ctv.getIv_left_button().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                onBackPressed();
            }
        });
        progressDialog = new ProgressDialog(this);
        complainList = new ArrayList<String>();
        // All zeros matches the empty complainList, so the first tap on any image selects it.
        flag = new int[]{0, 0, 0, 0};
    }

    private void showProgress() {
        progressDialog.setMessage("正在提交反馈");
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.show();
    }

    private void dismissProgress() {
        progressDialog.dismiss();
    }

    /**
     * Bound to the four images and the confirm button through the click attribute of the
     * ViewInject annotations.
     */
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_choose:
                if (flag[0] == 0) {
                    flag[0] = 1;
                    complainList.add(1 + "");
                    iv_choose.setImageResource(R.drawable.ic_car_choose);
                } else {
                    flag[0] = 0;
                    // The argument is a String, so this is remove(Object): it removes the element
                    // equal to "1", not the item at index 1.
                    complainList.remove("1");
                    iv_choose.setImageResource(R.drawable.ic_car_unchoose);
                }
                break;
            case R.id.iv_choose1:
                if (flag[1] == 0) {
                    flag[1] = 1;
                    complainList.add(2 + "");
                    iv_choose1.setImageResource(R.drawable.ic_car_choose);
                } else {
                    flag[1] = 0;
                    complainList.remove("2");
                    iv_choose1.setImageResource(R.drawable.ic_car_unchoose);
                }
                break;
            case R.id.iv_choose2:
                if (flag[2] == 0) {
                    flag[2] = 1;
                    complainList.add(3 + "");
                    iv_choose2.setImageResource(R.drawable.ic_car_choose);
                } else {
                    flag[2] = 0;
                    complainList.remove("3");
                    iv_choose2.setImageResource(R.drawable.ic_car_unchoose);
                }
                break;
            case R.id.iv_choose3:
                if (flag[3] == 0) {
                    flag[3] = 1;
                    complainList.add(4 + "");
                    iv_choose3.setImageResource(R.drawable.ic_car_choose);
                } else {
                    flag[3] = 0;
                    complainList.remove("4");
                    iv_choose3.setImageResource(R.drawable.ic_car_unchoose);
                }
                break;
            case R.id.btn_confirm:
                // The dialog is shown before validation, so the empty-input branch below has to
                // dismiss it again.
                showProgress();
                // A submission is rejected only when no reason is selected and no text is typed;
                // text alone is enough.
                if (complainList.size() == 0 && TextUtils.isEmpty(et_complaint.getText())) {
                    //在数据和文本都没有的情况下只弹提示
                    dismissProgress();
                    ToastUtil.show(this, "请选择您要投诉的内容");

                } else {
                    FinalHttp fh = new FinalHttp();
                    fh.addHeader("x-token", CommonTools.getUserToken(this));
                    AjaxParams params = new AjaxParams();

                    params.put("orderId", getIntent().getStringExtra("orderId"));
                    // Removing "0" first keeps at most one "0" in the list across repeated
                    // confirms, for example a retry after a failed request. It is added back only
                    // while the text box is non-empty.
                    complainList.remove("0");
                    if (!TextUtils.isEmpty(et_complaint.getText())) {
                        complainList.add("0");
                        params.put("description", et_complaint.getText().toString());
                    }
                    // List.toString gives "[1, 3, 0]" for selections 1 and 3 plus text; trimming
                    // the first and last characters sends "1, 3, 0".
                    params.put("complainType", complainList.toString().substring(1,complainList.toString().length()-1));
                    fh.post("https://api.carwash.example/api/2.0/order-complain",
                            params, new AjaxCallBack<String>() {
                                @Override
                                public void onSuccess(String s) {
                                    super.onSuccess(s);
                                    Log.i("TAG", s + "suc");
                                    // Any reply whose parsed map lacks a "result" key counts as a
                                    // failure: the dialog closes and the screen stays open with
                                    // the user's choices intact, so they can retry.
                                    if (!JsonParser.parseJSONRegister(s).containsKey("result")) {
                                        ToastUtil.show(ComplaintActivity.this, "提交失败,请重试");
                                        dismissProgress();
                                        return;
                                    }
                                    ToastUtil.show(ComplaintActivity.this, "提交成功");
                                    dismissProgress();
                                    // The activity closes only on this success path; network
                                    // failures fall through to onFailure and leave it open.
                                    ComplaintActivity.this.finish();
                                }

                                @Override
                                public void onFailure(Throwable t, int errorNo, String strMsg) {
                                    super.onFailure(t, errorNo, strMsg);
                                    Log.i("TAG", strMsg + "fail");
                                    ToastUtil.show(ComplaintActivity.this, "提交失败,请重试");
                                    dismissProgress();
                                }
                            });
                }
                break;
        }
    }
}
