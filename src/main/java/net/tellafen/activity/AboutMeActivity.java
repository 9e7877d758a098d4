/*
 * Builds the about screen: inflates the layout, titles the shared title bar, makes its left button
 * behave like the back key, and writes the build's version code into the version text view.
 */
package net.tellafen.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import net.tsz.afinal.FinalActivity;
import net.tsz.afinal.annotation.view.ViewInject;
import net.tellafen.BuildConfig;
import net.tellafen.R;
import net.tellafen.customview.CustomTitleView;

/**
 * 关于我们,显示当前版本
 */
public class AboutMeActivity extends FinalActivity {

	@ViewInject(id = R.id.about_version_code)
	TextView about_version_code;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_aboutme);
		CustomTitleView customTitleView = (CustomTitleView) findViewById(R.id.customTitle);
		customTitleView.setIv_title_title("关于我们");
		customTitleView.getIv_left_button().setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						onBackPressed();
					}
				});
		// about_version_code is filled by FinalActivity's injection during setContentView, so this
		// line must stay after that call. VERSION_CODE is the integer build number, so the label
		// reads like "当前版本: 12".
		about_version_code.setText("当前版本: " + BuildConfig.VERSION_CODE);
	}
}
