/*
 * Shows the terms of service in a WebView loaded from a fixed URL, under a title bar whose left
 * button acts as back.
 */
package net.tellafen.activity;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;

import net.tsz.afinal.FinalActivity;
import net.tsz.afinal.annotation.view.ViewInject;
import net.tellafen.R;
import net.tellafen.customview.CustomTitleView;

/**
 * 服务条款
 */
public class ServiceItemActivity extends FinalActivity {

	@ViewInject(id = R.id.wv_serviceitem)
	WebView wv_serviceitem;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_serviceitem);
		initView();
		// wv_serviceitem is filled through the ViewInject annotation by the FinalActivity base, so
		// loading runs only after setContentView; the page is fetched again on every creation.
		loadServiceItem();
	}

	private void initView() {
		CustomTitleView customTitleView = (CustomTitleView) findViewById(R.id.customTitle);
		customTitleView.setIv_title_title("服务条款");
		customTitleView.getIv_left_button().setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						onBackPressed();
					}
				});
	}

	private void loadServiceItem() {
		wv_serviceitem.loadUrl("http://terms.example/app/term-of-service");
	}

}
