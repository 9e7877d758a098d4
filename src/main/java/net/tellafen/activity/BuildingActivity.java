/*
 * Shows a placeholder screen with a title bar whose back button leaves, and an animated GIF.
 */
package net.tellafen.activity;

import android.os.Bundle;
import android.view.View;

import com.ant.liao.GifView;

import net.tsz.afinal.FinalActivity;
import net.tsz.afinal.annotation.view.ViewInject;
import net.tellafen.R;
import net.tellafen.customview.CustomTitleView;

public class BuildingActivity extends FinalActivity {
	/**
	 * FinalActivity fills this view through injection when the layout is set, so it is only usable
	 * after setContentView.
	 */
	@ViewInject(id= R.id.gifimg)
	GifView gifimg;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_building);

		initView();
	}

	private void initView() {
		CustomTitleView customTitleView=(CustomTitleView)findViewById(R.id.customTitle);
		customTitleView.setIv_title_title("建设中~");
		customTitleView.getIv_left_button().setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
		// Starts the GIF from a drawable resource after injection has filled gifimg.
		gifimg.setGifImage(R.drawable.building);

	}
}
