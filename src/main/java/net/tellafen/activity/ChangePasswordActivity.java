/*
 * Change-password screen that resets an account password with an SMS verification code, then
 * caches the returned login and opens the home screen. The account field feeds both requests:
 * getAuthCode sends it to the SMS endpoint and starts a 60-second resend countdown driven by
 * count(). A shared textWatcher enables the submit button only when all four fields are filled and
 * both passwords match. submitNewPassword posts the new password with the code and device model,
 * and its callbacks dismiss the progress dialog that btnClick shows before the request. On a
 * "result" reply it replaces the cached UserBean and registers for push.
 */
package net.tellafen.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import cn.jpush.android.api.JPushInterface;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.tsz.afinal.FinalActivity;
import net.tsz.afinal.FinalDb;
import net.tsz.afinal.FinalHttp;
import net.tsz.afinal.annotation.view.ViewInject;
import net.tsz.afinal.http.AjaxCallBack;
import net.tsz.afinal.http.AjaxParams;
import net.tellafen.R;
import net.tellafen.classbean.UserBean;
import net.tellafen.customview.CustomTitleView;
import net.tellafen.helper.CommonTools;
import net.tellafen.helper.JsonParser;
import net.tellafen.utils.ToastUtil;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * @Description: 修改密码页面
 */
public class ChangePasswordActivity extends FinalActivity{

    /**
     * Built once in initView, shown by btnClick just before submitNewPassword runs, and dismissed
     * in both the success and failure callbacks of the submit request.
     */
    private ProgressDialog progressDialog;
    @ViewInject(id = R.id.et_code) EditText et_code;
    @ViewInject(id = R.id.btn_changepsd_submit) Button btn_changepsd_submit;
    /**
     * The click handler is bound through the annotation to btnClick; the same button's text and
     * colour also show the resend countdown.
     */
    @ViewInject(id = R.id.btn_requestcode, click = "btnClick") Button btn_requestcode;
    @ViewInject(id = R.id.et_userid_changepsd) EditText et_userid_changepsd;
    @ViewInject(id = R.id.et_pasword_changepsd) EditText et_pasword_changepsd;
    @ViewInject(id = R.id.iv_clear_changepsd) ImageView iv_clear_changepsd;
    @ViewInject(id = R.id.et_pasword_changepsd_confirm) EditText et_pasword_changepsd_confirm;
    @ViewInject(id = R.id.iv_psd_invisible_changepsd) ImageView iv_psd_invisible_changepsd;
    @ViewInject(id = R.id.iv_psd_invisible_changepsd_confirm) ImageView iv_psd_invisible_changepsd_confirm;
    /**
     * Seconds left in the SMS resend cooldown; 60 means idle. getAuthCode only sends while it is
     * at least 60, and count() lowers it to 0, then resets it to 60.
     */
    private int count = 60;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set first so that initView and the CommonTools calls find their
        // views.
        setContentView(R.layout.activity_changepassword);
        initView();

        //显示密码,隐藏密码
        CommonTools.editEdittext(et_userid_changepsd,et_pasword_changepsd,iv_clear_changepsd,iv_psd_invisible_changepsd);
        // Same helper for the confirm field, with null in place of the account field and the clear
        // icon.
        CommonTools.editEdittext(null,et_pasword_changepsd_confirm,null,iv_psd_invisible_changepsd_confirm);

