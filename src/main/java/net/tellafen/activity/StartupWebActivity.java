/*
 * Loads a web page in a WebView, taking the address from the "result" extra when the boolean
 * "zxing" extra is true, or from the "url" extra otherwise. JavaScript is enabled and file access
 * is disabled. The title bar starts empty and is filled with the page title once the page reports
 * it, and the back button leaves the activity.
 */
package net.tellafen.activity;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import net.tsz.afinal.FinalActivity;
import net.tsz.afinal.annotation.view.ViewInject;
import net.tellafen.R;
import net.tellafen.customview.CustomTitleView;

/**
 * 其他页面跳转过来的浏览页
 */
public class StartupWebActivity extends FinalActivity {
	@ViewInject(id = R.id.wv_startup)
	WebView wv_startup;
	private ProgressBar progressBar;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_startupweb);
		initView();
	}

	private void initView() {
		/**
		 * 初始化标题栏控件
		 */
		final CustomTitleView customTitle = (CustomTitleView) findViewById(R.id.customTitle);
		customTitle.setIv_title_title("");

		/**
		 * 标题栏返回按钮点击事件
		 */
		customTitle.getIv_left_button().setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				StartupWebActivity.this.onBackPressed();
			}
		});
		// This progress bar is created in code and never added to the layout; only its visibility
		// is changed below.
		progressBar = new ProgressBar(this);

		wv_startup.getSettings().setJavaScriptEnabled(true);
		wv_startup.getSettings().setAllowFileAccess(false);
		wv_startup.getSettings().setAllowFileAccessFromFileURLs(false);
		wv_startup.getSettings().setAllowUniversalAccessFromFileURLs(false);
		// A plain WebViewClient keeps link navigation inside this WebView instead of handing it to
		// another app.
		wv_startup.setWebViewClient(new WebViewClient());
		wv_startup.setWebChromeClient(new WebChromeClient() {

			@Override
			public void onProgressChanged(WebView view, int newProgress) {
				// Progress 100 means the page has finished loading, so the bar is hidden; any
				// lower value shows it.
				if (newProgress == 100) {
					progressBar.setVisibility(View.GONE);
				} else {
					progressBar.setVisibility(View.VISIBLE);
				}
				super.onProgressChanged(view, newProgress);
			}

			@Override
			public void onReceivedTitle(WebView view, String title) {
				super.onReceivedTitle(view, title);
				customTitle.setIv_title_title(title);
			}

		});
		// When the "zxing" flag is set, the "result" extra is loaded as the URL.
		if (getIntent().getBooleanExtra("zxing", false)) {
		    String result=getIntent().getExtras().getString("result");
			wv_startup.loadUrl(result);
		} else
			wv_startup.loadUrl(getIntent().getStringExtra("url"));
	}
}
