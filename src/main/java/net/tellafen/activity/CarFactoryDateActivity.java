/*
 * Loads the model years for the brand and model held in the ACache and lists them, and on a tap
 * stores the chosen year in the same cache under "cardate". initView must run before setDateList,
 * since it creates the cache handle that supplies the request's brand and model and the list that
 * the reply fills. When the screen was opened with the "fromlist" extra set to true, the choice
 * just closes it; otherwise it goes on to CarVersionActivity.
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

/**
 * 选择品牌和车系后的选择年份页
 */
public class CarFactoryDateActivity extends FinalActivity {

    @ViewInject(id = R.id.lv_date)
    ListView lv_date;

    /**
     * Shared app cache: read here for "carbrand" and "carmodel", written here with "cardate" for
     * the screens that follow.
     */
    private ACache mCache;
    private ArrayAdapter adapter;
    /**
     * Year strings in server order; a tapped row's position indexes straight into this list, which
     * also backs the adapter.
     */
    private List<String> date;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_carfactorydate);
        initView();
        // Runs after initView because the request reads mCache and its reply appends to date.
        setDateList();

    }

    private void initView() {

        CustomTitleView topBar = (CustomTitleView) findViewById(R.id.customTitle);
        topBar.setIv_title_title("选择年份");
        topBar.getIv_left_button().setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {

                onBackPressed();

            }
        });

        mCache = ACache.get(this);
        date = new ArrayList<String>();
        lv_date.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                mCache.put("cardate", date.get(position));
                // The flag tells whether the caller only wants the year stored and this screen
                // closed, or wants the next step of the selection opened.
                if (getIntent().getBooleanExtra("fromlist", false)) {
                    finish();
                } else {
                    Intent intent = new Intent(CarFactoryDateActivity.this, CarVersionActivity.class);
                    startActivity(intent);
                }

            }
        });

    }

    private void setDateList() {

        FinalHttp fh = new FinalHttp();
        // Each request carries the signed-in user's token in the x-token header.
        fh.addHeader("x-token", CommonTools.getUserToken(this));
        AjaxParams ap = new AjaxParams();
        ap.put("brand", mCache.getAsString("carbrand"));
        ap.put("model", mCache.getAsString("carmodel"));
        fh.post("https://carwash.example/api/3.0/dictionary-car-year", ap, new AjaxCallBack<String>() {
            @Override
            public void onSuccess(String t) {

                super.onSuccess(t);
                Log.i("TAG", t + "********cardatesucceed");
                try {
                    JSONObject jo = new JSONObject(t);
                    // A reply without "result" leaves the list empty and shows nothing further.
                    if (jo.has("result")) {
                        JSONObject jsonobject = jo.getJSONObject("result");
                        JSONArray jsonArray = jsonobject.getJSONArray("years");
                        if (jsonArray != null) {
                            for (int i = 0; i < jsonArray.length(); i++) {
                                date.add(jsonArray.getString(i));
                            }
                            // The adapter is built only after every year has been appended, so the
                            // list is shown once, complete.
                            adapter = new ArrayAdapter<String>(CarFactoryDateActivity.this,
                                    R.layout.listview_item_district, R.id.text, date);
                            lv_date.setAdapter(adapter);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }

            @Override
            public void onFailure(Throwable t, int errorNo, String strMsg) {

                super.onFailure(t, errorNo, strMsg);
                Log.i("TAG", strMsg + "********cardatefailed");
            }
        });
    }

}
