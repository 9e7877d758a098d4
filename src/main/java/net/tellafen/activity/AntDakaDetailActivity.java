/*
 * Shows a detail web page for one person, built from a "dakadetail" bundle passed in the launching
 * intent. Fields are bound by afinal's ViewInject, which also routes taps on some views to
 * onClick. The bundle supplies the ids that onClick uses to open the gallery and detail screens.
 */
package net.tellafen.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

import net.tsz.afinal.FinalActivity;
import net.tsz.afinal.annotation.view.ViewInject;
import net.tellafen.R;
import net.tellafen.utils.ToastUtil;

public class AntDakaDetailActivity extends FinalActivity
{

	@ViewInject(id = R.id.wv_dakaperson)
	WebView wv_dakaperson;

	@ViewInject(click = "onClick", id = R.id.rl_todakagallery)
	TextView rl_todakagallery;

	@ViewInject(id = R.id.tv_ofcompany)
	TextView tv_ofcompany;

	@ViewInject(click = "onClick", id = R.id.iv_back)
	ImageView iv_back;

	private String id;

	private String dakaId;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_antdakadetail);
		initView();
	}

	private void initView()
	{
		// This listener takes the place of the injected onClick for the back image, so back always
		// goes to onBackPressed.
		iv_back.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				onBackPressed();
			}
		});
		setDakaInfo();
	}

	public void onClick(View v)
	{
		switch (v.getId())
		{
			case R.id.rl_todakagallery:
				Intent intent = new Intent(this,DakaGalleryActivity.class);
				// The gallery opens only if the bundle held a "recommendId"; otherwise an error
				// toast is shown.
				if (null != id)
				{
					intent.putExtra("id", id);
					startActivity(intent);
				}
				else
				{
					ToastUtil.show(this, "相册参数出错");
				}
				break;
			case R.id.btn_todakadetail:
				Intent intentDakadetail = new Intent(this, DakaDetailActivity.class);
				intentDakadetail.putExtra("id", dakaId);
				startActivity(intentDakadetail);
				break;
			default:
				break;
		}
	}

	/**
	 * 获取达卡师信息
	 * 
	 * */
	private void setDakaInfo()
	{
		// The intent must carry this bundle; all the ids, the company name and the page URL come
		// from it.
		Bundle bundle = getIntent().getBundleExtra("dakadetail");
		id = bundle.getString("recommendId");
		dakaId = bundle.getString("mechanicId");
		tv_ofcompany.setText(bundle.getString("merchantname"));

		WebSettings webSettings = wv_dakaperson.getSettings();
		// JavaScript is turned on, and a plain WebViewClient keeps link loads inside this WebView.
		webSettings.setJavaScriptEnabled(true);
		wv_dakaperson.setWebViewClient(new WebViewClient());
		wv_dakaperson.loadUrl(bundle.getString("url"));
	}

}
