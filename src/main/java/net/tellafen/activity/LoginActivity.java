/*
 * Signs a user in: the send button is enabled only while the phone field is non-empty and the
 * password is 6 to 16 characters, then the two values and the device model are posted to the login
 * endpoint. A response whose first key is result replaces the single stored UserBean with the
 * returned token and user id, registers for push and opens IndexActivity. A response whose first
 * key is error marks both inputs as wrong. The progress dialog is shared state: btnClick shows it
 * before the request, and both callbacks dismiss it.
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
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.jpush.android.api.JPushInterface;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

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

public class LoginActivity extends FinalActivity {
    
    @ViewInject(id= R.id.et_userid) EditText et_userid;
    @ViewInject(id= R.id.et_pasword) EditText et_pasword;
    /**
     * Made visible only when the server answers with an error key; nothing in this class hides it
     * again.
     */
    @ViewInject(id= R.id.ll_psdid_erro) LinearLayout ll_psdid_erro;
    @ViewInject(id=R.id.tv_changepassword,click="btnClick") TextView tv_changepassword;
    @ViewInject(id= R.id.btn_toregister,click="btnClick") Button btn_toregister;
    /**
     * Enabled or disabled only by textWatcher, which reruns its check on every edit to either
     * field.
     */
    @ViewInject(id= R.id.btn_login_submit,click="btnClick") Button btn_login_submit;
    @ViewInject(id = R.id.iv_clear,click="btnClick") ImageView iv_clear;
    @ViewInject(id = R.id.iv_psd_invisible,click="btnClick") ImageView iv_psd_invisible;
    private CustomTitleView customTitle;
    /**
     * Built once in initView, so initView must run before any click can reach btnClick.
     */
    private ProgressDialog progressDialog;

	


	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);
        // Runs after setContentView because the @ViewInject fields are bound when the layout is
        // set; before that they would still be null.
        CommonTools.editEdittext(et_userid, et_pasword, iv_clear, iv_psd_invisible);
        initView();
        // Comes last so the button state is recalculated from the first edit onward.
        judgeLogin();

	}



    private void initView() {
        progressDialog=new ProgressDialog(this);
        progressDialog.setProgressStyle(5);
        progressDialog.setMessage("请稍候");
        customTitle=(CustomTitleView) findViewById(R.id.customTitle);
        customTitle.setIv_title_title("登录");
        // Starts IndexActivity without calling finish, so this screen stays open beneath it.
        customTitle.getIv_left_button().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent=new Intent(LoginActivity.this,IndexActivity.class);
                startActivity(intent);

            }
        });
		
	}
	
	//判断按钮事件
	private void judgeLogin() {
        //输入框事件
        textWatcher Watcher = new textWatcher();
        // One watcher serves both fields, and it reads both fields itself, so it does not matter
        // which field fired.
        et_userid.addTextChangedListener(Watcher);
        et_pasword.addTextChangedListener(Watcher);
   }
   class textWatcher implements TextWatcher{
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
            @Override
            public void afterTextChanged(Editable s) {

                // The state is recomputed from the current field contents rather than from s,
                // which belongs to only one of the two fields.
                boolean hasUserId =et_userid.getText().length()>0;
                boolean hasPassword =et_pasword.getText().length()>0;;
                // Passes only when both fields are non-empty. For example, a phone number with
                // password abc12 (5 chars) disables the button, abc123 (6) enables it, and a
                // 17-character password disables it again.
                if(hasUserId&hasPassword==true&&hasPassword==true){
                    int passwordLength=et_pasword.getText().length();
                    if(passwordLength<6||passwordLength>16){
                        btn_login_submit.setEnabled(false);
                    }else {
                        btn_login_submit.setEnabled(true);
                    }
                    }else {
                        btn_login_submit.setEnabled(false);
                    }


            }
        }


    public void btnClick(View v) {
        switch (v.getId()) {
            case R.id.iv_clear:
               CommonTools.edittextClearBtnClick(et_userid,iv_clear);
                break;
                case R.id.iv_psd_invisible:
                CommonTools.edittextVisibilityBtnClick(iv_psd_invisible,et_pasword,this);
                break;
	        // The dialog is shown before the request starts, and onSuccess and onFailure each
	        // dismiss it.
	        case R.id.btn_login_submit:
                progressDialog.show();
                submitLoginInfo();

	            break;
	        case R.id.tv_changepassword:
	             Intent itToChangePassword = new Intent(this, ChangePasswordActivity.class);
	             startActivity(itToChangePassword);
	            break;
	        case R.id.btn_toregister:
	             Intent itToRegister = new Intent(this, RegisterActivity.class);
	             startActivity(itToRegister);
	            break;

            default:
                break;
        }
    }
    /*登录请求*/
    private void submitLoginInfo() {
        String mobile =et_userid.getText().toString();
        String password = et_pasword.getText().toString();
        // Sent as the device value with an Android prefix, so a model X reaches the server as
        // Android X.
        String device= Build.MODEL;
        Log.i("TAG",device+"");
        if ("".equals(device)) {

            device="erro";
        }
        AjaxParams params=new AjaxParams();
        params.put("mobile",mobile);
        params.put("password",password);
        params.put("device","Android "+device);
        FinalHttp http=new FinalHttp();
        // The callback runs after the request returns, so it reads the current text of et_userid
        // rather than the mobile value captured here.
        http.post("https://service.example/api/2.0/login",params,new AjaxCallBack<String>() {
            @Override
            public void onSuccess(String s) {
                super.onSuccess(s);
                // the response carries the session token, so only its length is logged
                Log.d("TAG",(s!=null?s.length():0)+"");
                progressDialog.dismiss();
                // An empty body only dismisses the dialog; no message is shown and the form stays
                // as it is.
                if(!"".equals(s)){
                    Map<String, ?> map= JsonParser.parseJSONRegister(s);
                    List<String> MesgList=new ArrayList<>();
                    // Collects the top-level keys in iteration order; only the first key decides
                    // between the success and error branches below.
                    for (Map.Entry<String, ?> entry : map.entrySet()) {
                         String MesgType=entry.getKey().toString();
                         MesgList.add(MesgType);
                        Log.d("TAG",MesgList+"");
                    }
                    if("result".equals(MesgList.get(0))){
                        // The result object must hold both token and userId; the token goes into
                        // the bean's userId field and the server's userId into globalUserId.
                        Map<String,Object> resultMap=(Map<String, Object>)map.get("result");
                        if(resultMap!=null){
                            String  userId=resultMap.get("token").toString();
                            String  GlobalUserId=resultMap.get("userId").toString();
                         // Clearing the table before saving keeps at most one signed-in user row,
                         // so the count logged below reflects that single saved entry.
                         FinalDb finalDb = FinalDb.create(LoginActivity.this);
                        //清空
                            finalDb.deleteAll(UserBean.class);
                            String mobile=et_userid.getText().toString();
                            //保存对象
                            UserBean userBean=new UserBean();
                            userBean.setUserId(userId);
                            userBean.setMobile(mobile);
                            userBean.setGlobalUserId(GlobalUserId);
                            finalDb.save(userBean);
                            // Push registration runs only after the new user row is saved.
                            CommonTools.pushInit(LoginActivity.this, JPushInterface.getRegistrationID(LoginActivity.this));
                            List<UserBean> userlist=finalDb.findAll(UserBean.class);
                            Log.e("AfinalOrmDemoActivity","用户数量："+(userlist!=null?userlist.size():0));
                            Toast.makeText(LoginActivity.this, "登录成功", Toast.LENGTH_SHORT).show();
                            Intent intent=new Intent(LoginActivity.this,IndexActivity.class);
                            startActivity(intent);
                            // Finishing removes this screen, so pressing back from IndexActivity
                            // does not return to the login form.
                            finish();
                            }

                    }else if("error".equals(MesgList.get(0))){
                        // The panel and the red input backgrounds stay in place after later edits;
                        // no code here clears them.
                        ll_psdid_erro.setVisibility(View.VISIBLE);
                        et_userid.setBackgroundResource(R.drawable.background_inputbox_erro);
                        et_pasword.setBackgroundResource(R.drawable.background_inputbox_erro);
                    }
                }

            }

            @Override
            public void onFailure(Throwable t, int errorNo, String strMsg) {
                super.onFailure(t, errorNo, strMsg);
                // A network failure only dismisses the dialog and shows a toast. The inputs keep
                // their values, so the user can submit again.
                progressDialog.dismiss();
                Toast.makeText(LoginActivity.this, "网络错误,请重试", Toast.LENGTH_SHORT).show();
            }
        });

    }
}
