/*
 * Opens the enterprise verification page in a WebView after giving it the user's session token as
 * a cookie. init sets up the title bar's back button, then calls synCookies. That method writes
 * the cookie, syncs it and only then loads the page, so the first request already carries the
 * token.
 */
package net.tellafen.activity;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import net.tsz.afinal.FinalActivity;
import net.tsz.afinal.annotation.view.ViewInject;
import net.tellafen.R;
import net.tellafen.customview.CustomTitleView;
import net.tellafen.helper.CommonTools;
import net.tellafen.receiver.ReceiveBroadCast;

public class AuthenticationActivity extends FinalActivity
{
	private ReceiveBroadCast receiveBroadCast;

	@ViewInject(id = R.id.wv_authentication)
	WebView wv_authentication;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_authentication);
		init();
	}

	private void init()
	{

		CustomTitleView titleView = (CustomTitleView) findViewById(R.id.customTitle);
		titleView.setIv_title_title("企业用户认证");
		titleView.getIv_left_button().setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				// The title bar's left button acts as back.
				onBackPressed();
			}
		});
		
		String url = "https://carwash.example/app/enterprise";
		synCookies(this, url);

	}

	public void onClick(View v)
	{
		switch (v.getId())
		{

			default:
				break;
		}
	}

	public void synCookies(Context context, String url)
	{
		CookieSyncManager.createInstance(context);
		CookieManager cookieManager = CookieManager.getInstance();
		cookieManager.setAcceptCookie(true);
		// Session cookies are cleared first, so only the "token" cookie set next applies to this
		// URL.
		cookieManager.removeSessionCookie();
		cookieManager.setCookie(url, "token=" + CommonTools.getUserToken(this));
		// Syncing before loadUrl stores the cookie, so the WebView's first request sends it.
		CookieSyncManager.getInstance().sync();
		WebSettings webSettings = wv_authentication.getSettings();
		// JavaScript is turned on for the page, and a plain WebViewClient keeps navigation inside
		// this WebView.
		webSettings.setJavaScriptEnabled(true);
		wv_authentication.setWebViewClient(new WebViewClient());
		wv_authentication.loadUrl(url);

	}
}
