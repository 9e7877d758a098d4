/*
 * Form for rating a shop and writing a review, for the shop id passed in the "shopId" extra. Each
 * of the three rating bars echoes its whole-number score into a paired label. Submitting checks
 * that the text is non-empty and that every rating is at least 1, then posts the truncated ratings
 * with the comment. A response containing "result" sets RESULT_OK and finishes, which makes
 * ShopDetailActivity reload its reviews; an "error" object shows its message as a toast.
 */
package net.tellafen.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.TextView;

import net.tsz.afinal.FinalActivity;
import net.tsz.afinal.FinalHttp;
import net.tsz.afinal.annotation.view.ViewInject;
import net.tsz.afinal.http.AjaxCallBack;
import net.tsz.afinal.http.AjaxParams;
import net.tellafen.R;
import net.tellafen.customview.CustomTitleView;
import net.tellafen.helper.CommonTools;
import net.tellafen.utils.ToastUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class ShopEvaluationActivity extends FinalActivity {
    @ViewInject(id = R.id.rb_strength)
    RatingBar rb_strength;
    @ViewInject(id = R.id.rb_service)
    RatingBar rb_service;
    @ViewInject(id = R.id.rb_evironment)
    RatingBar rb_evironment;

    @ViewInject(id = R.id.et_evalution)
    EditText et_evalution;
    @ViewInject(id = R.id.tv_evironment)
    TextView tv_evironment;
    @ViewInject(id = R.id.tv_service)
    TextView tv_service;
    @ViewInject(id = R.id.tv_strength)
    TextView tv_strength;
    @ViewInject(id = R.id.btn_submitevalution, click = "onClick")
    Button btn_submitevalution;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_shopevaluation);
        initView();
    }

    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_submitevalution:
                // TextUtils.isEmpty only rejects zero-length text, so a comment made only of
                // spaces passes.
                if (TextUtils.isEmpty(et_evalution.getText())) {
                    ToastUtil.show(this, "请填写评论内容~");
                } else if (rb_strength.getRating() < 1 || rb_evironment.getRating() < 1 || rb_service.getRating() < 1) {
                    ToastUtil.show(this, "请为商家评分!");
                } else {
                    //提交评论
                    submitEva();
                }
                break;
        }
    }

    //提交评论
    private void submitEva() {
        FinalHttp finalHttp = new FinalHttp();
        finalHttp.addHeader("x-token", CommonTools.getUserToken(this)); //头部加token
        AjaxParams ajaxParams = new AjaxParams();
        ajaxParams.put("shopId", getIntent().getStringExtra("shopId"));
        // The int cast truncates, so a 3.5 rating is sent as "3".
        ajaxParams.put("abilityRate", (int) rb_strength.getRating() +"");
        ajaxParams.put("serviceRate", (int) rb_service.getRating()+"");
        ajaxParams.put("environmentRate", (int) rb_evironment.getRating()+"");
        ajaxParams.put("comment", et_evalution.getText().toString());
        finalHttp.post("https://carwash.example/api/3.0/repair-shop-evaluate", ajaxParams, new AjaxCallBack<String>() {
            @Override
            public void onSuccess(String t) {
                super.onSuccess(t);
                Log.i("TAG", t + "***submitshopevasucceed");
                try {
                    JSONObject json = new JSONObject(t);
                    // "result" is checked first. If neither key is present, nothing is shown and
                    // the form stays open.
                    if (json.has("result")) {
                        setResult(RESULT_OK);
                        finish();
                    } else if (json.has("error")) {
                        String error = new JSONObject(t).getJSONObject("error").getString("message");
                        ToastUtil.show(ShopEvaluationActivity.this, error+"");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            // Only logs the failure; the user sees no message and can submit again.
            @Override
            public void onFailure(Throwable t, int errorNo, String strMsg) {

                super.onFailure(t, errorNo, strMsg);
                Log.i("TAG", strMsg + "***shopevafailed");

            }
        });
    }




    private void initView() {
        CustomTitleView customTitle = (CustomTitleView) findViewById(R.id.customTitle);
        customTitle.setIv_title_title("商户评价");
        customTitle.getIv_left_button().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        // The listeners fire only when a rating changes, so the labels keep their layout text
        // until the first change.
        rb_strength.setOnRatingBarChangeListener(new mListnner(tv_strength));
        rb_service.setOnRatingBarChangeListener(new mListnner(tv_service));
        rb_evironment.setOnRatingBarChangeListener(new mListnner(tv_evironment));
    }

    /**
     * Binds one label to one rating bar. Each change writes the truncated score followed by "分";
     * for example, 4.5 is shown as "4分".
     */
    class mListnner implements RatingBar.OnRatingBarChangeListener {
        private TextView textView;

        public mListnner(TextView textView) {
            this.textView = textView;
        }

        @Override
        public void onRatingChanged(RatingBar ratingBar, float rating, boolean b) {
            textView.setText((int) rating + "分");
        }
    }
}
