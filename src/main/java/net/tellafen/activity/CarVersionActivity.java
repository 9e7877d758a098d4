/*
 * Fetches the car version names that match the brand, model, displacement and year cached by
 * earlier steps, and lists them. Tapping one caches it under "carversion" and opens
 * CarDetailActivity in add mode. The request runs once from initView, and the adapter is created
 * only when the asynchronous reply arrives.
 */
package net.tellafen.activity;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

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
import net.tellafen.utils.ACache;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CarVersionActivity extends FinalActivity{
    @ViewInject(id=R.id.lv_version)
    ListView lv_version;

    private ArrayAdapter adapter;
    /**
     * Backing list for the adapter, filled only in the request callback. It is not cleared, so
     * each successful reply appends to it.
     */
    private List<String> version;//车型名称数组
    private ACache mCache;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_carversion);
        initView();
    }

    private void initView() {
        final CustomTitleView customTitle= (CustomTitleView) findViewById(R.id.customTitle);
        customTitle.setIv_title_title("选择车型");
        customTitle.getIv_left_button().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {onBackPressed();
            }
        });
        //车型名称列表，作为listview的数据
        version=new ArrayList<>();
        lv_version.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                Intent intent=new Intent(CarVersionActivity.this,CarDetailActivity.class);
                // The tapped row's index matches its index in version because the adapter shows
                // this same list.
                mCache.put("carversion",version.get(i));
                intent.putExtra("misAdd",true);
                // The "Completion" flag read from the cache is passed on to CarDetailActivity only
                // when it is exactly "true".
                if ("true".equals(mCache.getAsString("Completion"))) {
                    intent.putExtra("Completion", true);
                }
                CarVersionActivity.this.startActivity(intent);
            }
        });
        // Must be assigned before setVersionList, which reads the cached car fields. The click
        // listener above uses it only when a row is tapped, which is after this line.
        mCache = ACache.get(this);
        setVersionList();
    }

    private void setVersionList() {
        //根据品牌、车系、排量、年份获取车型名
        FinalHttp finalHttp=new FinalHttp();
        finalHttp.addHeader("x-token", CommonTools.getUserToken(this));
        AjaxParams ajaxParams=new AjaxParams();
        // All four values come from the cache. A step that never stored one sends a null
        // parameter.
        ajaxParams.put("brand", mCache.getAsString("carbrand"));
        ajaxParams.put("model",mCache.getAsString("carmodel"));
        ajaxParams.put("displacement",mCache.getAsString("capacity"));
        ajaxParams.put("year",mCache.getAsString("cardate"));
        finalHttp.post("https://carservice.example/api/3.0/dictionary-car-version", ajaxParams, new AjaxCallBack<String>() {
            @Override
            public void onSuccess(String s) {
                super.onSuccess(s);
                Log.i("TAG", s + "********carversionsucceed");
                JSONObject jsonObject = null;
                try {
                    jsonObject = new JSONObject(s);
                    if(jsonObject.has("result")){
                        JSONObject res=jsonObject.getJSONObject("result");
                        JSONArray versions=res.getJSONArray("versions");
                        // A reply without "result" or "versions" throws JSONException inside
                        // getJSONObject or getJSONArray, so only the stack trace is printed and
                        // the list stays empty.
                        if(versions!=null){
                            for (int i=0;i<versions.length();i++){
                                version.add(versions.getString(i));
                            }
                            // The adapter binds each version string to the text view in the
                            // district row layout.
                            adapter=new ArrayAdapter(CarVersionActivity.this, R.layout.listview_item_district,R.id.text, version);
                            lv_version.setAdapter(adapter);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(Throwable t, int errorNo, String strMsg) {
                super.onFailure(t, errorNo, strMsg);
                // Failure is only logged, so the user sees an empty list with no message.
                Log.i("TAG", strMsg + "********carversionfailed");
            }
        });

    }
}
