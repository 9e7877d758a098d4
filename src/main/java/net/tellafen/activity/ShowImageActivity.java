/*
 * Shows one image full-screen from the URL in the "imgUrl" extra, with zooming handled by
 * PhotoViewAttacher, and closes on a tap. A tap on the photo, a click on the image view or any
 * touch the activity itself receives finishes it, and the first two also play the zoom animations.
 * The attacher is created in showImage and released in onDestroy.
 */
package net.tellafen.activity;

import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import net.tsz.afinal.FinalActivity;
import net.tsz.afinal.FinalBitmap;
import net.tsz.afinal.annotation.view.ViewInject;
import net.tellafen.R;
import net.tellafen.utils.uk.co.senab.photoview.PhotoViewAttacher;

/**
 * 图片查看页
 */
public class ShowImageActivity extends FinalActivity {
	@ViewInject(id = R.id.iv_showimage)
	ImageView iv_showimage;
	private PhotoViewAttacher mAttacher;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_showimage);
		showImage();
	}
   /**
    * Touches that the image view does not consume reach here and close the page.
    */
   @Override
public boolean onTouchEvent(MotionEvent event) {
	   finish();
	   return true;
	   
}
    
	private void showImage() {
		mAttacher = new PhotoViewAttacher(iv_showimage);
		
		// Lets attach some listeners, not required though!
		mAttacher.setOnPhotoTapListener(new PhotoTapListener());

		mAttacher.getImageView().setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				 finish();
			      overridePendingTransition(R.anim.zoomin, R.anim.zoomout);
			}
		});
		FinalBitmap fb = FinalBitmap.create(this);
		String img = getIntent().getStringExtra("imgUrl");
		// Without an "imgUrl" extra nothing is loaded and the view stays empty.
		if (img != null) {
			fb.display(iv_showimage, img);
		}
		
		
	}
	 private class PhotoTapListener implements PhotoViewAttacher.OnPhotoTapListener {

		@Override
		public void onPhotoTap(View view, float x, float y) {
		  finish();
	      overridePendingTransition(R.anim.zoomin, R.anim.zoomout);
		}

		
	 }
	 @Override
	public void onDestroy() {
		super.onDestroy();
		// Releases the attacher created during onCreate.
		mAttacher.cleanup();

     
	}
}
