/*
 * Shows a startup image taken from the "StartupImg" extra for two seconds and then opens
 * IndexActivity. When a "StartUpUrl" extra is present, tapping the image opens IndexActivity at
 * once and passes that URL on. Both paths finish this activity, and message 2 on mHandler is the
 * timer the two paths share.
 */
package net.tellafen.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;

import net.tsz.afinal.FinalActivity;
import net.tsz.afinal.FinalBitmap;
import net.tsz.afinal.annotation.view.ViewInject;
import net.tsz.afinal.bitmap.core.BitmapDisplayConfig;
import net.tellafen.R;

/**
 * 启动页
 */
public class StartupActivity extends FinalActivity {
	@ViewInject(id = R.id.iv_startup)
	ImageView iv_startup;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_startup);
		initView();
	}
	private void initView() {
		FinalBitmap bitmap = FinalBitmap.create(this);
		new BitmapDisplayConfig();
		bitmap.display(iv_startup, getIntent().getStringExtra("StartupImg"));
		if(getIntent().getStringExtra("StartUpUrl")!=null){
			iv_startup.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// Cancels the pending timed launch so IndexActivity is not started a second
					// time.
					mHandler.removeMessages(2);
					Intent intent = new Intent();
					intent.putExtra("StartUpUrl", getIntent().getStringExtra("StartUpUrl"));
					intent.setClass(StartupActivity.this, IndexActivity.class);
					startActivity(intent);
					finish();
				}	
		});}
		// Message 2 fires after 2000 ms unless the tap listener has removed it first.
		mHandler.sendEmptyMessageDelayed(2, 2000);

}
	/**
	 * Created during field initialization, so it runs on the thread that builds the activity, and
	 * only what value 2 opens IndexActivity.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			Intent intentIn = null;
			switch (msg.what) {
			case 2:
				intentIn = new Intent(StartupActivity.this, IndexActivity.class);
				startActivity(intentIn);
				finish();
				break;
			}
			super.handleMessage(msg);
		}
	};
}
