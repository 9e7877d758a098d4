/*
 * Opens the full-screen image viewer on an image URL and waits for the image to load. It then
 * drives a synthetic two-finger spread and a tap through dispatchTouchEvent. touch() builds
 * multi-pointer MotionEvents around the view's centre, and scale() reads the x scale of the image
 * matrix to compare zoom before and after. downTime is shared across calls: an ACTION_DOWN sets it
 * and every later event of the gesture reuses it.
 */
package net.tellafen.activity;

import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Matrix;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.widget.ImageView;

import net.tellafen.AppTestBase;
import net.tellafen.R;

import org.junit.Test;
import org.robolectric.Robolectric;

public class ShowImageActivityTest extends AppTestBase {
    private ImageView image;
    private long downTime;

    private void touch(int action, float... xs) {
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[xs.length];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[xs.length];
        for (int i = 0; i < xs.length; i++) {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = i;
            props[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            // Each finger sits xs[i] pixels left or right of the view's centre, all at the same
            // height, so the spread is purely horizontal.
            coords[i].x = image.getWidth() / 2f + xs[i];
            coords[i].y = image.getHeight() / 2f;
        }
        // Every event of one gesture must carry the time of its first ACTION_DOWN, as MotionEvent
        // expects.
        downTime = action == MotionEvent.ACTION_DOWN ? SystemClock.uptimeMillis() : downTime;
        image.dispatchTouchEvent(MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, xs.length, props,
                coords, 0, 0, 1, 1, 0, 0, InputDevice.SOURCE_TOUCHSCREEN, 0));
    }

    private float scale() {
        float[] v = new float[9];
        image.getImageMatrix().getValues(v);
        return v[Matrix.MSCALE_X];
    }

    @Test
    public void aPhotoShowsFullScreenZoomsWithTwoFingersAndATapClosesIt() {
        Intent intent = new Intent(app(), ShowImageActivity.class)
                .putExtra("imgUrl", "http://p.shop.example/uploads/wash-1001-2010.png");
        ShowImageActivity activity = Robolectric.buildActivity(ShowImageActivity.class, intent).setup().visible().get();
        image = activity.findViewById(R.id.iv_showimage);
        waitFor(() -> image.getDrawable() != null);
        float before = scale();

        // A pointer-down for pointer index 1, with the index packed above the action bits.
        int second = MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT);
        touch(MotionEvent.ACTION_DOWN, -100);
        touch(second, -100, 100);
        // The fingers move from 200 px apart (±100) to 600 px apart (±300) in 40 px steps,
        // tripling the distance. The short sleep gives each move a later event time.
        for (int d = 120; d <= 300; d += 20) {
            SystemClock.sleep(10);
            touch(MotionEvent.ACTION_MOVE, -d, d);
        }
        touch(MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), -300, 300);
        touch(MotionEvent.ACTION_UP, -300);
        assertTrue(scale() > before * 1.5f);
        // A zoom gesture must not close the viewer, whereas a plain tap at the centre does.
        assertTrue(!activity.isFinishing());

        touch(MotionEvent.ACTION_DOWN, 0);
        touch(MotionEvent.ACTION_UP, 0);
        assertTrue(activity.isFinishing());
    }
}
