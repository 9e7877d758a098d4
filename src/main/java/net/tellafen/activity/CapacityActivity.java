/*
 * Lets the user pick an engine displacement for the car brand and model stored earlier in ACache.
 * The list is fetched from the server with the user's token. The chosen value is written back to
 * the cache under "capacity", and then CarFactoryDateActivity opens.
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

public class CapacityActivity extends FinalActivity {
	private ArrayAdapter adapter;
	/**
	 * Holds the server's displacement strings in display order, so a list position indexes
	 * straight into it.
	 */
	private List<String> capacity;
	private ACache mCache;
	@ViewInject(id=R.id.lv_capacity)
	ListView lv_capacity;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_capacity);
		
		initView();
		// Must run after initView, which creates mCache and the capacity list that this request
		// reads and fills.
		setCapacityList();
	}

	private void setCapacityList() {
		FinalHttp http=new FinalHttp();
		http.addHeader("x-token", CommonTools.getUserToken(this));
		AjaxParams params=new AjaxParams();
		// Brand and model come from cache keys that an earlier step writes; this screen doesn't
		// set them.
		params.put("brand", mCache.getAsString("carbrand"));
		params.put("model", mCache.getAsString("carmodel"));
		http.post("https://app-backend.example/api/3.0/dictionary-car-displacement", params, new AjaxCallBack<String>() {

			@Override
			public void onSuccess(String s) {
				super.onSuccess(s);
				Log.i("TAG", s+"********capacitysucceed");
				JSONObject jsonObject=null;
				try {
					jsonObject=new JSONObject(s);
					if (jsonObject.has("result")) {
						JSONObject result=jsonObject.getJSONObject("result");
						JSONArray jsonArray=result.getJSONArray("displacements");
						if (jsonArray!=null) {
							for (int i = 0;i<jsonArray.length();i++) {
								capacity.add(jsonArray.getString(i));
							}
							// The adapter is built only after every string has been added, so the
							// list appears in one pass once the response arrives.
							adapter=new ArrayAdapter<>(CapacityActivity.this, R.layout.listview_item_district, R.id.text, capacity);
							lv_capacity.setAdapter(adapter);
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onFailure(Throwable t, int errorNo, String strMsg) {
				super.onFailure(t, errorNo, strMsg);
			}
		});
	}

	private void initView() {
		CustomTitleView customTitleView=(CustomTitleView)findViewById(R.id.customTitle);
		customTitleView.setIv_title_title("选择排量");
		customTitleView.getIv_left_button().setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
		mCache=ACache.get(this);
		capacity=new ArrayList<>();
		lv_capacity.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if (capacity!=null) {
					Intent intent=new Intent(CapacityActivity.this,CarFactoryDateActivity.class);
					// The cache entry is written before the next screen starts, so that screen can
					// read the chosen displacement.
					mCache.put("capacity", capacity.get(position));
					startActivity(intent);
				}
			}
		});
	}
}
