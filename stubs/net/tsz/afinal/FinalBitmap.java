// Stand-in for afinal's FinalBitmap: loads an image URL off the main thread and shows it in the
// view (an ImageView's image, another view's background). Follows the api.base setting as
// FinalHttp does.
package net.tsz.afinal;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;

import java.io.IOException;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

public class FinalBitmap {
    /** The URL each view was last asked to show, so a late earlier load does not replace it. */
    private static final Map<View, String> SHOWING = new WeakHashMap<View, String>();

    private final Context context;

    private FinalBitmap(Context context) {
        this.context = context.getApplicationContext();
    }

    public static FinalBitmap create(Context context) {
        return new FinalBitmap(context);
    }

    public void display(final View view, final String uri) {
        if (view == null || uri == null || uri.isEmpty()) {
            return;
        }
        SHOWING.put(view, uri);
        // There is no memory or disk cache, so every call downloads the image again, whereas
        // afinal's FinalBitmap keeps both caches.
        FinalHttp.EXECUTOR.execute(new Runnable() {
            public void run() {
                final Bitmap bitmap;
                try {
                    byte[] data = FinalHttp.read(FinalHttp.open(uri, Collections.<String, String>emptyMap()), null);
                    bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
                } catch (IOException e) {
                    return;
                }
                if (bitmap == null) {
                    return;
                }
                FinalHttp.MAIN.post(new Runnable() {
                    public void run() {
                        if (!uri.equals(SHOWING.get(view))) {
                            return;
                        }
                        if (view instanceof ImageView) {
                            ((ImageView) view).setImageBitmap(bitmap);
                        } else {
                            view.setBackground(new BitmapDrawable(context.getResources(), bitmap));
                        }
                    }
                });
            }
        });
    }
}
