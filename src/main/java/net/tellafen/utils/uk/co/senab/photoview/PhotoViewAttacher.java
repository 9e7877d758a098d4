/*
 * Adds pinch zoom, drag and tap reporting to an ImageView by driving its image matrix. The drawn
 * matrix is always baseMatrix, which fits the whole drawable centred in the view, followed by
 * suppMatrix, which holds the user's zoom and pan. onPreDraw rebuilds the base and resets the user
 * part whenever the drawable or the view size changes. Every gesture edits suppMatrix and then
 * calls apply, which corrects the pan and hands the product to the view. Each touch goes to the
 * scale detector first and then to the gesture detector.
 */
package net.tellafen.utils.uk.co.senab.photoview;

import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;

/**
 * 给 ImageView 加上双指缩放、拖动和点按图片的回调. 图片先整张居中显示, 最大放大 3 倍
 */
public class PhotoViewAttacher implements View.OnTouchListener, ViewTreeObserver.OnPreDrawListener {
    /**
     * Upper bound on suppMatrix's scale, so zoom stays between 1x and 3x of the centred fit.
     */
    private static final float MAX_SCALE = 3f;

    public interface OnPhotoTapListener {
        /** x, y: 点按位置在图片宽高中的比例 (0~1) */
        void onPhotoTap(View view, float x, float y);
    }

    private final ImageView imageView;
    private final Matrix baseMatrix = new Matrix();
    private final Matrix suppMatrix = new Matrix();
    private final Matrix drawMatrix = new Matrix();
    /**
     * Reused by getDisplayRect on every call, so a caller must not keep the returned rect across
     * another call.
     */
    private final RectF displayRect = new RectF();
    /**
     * Scratch buffer that onScale fills to read suppMatrix's current scale without allocating.
     */
    private final float[] values = new float[9];
    private final ScaleGestureDetector scaleDetector;
    private final GestureDetector gestureDetector;
    private OnPhotoTapListener photoTapListener;
    /**
     * What baseMatrix was last built for; onPreDraw compares against these to notice a new
     * drawable or a resize.
     */
    private Drawable lastDrawable;
    private int lastWidth, lastHeight;

