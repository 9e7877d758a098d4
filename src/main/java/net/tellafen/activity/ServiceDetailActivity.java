/*
 * Displays one service item's details from a JSON string passed in the launching intent, and loads
 * its picture through a file cache in app-specific external storage. init fills the text views
 * from the JSON fields and builds the image URL. showImage either decodes a cached copy or
 * downloads the file, and shows a download only if the view still expects that URL.
 */
package net.tellafen.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;

import net.tsz.afinal.FinalHttp;
import net.tsz.afinal.http.AjaxCallBack;
import net.tellafen.R;

import org.json.JSONObject;

//项目详情
public class ServiceDetailActivity extends Activity {

	private FinalHttp http;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_service_detail);
		init();
	}

	private void init() {
		http = new FinalHttp();
		((TextView) findViewById(R.id.tv_title)).setText("项目详情");
		findViewById(R.id.iv_cancle).setVisibility(View.GONE);
		Intent intent = getIntent();
		// Prices arrive in hundredths: a price of "1990" shows as ￥19.9 after float division by
		// 100. Missing fields, malformed JSON or a non-numeric price are caught here, so views
		// filled before the failing field keep their values and the rest stay unchanged.
		try {
			JSONObject item = new JSONObject(intent.getStringExtra("serviceItem"));
			((TextView) findViewById(R.id.tv_time)).setText(item.getString("serviceTime")+"分钟");
			((TextView) findViewById(R.id.tv_stuff)).setText(item.getString("serviceWorker")+"人");
			((TextView) findViewById(R.id.tv_price)).setText("￥"+Float.parseFloat(item.getString("price"))/100);
			((TextView) findViewById(R.id.tv_old_price)).setText("￥"+Float.parseFloat(item.getString("originalPrice"))/100);
			((TextView) findViewById(R.id.tv_detail)).setText(item.getString("details"));
			((TextView) findViewById(R.id.tv_service_name)).setText(item.getString("name"));
			// The image field is appended directly to the fixed host, so its value supplies the
			// whole path, including any leading slash.
			showImage((ImageView) findViewById(R.id.iv_image), "http://img.example"+item.getString("image") );
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	public void onClick(View view) {
		finish();
	}

	/**
	 * inSampleSize 4 decodes at a quarter of the width and height, one sixteenth of the pixels; a
	 * value of 1 or lower decodes at full size.
	 */
	private Bitmap getReduceBitmap(String path, int sampleSize) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inSampleSize = sampleSize;
		options.inJustDecodeBounds = false;
		return BitmapFactory.decodeFile(path, options);
	}

	private void showImage(ImageView imageView, String url) {

		// The cache file is named after the last URL segment alone, so ".../a/b.png" is cached as
		// b.png, and URLs that end in the same segment share one file.
		final String[] tempArray = url.split("/");
		final String fileName = tempArray[tempArray.length - 1];

		// The tag records the URL this view currently wants, so a late download for an earlier URL
		// is not shown.
		imageView.setTag(url);

		File fileFoder = new File(getExternalFilesDir(null).getAbsolutePath()
				+ "/car_brand_cache");
		if (!fileFoder.exists()) {
			fileFoder.mkdirs();
		}
		File file = new File(fileFoder.getAbsolutePath() + "/" + fileName);

		// A cached file is decoded downsampled, while a fresh download is decoded at full size.
		if (file.exists()) {
			Bitmap bim = getReduceBitmap(fileFoder.getAbsolutePath() + "/" + fileName,
					4);
			imageView.setImageBitmap(bim);
		} else {
			http.download(url,
					fileFoder.getAbsolutePath() + "/" + fileName,
					new AjaxCallBack<File>() {
						public void onSuccess(File t) {
							super.onSuccess(t);
							Log.i("tag", "download_suc");
							if (url.equals(imageView.getTag())) {
								Bitmap bmp = BitmapFactory.decodeFile(t
										.getAbsolutePath());
								imageView.setImageBitmap(bmp);
							}
						};

						public void onFailure(Throwable t, int errorNo,
								String strMsg) {
							super.onFailure(t, errorNo, strMsg);
							// A failed download is only logged, and the view keeps whatever image
							// it had.
							Log.i("tag", "download_fail" );
						};
					});
		}
	}

}
