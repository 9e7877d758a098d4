/*
 * Follows the scan tile from the index to the capture screen, which is started for a result. The
 * test makes the preview surface appear so the screen opens its camera, then feeds preview frames.
 * A blank frame must start nothing, while a frame holding a drawn QR code must open the web screen
 * on the encoded URL and finish the capture screen.
 */
package net.tellafen.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.util.Arrays;

import net.tellafen.AppTestBase;
import net.tellafen.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;

public class MipcaActivityCaptureTest extends AppTestBase {

    @Test
    public void aQrCodeInThePreviewOpensItsPage() throws Exception {
        loginAs("13800000000");
        IndexActivity index = Robolectric.buildActivity(IndexActivity.class).setup().get();
        shadowOf(index).clearNextStartedActivities();
        index.findViewById(R.id.ll_tozxing).performClick();
        Intent scan = shadowOf(index).getNextStartedActivityForResult().intent;
        assertEquals(MipcaActivityCapture.class.getName(), scan.getComponent().getClassName());

        shadowOf(index).clearNextStartedActivities();
        MipcaActivityCapture screen = Robolectric.buildActivity(MipcaActivityCapture.class, scan).setup().get();
        SurfaceView preview = screen.findViewById(R.id.preview_view);
        // Calling surfaceCreated on every registered callback makes the screen open the camera,
        // which is then read from its private field camera.
        for (SurfaceHolder.Callback callback : shadowOf(preview).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(preview.getHolder());
        }
        Camera camera = ReflectionHelpers.getField(screen, "camera");
        Camera.Size size = camera.getParameters().getPreviewSize();

        // width * height * 3 / 2 is the size of an NV21 frame, the camera's default preview
        // format: a full luminance plane plus a half-size chroma plane. For example, 640 × 480
        // gives 460,800 bytes.
        shadowOf(camera).invokePreviewCallback(new byte[size.width * size.height * 3 / 2]);
        assertEquals(null, shadowOf(screen).getNextStartedActivity());

        // The code is a square whose side equals the preview height, so it fits inside the frame.
        BitMatrix code = new QRCodeWriter().encode("http://carcare.example/app/banner/2", BarcodeFormat.QR_CODE, size.height, size.height);
        byte[] frame = new byte[size.width * size.height * 3 / 2];
        // Filling with 255 gives a white background, and the loop writes only the luminance plane,
        // row by row with a stride of width, using 0 for dark modules.
        Arrays.fill(frame, (byte) 255);
        for (int y = 0; y < code.getHeight(); y++) {
            for (int x = 0; x < code.getWidth(); x++) {
                frame[y * size.width + x] = code.get(x, y) ? 0 : (byte) 255;
            }
        }
        shadowOf(camera).invokePreviewCallback(frame);

        Intent web = started(screen, StartupWebActivity.class);
        assertTrue(screen.isFinishing());
        StartupWebActivity page = Robolectric.buildActivity(StartupWebActivity.class, web).setup().get();
        assertEquals("http://carcare.example/app/banner/2", shadowOf((android.webkit.WebView) page.findViewById(R.id.wv_startup)).getLastLoadedUrl());
    }
}