        // Attaches the watcher that keeps the submit button's enabled state in step with the
        // inputs.
        judgeChangePassword();
    }

    private void initView() {
        CustomTitleView customTitleView=(CustomTitleView) findViewById(R.id.customTitle);
        customTitleView.setIv_title_title("修改密码");
        customTitleView.getIv_left_button().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 返回按钮返回
                ChangePasswordActivity.this.onBackPressed();
            }
        });
        progressDialog = new ProgressDialog(this);
        progressDialog.setProgressStyle(5); 
        progressDialog.setMessage("请稍候"); 
    }

    /**
     * Each call takes one second off and redraws the label, then reschedules itself on the button
     * every 1000 ms until the count reaches 0. Example: the first call from getAuthCode turns 60
     * into 59 and shows "59后重新发送". Fifty-nine seconds later the count hits 0, and the label and
     * yellow colour are restored with the count back at 60.
     */
    private void count() {
        count --;
        btn_requestcode.setTextColor(getResources().getColor(R.color.color_gray));
        btn_requestcode.setText(count+"后重新发送");
        if(count > 0) {
            btn_requestcode.postDelayed(new Runnable() {
                @Override
                public void run() {
                    count();
                }
            },1000);
        } else {
            btn_requestcode.setText("获取短信验证码");
            btn_requestcode.setTextColor(getResources().getColor(R.color.color_common_yellow));
            count = 60;
        }
    }

    /**
     * The count >= 60 check ignores taps while a countdown runs. An empty number only shows a
     * toast.
     */
    private void getAuthCode() {
        if(count >= 60) {
            //获取验证码的网络操作
            String strPhone=et_userid_changepsd.getText().toString();
            if("".equals(strPhone)){
                Toast.makeText(ChangePasswordActivity.this,"请输入手机号",Toast.LENGTH_SHORT).show();
            }else {
                // The countdown starts before the request is sent, so the button stays locked for
                // the full period even when the request fails. A failure only adds a toast.
                count();
                FinalHttp http =new FinalHttp();
                AjaxParams params=new AjaxParams();
                params.put("mobile",strPhone);
                params.put("sendType","sms");
                http.post("https://api.carwash.example/api/2.0/verify-code/sms", params, new AjaxCallBack<String>() {
                    @Override
                    public void onSuccess(String s) {
                        super.onSuccess(s);
                        Log.d("TAG", "" + s);
                    }

                    @Override
                    public void onFailure(Throwable t, int errorNo, String strMsg) {
                        super.onFailure(t, errorNo, strMsg);
                        Log.d("TAG", "" + strMsg);
                        Toast.makeText(ChangePasswordActivity.this,"获取验证码失败,请重新获取",Toast.LENGTH_SHORT).show();
                    }
                });
            }
        }
    }

    /**
     * Requires the whole string to match the pattern held in the PCRE string resource. Any
     * exception yields false, for example a null argument, which makes Pattern.matcher throw.
     */
    public boolean isMobileNO(String mobiles) {
        boolean flag = false;
        try {
            Pattern p = Pattern.compile(getString(R.string.PCRE));
            Matcher m = p.matcher(mobiles);
            flag = m.matches();
        } catch (Exception e) {
            flag = false;
        }
        return flag;
    }

    private void submitNewPassword() {
        // The account field is sent as "mobile", the same value that getAuthCode used for the SMS
        // request.
        String mobile = et_userid_changepsd.getText().toString();
        String password = et_pasword_changepsd.getText().toString();
        String device = Build.MODEL;
        Log.i("TAG",""+device);
        // An empty model name is replaced by the literal "erro", so the server always gets
        // "Android " followed by some text.
        if("".equals(device)){
            device ="erro";
        }
        AjaxParams params=new AjaxParams();
        params.put("mobile",mobile);
        params.put("password",password);
        params.put("verifyCode",et_code.getText().toString());
        params.put("device","Android " + device);
        FinalHttp http=new FinalHttp();
        http.post("https://api.carwash.example/api/2.0/password-forget", params, new AjaxCallBack<String>() {
            @Override
            public void onSuccess(String s) {
                super.onSuccess(s);
                // Dismissed before the body is inspected, so the dialog closes whatever the reply
                // holds, including an empty one.
                progressDialog.dismiss();
                if(!"".equals(s)){
                    Map<String, ?> map= JsonParser.parseJSONRegister(s);
                    List<String> mesgList=new ArrayList<String>();
                    // Collects the top-level keys in the map's iteration order. Only the first one
                    // decides the branch below, so the outcome relies on
                    // JsonParser.parseJSONRegister putting "result" or "error" first.
                    for (Map.Entry<?, ?> entry : map.entrySet()) {
                        String mesgType=entry.getKey().toString();
                        mesgList.add(mesgType);
                        Log.d("TAG",""+mesgList);
                    }
                    if("result".equals(mesgList.get(0))){
                        Map<?, ?> resultMap= (Map<?, ?>) map.get("result");
                        if(resultMap!=null){
                            // The reply's "token" is stored as the bean's userId, and the reply's
                            // "userId" as its globalUserId.
                            String userId= resultMap.get("token").toString();
                            String globalUserId=resultMap.get("userId").toString();
                            //修改成功后缓存用户信息
                            FinalDb db = FinalDb.create(ChangePasswordActivity.this);;
                            //每次连接跟新数据库
                            db.deleteAll(UserBean.class);
                            //保存数据至数据库
                            String mobile=et_userid_changepsd.getText().toString();
                            UserBean userBean=new UserBean();
                            userBean.setUserId(userId);
                            userBean.setMobile(mobile);
                            userBean.setGlobalUserId(globalUserId);
                            db.save(userBean);
                            // Read back only to log how many users are stored.
                            List<UserBean> userList = db.findAll(UserBean.class);
                            Log.e("AfinalOrmDemoActivity", "用户数量：" + (userList != null ? userList.size() : 0));

                            // Registers for push with the JPush registration ID. The screen then
                            // opens IndexActivity and finishes, so Back does not return to this
                            // form.
                            CommonTools.pushInit(ChangePasswordActivity.this, JPushInterface.getRegistrationID(ChangePasswordActivity.this));
                            Toast.makeText(ChangePasswordActivity.this,"修改成功",Toast.LENGTH_SHORT).show();
                            Intent itHome=new Intent(ChangePasswordActivity.this,IndexActivity.class);
                            startActivity(itHome);
                            finish();
                        }
                    }else if("error".equals(mesgList.get(0))){
                        try {
                            // The raw reply is parsed again to read error.message for the toast.
                            // If that key is missing, the JSONException is only printed and the
                            // user sees nothing.
                            JSONObject object=new JSONObject(s).getJSONObject("error");
                            ToastUtil.show(ChangePasswordActivity.this,""+object.getString("message"));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }

            @Override
            public void onFailure(Throwable t, int errorNo, String strMsg) {
                super.onFailure(t, errorNo, strMsg);
                // A network failure dismisses the dialog and asks the user to retry, leaving all
                // the inputs as they were.
                progressDialog.dismiss();
                Toast.makeText(ChangePasswordActivity.this,"网络错误,请重试",Toast.LENGTH_SHORT).show();
            }
        });



    }

    /**
     * Exact, case-sensitive comparison of the two password fields. Two empty strings count as
     * equal, but the watcher only calls this once every field is non-empty.
     */
    private boolean judgePassword() {
        String password = et_pasword_changepsd.getText().toString();
        String confirmPassword = et_pasword_changepsd_confirm.getText().toString();
        return password.equals(confirmPassword);
    }

    /**
     * One watcher instance serves all four fields, so an edit in any of them re-checks all of
     * them.
     */
    private void judgeChangePassword() {
        textWatcher watcher = new textWatcher();
        et_userid_changepsd.addTextChangedListener(watcher);
        et_pasword_changepsd.addTextChangedListener(watcher);
        et_pasword_changepsd_confirm.addTextChangedListener(watcher);
        et_code.addTextChangedListener(watcher);
    }

    /**
     * Routes clicks by view id: the clear icon, the code request, the two show/hide icons and
     * submit. Submit shows the progress dialog before sending so that both request callbacks can
     * dismiss it.
     */
    public void btnClick(View v) {
        switch (v.getId()){
            case R.id.iv_clear_changepsd:
                CommonTools.edittextClearBtnClick(et_userid_changepsd,iv_clear_changepsd);
                break;
            case R.id.btn_requestcode:
                getAuthCode();
                break;
            case R.id.iv_psd_invisible_changepsd:
                CommonTools.edittextVisibilityBtnClick(iv_psd_invisible_changepsd,et_pasword_changepsd,ChangePasswordActivity.this);
                break;
            case R.id.iv_psd_invisible_changepsd_confirm:
                CommonTools.edittextVisibilityBtnClick(iv_psd_invisible_changepsd_confirm,et_pasword_changepsd_confirm,ChangePasswordActivity.this);
                break;
            case R.id.btn_changepsd_submit:
                progressDialog.show();
                submitNewPassword();
                break;
            default:
                break;
        }

    }

    /**
     * Only afterTextChanged does work; it reads all four fields directly rather than the Editable
     * it is passed.
     */
    class textWatcher implements TextWatcher{

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            boolean hasMobile = et_userid_changepsd.getText().length() > 0;
            boolean hasPassword = et_pasword_changepsd.getText().length() > 0;
            boolean hasConfirm = et_pasword_changepsd_confirm.getText().length() > 0;
            boolean hasCode = et_code.getText().length() > 0;
            // When every field is filled, the button's enabled state follows judgePassword. While
            // any field is empty, nothing is set, so the button keeps whatever state it last had.
            if (hasMobile & hasPassword & hasConfirm & hasCode) {
                if(judgePassword()) {
                    btn_changepsd_submit.setEnabled(true);
                }else {
                    btn_changepsd_submit.setEnabled(false);
                }
            }
        }
    }


}
