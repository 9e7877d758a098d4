/*
 * Settings screen that restores and saves a push-notification switch, checks the installed version
 * against a server, opens the about and feedback pages, and lets a logged-in user log out. The
 * push state lives in switchStatus, a "1"/"0" string mirrored to the ACache key "switchstatus". It
 * is read once in initView, written on every toggle, and written again when the title's back
 * button is pressed. The version check runs in two stages that share fields: getVersion stores the
 * installed versionName and posts a request, and the success callback splits both version strings
 * into arrays before checkVersion compares them. Whether the logout button shows is decided once,
 * at creation, from CommonTools.isLogin.
 */
package net.tellafen.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;

import cn.jpush.android.api.JPushInterface;

import com.kyleduo.switchbutton.SwitchButton;

import java.util.Arrays;

import net.tsz.afinal.FinalActivity;
import net.tsz.afinal.FinalDb;
import net.tsz.afinal.FinalHttp;
import net.tsz.afinal.annotation.view.ViewInject;
import net.tsz.afinal.http.AjaxCallBack;
import net.tellafen.R;
import net.tellafen.classbean.UserBean;
import net.tellafen.customview.CustomTitleView;
import net.tellafen.helper.CommonTools;
import net.tellafen.utils.ACache;
import net.tellafen.utils.ToastUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class SettingsActivity extends FinalActivity {
    /**
     * Fields marked with ViewInject are bound from the inflated layout by the FinalActivity base,
     * so they can be used only after setContentView has run.
     */
    @ViewInject(id=R.id.rl_updateversion)
    RelativeLayout rl_updateversion;
    @ViewInject(id=R.id.rl_clearcache)
    RelativeLayout rl_clearcache;
    @ViewInject(id=R.id.rl_feedback)
    RelativeLayout rl_feedback;
    @ViewInject(id=R.id.rl_about)
    RelativeLayout rl_about;
    @ViewInject(id=R.id.btn_logout,click="onClick")
    Button btn_logout;

    private SwitchButton sbIos;
    private String verName;
    private  String minVersion;
    private  String currentVersion;
    /**
     * Defaults to "1" (push on) when the cache holds no saved value; only "1" counts as on, and
     * any other stored string shows the switch off.
     */
    private String switchStatus="1";
    private ACache mCache;
    /**
     * Dot-split version parts shared between the callback and checkVersion; sVerName must be
     * filled before checkVersion runs, because checkVersion reads that field directly instead of
     * taking it as an argument.
     */
    private String[]sMinVersion;
    private String[]sCurrentVersion;
    private String[]sVerName;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        // Must come after setContentView, because initView looks up views and logOut uses the
        // injected btn_logout.
        initView();//初始化试图

        rl_updateversion.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getVersion(SettingsActivity.this);//检查更新
            }
        });
        rl_clearcache.setOnClickListener(new View.OnClickListener() {//清理缓存
            @Override
            public void onClick(View v) {
                ToastUtil.show(SettingsActivity.this,"清理完成");
            }
        });

        rl_about.setOnClickListener(new View.OnClickListener() {//关于页面
            @Override
            public void onClick(View v) {
                Intent intent =new Intent(SettingsActivity.this,AboutMeActivity.class);
                startActivity(intent);
            }
        });
                rl_feedback.setOnClickListener(new View.OnClickListener() {//意见反馈
                    @Override
                    public void onClick(View v) {
                        if (CommonTools.isLogin(SettingsActivity.this)) {//登陆用户
                            Intent intent=new Intent(SettingsActivity.this,FeedBackActivity.class);
                            startActivity(intent);
                        }else {//离线时跳转到登陆页面
                            Intent intent = new Intent(SettingsActivity.this, LoginActivity.class);
                            startActivity(intent);
                        }
                    }
                });

    }

    private void initView() {
        mCache=ACache.get(this);
        CustomTitleView customTitle =(CustomTitleView)findViewById(R.id.customTitle);//自定义标题
        customTitle.setIv_title_title("设置");//设置标题
        customTitle.getIv_left_button().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Saves the switch state on back navigation too, although the change listener has
                // already saved it on each toggle.
                mCache.put("switchstatus", switchStatus);
                onBackPressed();
            }
        });

        sbIos=(SwitchButton)findViewById(R.id.sb_ios);//设置开关
        sbIos.setChecked(true);
        if (mCache.getAsString("switchstatus")!=null){
            switchStatus=mCache.getAsString("switchstatus");
        }
        // The restored state is applied before the change listener is attached, so restoring it
        // never calls JPush resumePush or stopPush.
        if ("1".equals(switchStatus))
            sbIos.setChecked(true);
        else
            sbIos.setChecked(false);
        // Each toggle resumes or stops JPush for the application context and writes the new
        // "1"/"0" value to the cache at once, so the state survives even if the screen is left
        // some other way than the title's back button.
        sbIos.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {//button开关监听
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(isChecked){
                    JPushInterface.resumePush(getApplicationContext());
                    switchStatus="1";
                }else{
                    JPushInterface.stopPush(getApplicationContext());
                    switchStatus="0";
                }
                mCache.put("switchstatus", switchStatus);
            }
        });
        // Login state is checked only here, at creation; logOut has no other caller, so a later
        // login does not show the button until the activity is recreated.
        logOut();//退出登录

    }

    private void logOut() {//退出登录
        if (CommonTools.isLogin(SettingsActivity.this)){//登陆用户
            btn_logout.setVisibility(View.VISIBLE);
            btn_logout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Confirmation dialog; the negative button has no listener, so cancelling just
                    // closes it.
                    new AlertDialog.Builder(SettingsActivity.this).setTitle(null).setMessage("确认登出账号吗?")
                            .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    // The logout request carries the stored user token in the
                                    // x-token header and posts no parameters.
                                    FinalHttp http = new FinalHttp();
                                    http.addHeader("x-token", CommonTools.getUserToken(SettingsActivity.this));
                                    http.post("https://api-host.example/api/2.0/logout", new AjaxCallBack<String>() {
                                        @Override
                                        public void onSuccess(String s) {
                                            super.onSuccess(s);
                                            Log.i("TAG", s + "suc");
                                            ToastUtil.show(SettingsActivity.this,"退出成功");
                                            // On success the local UserBean rows are deleted from
                                            // FinalDb and the button is hidden; the server reply
                                            // is only logged, not inspected.
                                            FinalDb db = FinalDb.create(SettingsActivity.this);
                                            db.deleteAll(UserBean.class);
                                            btn_logout.setVisibility(View.GONE);
                                        }

                                        @Override
                                        public void onFailure(Throwable t, int errorNo, String strMsg) {
                                            super.onFailure(t, errorNo, strMsg);
                                            Log.i("TAG", strMsg + "fail");
                                            ToastUtil.show(SettingsActivity.this,"退出失败,请重试");
                                            // On failure the button stays visible so the user can
                                            // try again.
                                            btn_logout.setVisibility(View.VISIBLE);
                                        }
                                    });
                                }
                            }).setNegativeButton("取消", null).create().show();
                }
            });
        }else{//离线时不显示退出
            btn_logout.setVisibility(View.GONE);
        }
    }


    // 获取版本号
    public void getVersion(final Context context) {
        try {
            PackageManager manager = context.getPackageManager();
            // Reads the installed package's versionName; if the package is not found, the
            // exception is caught below and no request is sent.
            PackageInfo info = manager.getPackageInfo("net.tellafen", 0);
            verName = info.versionName;//版本号
            FinalHttp http = new FinalHttp();
            http.addHeader("x-token", CommonTools.getUserToken(context));
            // The reply is parsed as JSON with a "result" object holding "minVersion" and
            // "currentVersion" strings; a JSONException is only printed, so no toast appears.
            http.post("https://api-host.example/api/current-version/android", new AjaxCallBack<String>() {

                @Override
                public void onSuccess(String s) {
                    super.onSuccess(s);
                    Log.i("TAG", s + "suc");
                    // verName was set before the request went out, so this split always has a
                    // value to work on by the time checkVersion is called below.
                    sVerName = verName.split("\\.");//切割版本号
                    JSONObject jo = null;
                    try {
                        jo = new JSONObject(s);
                        JSONObject jsonObject=jo.getJSONObject("result");
                        minVersion=jsonObject.getString("minVersion");
                        currentVersion=jsonObject.getString("currentVersion");
                        sMinVersion =minVersion.split("\\.");//切割版本号
                        sCurrentVersion=currentVersion.split("\\.");//切割版本号
                        // Only the server's currentVersion is compared with the installed version;
                        // true means up to date and shows the "latest version" toast.
                        if (checkVersion(sCurrentVersion)){ToastUtil.show(SettingsActivity.this,"已经是最新版本");}
                        else ToastUtil.show(SettingsActivity.this,"有新版本,请到应用市场更新");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                @Override
                public void onFailure(Throwable t, int errorNo, String strMsg) {
                    super.onFailure(t, errorNo, strMsg);
                    // A failed request is only logged; the user sees no message.
                    Log.i("TAG", strMsg + "fail");
                }
            });

        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    //检查版本更新: 已装版本不低于给定版本(服务器的当前版本)时为最新
    private boolean checkVersion(String[] sMinVersion){
        // The parameter shadows the field of the same name and here holds the server's current
        // version parts. Parts are compared in order, and false is returned as soon as an
        // installed part is lower; otherwise control falls through. Any pair of part counts other
        // than 2 and 3 matches no branch and ends at return true. Example: installed 2.3 against
        // 2.4 has equal majors, then 3 < 4, so false and the update toast.
        if (sMinVersion.length==2&&sVerName.length==2){
            Log.i("TAG", Arrays.toString(sMinVersion) + Arrays.toString(sVerName)+"array");
            int verMajor=Integer.parseInt(sVerName[0]);
            int minMajor=Integer.parseInt(sMinVersion[0]);
            if (verMajor<minMajor)return false;
            else if(verMajor==minMajor){
                int verMinor=Integer.parseInt(sVerName[1]);
                int minMinor=Integer.parseInt(sMinVersion[1]);
                if (verMinor<minMinor)return false;
            }
        }
        if (sMinVersion.length==3&&sVerName.length==2){
            Log.i("TAG",Arrays.toString(sMinVersion)+Arrays.toString(sVerName)+"array");
            int verMajor=Integer.parseInt(sVerName[0]);
            int minMajor=Integer.parseInt(sMinVersion[0]);
            if (verMajor<minMajor)return false;
            else if (verMajor==minMajor){
                int verMinor=Integer.parseInt(sVerName[1]);
                int minMinor=Integer.parseInt(sMinVersion[1]);
                if (verMinor<minMinor||verMinor==minMinor)return false;
            }
        }
        // Example: installed 2.4.1 against 2.3 has equal majors and minor 4 > 3, so no return
        // fires here and the method ends with true.
        if (sMinVersion.length==2&&sVerName.length==3){
            Log.i("TAG",Arrays.toString(sMinVersion)+Arrays.toString(sVerName)+"array");
            int verMajor=Integer.parseInt(sVerName[0]);
            int minMajor=Integer.parseInt(sMinVersion[0]);
            if (verMajor<minMajor)return false;
            else if (verMajor==minMajor){
                int verMinor=Integer.parseInt(sVerName[1]);
                int minMinor=Integer.parseInt(sMinVersion[1]);
                if (verMinor<minMinor)return false;
                else if(verMinor==minMinor)return true;
            }
        }
        // Example: installed 2.3.1 against 2.3.0 has equal major and minor, then patch 1 > 0
        // returns nothing in this block, and control reaches the final return true.
        if (sMinVersion.length==3&&sVerName.length==3) {
            int verMajor = Integer.parseInt(sVerName[0]);
            int minMajor = Integer.parseInt(sMinVersion[0]);
            if (verMajor < minMajor)return false;
            else if (verMajor == minMajor) {
                int verMinor = Integer.parseInt(sVerName[1]);
                int minMinor = Integer.parseInt(sMinVersion[1]);
                if (verMinor < minMinor)return false;
                else if (verMinor == minMinor) {
                    int verPatch = Integer.parseInt(sVerName[2]);
                    int minPatch = Integer.parseInt(sMinVersion[2]);
                    if (verPatch < minPatch)return false;
                    else if (verPatch == minPatch)return true;

                }
            }
        }return true;
    }

}
