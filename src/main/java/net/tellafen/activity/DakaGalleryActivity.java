/*
 * Shows a grid of photos for the record whose id comes in the "id" extra. onCreate sets up the
 * title bar, a FinalBitmap loader and an adapter backed by the photos list, then calls getAlbum.
 * getAlbum posts the id with the user's x-token; on success it appends each photo URL to that list
 * and notifies the adapter so the grid redraws. A reply without "result" shows the server's error
 * message as a toast.
 */
package net.tellafen.activity;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import net.tsz.afinal.FinalActivity;
import net.tsz.afinal.FinalBitmap;
import net.tsz.afinal.FinalHttp;
import net.tsz.afinal.annotation.view.ViewInject;
import net.tsz.afinal.http.AjaxCallBack;
import net.tsz.afinal.http.AjaxParams;
import net.tellafen.R;
import net.tellafen.appURLfinal.AppURLFinalHelper;
import net.tellafen.customview.CustomTitleView;
import net.tellafen.helper.CommonTools;
import net.tellafen.utils.ToastUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * 大咖相册
 */
public class DakaGalleryActivity extends FinalActivity {

	@ViewInject(id = R.id.gridView)
	GridView gridView;

	/**
	 * The adapter's only data source; it is only appended to, from the success callback, so each
	 * reply adds to what is shown.
	 */
	private final List<String> photos = new ArrayList<String>();
	private FinalBitmap fb;
	private BaseAdapter adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_dakagallery);
		CustomTitleView customTitleView = (CustomTitleView) findViewById(R.id.customTitle);
		customTitleView.setIv_title_title("相册");
		customTitleView.getIv_left_button().setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						onBackPressed();
					}
				});
		fb = FinalBitmap.create(this);
		adapter = new BaseAdapter() {
			@Override
			public int getCount() {
				return photos.size();
			}

			@Override
			public Object getItem(int position) {
				return photos.get(position);
			}

			@Override
			public long getItemId(int position) {
				return position;
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				// Reuses the recycled cell when the grid offers one, otherwise inflates the item
				// layout, whose root must be an ImageView for this cast to work.
				ImageView image = (ImageView) (convertView != null ? convertView
						: getLayoutInflater().inflate(R.layout.gridview_item_dakagallery, parent, false));
				// Runs for recycled cells too, so the view is always rebound to the URL of its
				// current position.
				fb.display(image, photos.get(position));
				return image;
			}
		};
		gridView.setAdapter(adapter);
		// Runs after the adapter is attached, so the grid starts with count 0 and fills when the
		// reply arrives.
		getAlbum(getIntent().getStringExtra("id"));
	}

	private void getAlbum(String id) {
		FinalHttp http = new FinalHttp();
		http.addHeader("x-token", CommonTools.getUserToken(this));
		AjaxParams params = new AjaxParams();
		params.put("id", id);
		http.post(AppURLFinalHelper.BASE_URL + AppURLFinalHelper.DAKA_GALLERY, params, new AjaxCallBack<String>() {
			@Override
			public void onSuccess(String t) {
				super.onSuccess(t);
				try {
					JSONObject object = new JSONObject(t);
					if (object.has("result")) {
						// Expects {"result":{"photos":[{"photo":"..."}, ...]}}; a missing key
						// throws JSONException, which is only logged.
						JSONArray array = object.getJSONObject("result").getJSONArray("photos");
						for (int i = 0; i < array.length(); i++) {
							photos.add(array.getJSONObject(i).getString("photo"));
						}
						adapter.notifyDataSetChanged();
					} else {
						// An error reply must carry error.message; if it does not, the
						// JSONException is logged and no toast appears.
						ToastUtil.show(DakaGalleryActivity.this, object.getJSONObject("error").getString("message"));
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onFailure(Throwable t, int errorNo, String strMsg) {
				super.onFailure(t, errorNo, strMsg);
				// Network failures are only logged; the user sees an empty grid and no message.
				Log.i("TAG", strMsg + "galleryfailed");
			}
		});
	}
}