    public PhotoViewAttacher(ImageView imageView) {
        this.imageView = imageView;
        // setImageMatrix only takes effect in MATRIX scale type.
        imageView.setScaleType(ImageView.ScaleType.MATRIX);
        imageView.setOnTouchListener(this);
        imageView.getViewTreeObserver().addOnPreDrawListener(this);
        scaleDetector = new ScaleGestureDetector(imageView.getContext(),
                new ScaleGestureDetector.SimpleOnScaleGestureListener() {
                    @Override
                    public boolean onScale(ScaleGestureDetector detector) {
                        suppMatrix.getValues(values);
                        float scale = values[Matrix.MSCALE_X];
                        // Clamps the step so the resulting scale stays within 1..MAX_SCALE. At
                        // scale 2.5, a pinch factor of 1.5 becomes min(1.5, 3/2.5 = 1.2) = 1.2,
                        // which ends at 3. At scale 1, a factor of 0.8 is raised to max(1/1, 0.8)
                        // = 1. Reading only MSCALE_X works because suppMatrix is only scaled
                        // uniformly and translated.
                        float factor = Math.max(1f / scale, Math.min(detector.getScaleFactor(), MAX_SCALE / scale));
                        suppMatrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
                        apply();
                        return true;
                    }
                });
        gestureDetector = new GestureDetector(imageView.getContext(), new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                // Drags are ignored during a pinch so that two-finger movement does not pan as
                // well; the distances are previous minus current position, hence the negation.
                if (!scaleDetector.isInProgress()) {
                    suppMatrix.postTranslate(-distanceX, -distanceY);
                    apply();
                }
                return true;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                RectF rect = getDisplayRect();
                // A tap inside the picture reports fractions of its shown size: with the rect
                // spanning x 100..500, a tap at x 300 gives 0.5. Taps outside the picture, or with
                // no listener set, fall back to a normal click on the view.
                if (photoTapListener != null && rect != null && rect.contains(e.getX(), e.getY())) {
                    photoTapListener.onPhotoTap(PhotoViewAttacher.this.imageView,
                            (e.getX() - rect.left) / rect.width(), (e.getY() - rect.top) / rect.height());
                } else {
                    PhotoViewAttacher.this.imageView.performClick();
                }
                return true;
            }
        });
    }

    public ImageView getImageView() {
        return imageView;
    }

    public void setOnPhotoTapListener(OnPhotoTapListener listener) {
        photoTapListener = listener;
    }

    /** 解除与 ImageView 的绑定 */
    public void cleanup() {
        // Only the listeners are detached; the matrix last set stays on the view.
        imageView.getViewTreeObserver().removeOnPreDrawListener(this);
        imageView.setOnTouchListener(null);
        photoTapListener = null;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Without a drawable the touch is left to the view; otherwise every event is consumed so
        // both detectors see the whole gesture.
        if (imageView.getDrawable() == null) {
            return false;
        }
        scaleDetector.onTouchEvent(event);
        gestureDetector.onTouchEvent(event);
        return true;
    }

    /** 图片或控件尺寸变了就重新居中整张显示 */
    @Override
    public boolean onPreDraw() {
        Drawable d = imageView.getDrawable();
        // Pre-draw runs before every frame, so this check keeps the fit, and the user's zoom, from
        // being reset except when the drawable object or the view size changes.
        if (d != lastDrawable || imageView.getWidth() != lastWidth || imageView.getHeight() != lastHeight) {
            lastDrawable = d;
            lastWidth = imageView.getWidth();
            lastHeight = imageView.getHeight();
            // A drawable with no intrinsic size, such as a plain colour, leaves both matrices as
            // they were.
            if (d != null && d.getIntrinsicWidth() > 0 && d.getIntrinsicHeight() > 0) {
                // CENTER scales to fit inside and centres: a 2000x1000 picture in a 1000x1000 view
                // is scaled by 0.5 to 1000x500 and shifted down 250.
                baseMatrix.setRectToRect(new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight()),
                        new RectF(0, 0, lastWidth, lastHeight), Matrix.ScaleToFit.CENTER);
                suppMatrix.reset();
                apply();
            }
        }
        return true;
    }

    private RectF getDisplayRect() {
        Drawable d = imageView.getDrawable();
        if (d == null) {
            return null;
        }
        // Maps the drawable's own bounds through base then supp, giving where the picture lies in
        // view coordinates.
        displayRect.set(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
        drawMatrix.set(baseMatrix);
        drawMatrix.postConcat(suppMatrix);
        drawMatrix.mapRect(displayRect);
        return displayRect;
    }

    /** 图片比控件小时居中, 比控件大时不露出空白, 然后显示 */
    private void apply() {
        RectF rect = getDisplayRect();
        if (rect == null) {
            return;
        }
        // The pan is corrected after every change, and drawMatrix is then rebuilt because the copy
        // made in getDisplayRect predates this translation.
        suppMatrix.postTranslate(
                fit(rect.left, rect.right, imageView.getWidth()), fit(rect.top, rect.bottom, imageView.getHeight()));
        drawMatrix.set(baseMatrix);
        drawMatrix.postConcat(suppMatrix);
        imageView.setImageMatrix(drawMatrix);
    }

    private static float fit(float start, float end, int size) {
        // When the picture fits on an axis, returns the shift that centres it: view size 1000 with
        // the picture at 200..600 gives (1000 - 400) / 2 - 200 = 100.
        if (end - start <= size) {
            return (size - (end - start)) / 2 - start;
        }
        // When the picture is larger, only a gap at an edge is removed: start 50 gives -50, end
        // 900 in a view of 1000 gives 100, and otherwise 0.
        return start > 0 ? -start : end < size ? size - end : 0;
    }
}
