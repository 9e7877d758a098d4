/*
 * Scans QR codes from the live camera preview. When the preview surface exists, the camera is
 * opened and streams each frame to onPreviewFrame, which tries decode. The first frame that yields
 * text closes the camera, passes the text to StartupWebActivity with "zxing" set to true, and
 * finishes. The camera is released when the surface is destroyed or the activity pauses.
 */
package net.tellafen.activity;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import java.io.IOException;

import net.tellafen.R;

/**
 * 扫描二维码: 解码相机预览帧,扫到的内容在 StartupWebActivity 中打开
 */
public class MipcaActivityCapture extends Activity implements SurfaceHolder.Callback, Camera.PreviewCallback {

	private Camera camera;
	/**
	 * One reader is shared by every frame and reset after each attempt.
	 */
	private final MultiFormatReader reader = new MultiFormatReader();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_zxing);
		((SurfaceView) findViewById(R.id.preview_view)).getHolder().addCallback(this);
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		try {
			// If the camera cannot be opened or attached to the surface, the RuntimeException or
			// IOException ends up in the catch below, which closes the screen.
			camera = Camera.open();
			camera.setPreviewDisplay(holder);
			camera.setPreviewCallback(this);
			camera.startPreview();
		} catch (IOException | RuntimeException e) {
			e.printStackTrace();
			finish();
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		closeCamera();
	}

	@Override
	public void onPreviewFrame(byte[] data, Camera cam) {
		// The size is read from the camera for each frame, so the luminance source always matches
		// the buffer's dimensions.
		Camera.Size size = cam.getParameters().getPreviewSize();
		String text = decode(data, size.width, size.height);
		if (text != null) {
			// Closing the camera first stops further frames from arriving, and finish() keeps the
			// scanner off the back stack.
			closeCamera();
			Intent intent = new Intent(this, StartupWebActivity.class);
			intent.putExtra("zxing", true);
			intent.putExtra("result", text);
			startActivity(intent);
			finish();
		}
	}

	/** The text of the QR code in a preview frame (NV21, luminance first), or null. */
	String decode(byte[] data, int width, int height) {
		// Uses the whole frame as the crop (left 0, top 0, full width and height) with no
		// horizontal flip; only the leading luminance bytes are read.
		PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, width, height, 0, 0, width, height, false);
		try {
			Result result = reader.decode(new BinaryBitmap(new HybridBinarizer(source)));
			return result.getText();
		} catch (NotFoundException e) {
			// No code in this frame; null lets the next preview frame try again.
			return null;
		} finally {
			reader.reset();
		}
	}

	private void closeCamera() {
		if (camera != null) {
			// The callback is cleared before stopping so that no frame reaches a released camera;
			// setting camera to null makes a second call from onPause or surfaceDestroyed do
			// nothing.
			camera.setPreviewCallback(null);
			camera.stopPreview();
			camera.release();
			camera = null;
		}
	}

	@Override
	protected void onPause() {
		closeCamera();
		super.onPause();
	}
}
