/*
 * Turns pulling down past the top of the scroll into extra header height. onInterceptTouchEvent
 * takes over a downward move while scrolled to the top, and onTouchEvent then grows the header
 * through setPull. On release, it fires onTurn when the pull passes a quarter of the header's
 * height and animates back over 300 ms. Without setHeader, the view behaves as a plain ScrollView.
 */
package net.tellafen.customview;

import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ScrollView;

/**
 * 滚到顶部后继续下拉, 顶部的 header 随之拉高(图片放大), 松手弹回; 拉过 header 高度的四分之一时回调 onTurn
 */
public class PullScrollView extends ScrollView {
    /**
     * Only half of the finger movement becomes pull; for example, a 200 px drag grows the header
     * by 100 px.
     */
    private static final float DAMPING = 0.5f;
    private final int touchSlop;
    private View header;
    private int headerHeight;
    private float lastY;
    private float pull;
    private OnTurnListener onTurnListener;

    public interface OnTurnListener {
        void onTurn();
    }

    public PullScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setHeader(View header) {
        this.header = header;
    }

    public void setOnTurnListener(OnTurnListener onTurnListener) {
        this.onTurnListener = onTurnListener;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        boolean intercept = super.onInterceptTouchEvent(ev);
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            lastY = ev.getY();
        } else if (ev.getActionMasked() == MotionEvent.ACTION_MOVE && header != null
                && getScrollY() == 0 && ev.getY() - lastY > touchSlop) {
            // Takes the gesture from children once the finger has moved down more than the slop
            // since touch down, so later moves come to onTouchEvent.
            return true;
        }
        return intercept;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (header != null) {
            switch (ev.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    lastY = ev.getY();
                    break;
                case MotionEvent.ACTION_MOVE:
                    float dy = ev.getY() - lastY;
                    lastY = ev.getY();
                    // Continues while pull is above 0 even if the finger moves up, so the header
                    // shrinks back; Math.max stops at 0, after which normal scrolling resumes.
                    if (getScrollY() == 0 && (pull > 0 || dy > 0)) {
                        if (pull == 0) {
                            headerHeight = header.getHeight();
                        }
                        setPull(Math.max(0, pull + dy * DAMPING));
                        return true;
                    }
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    if (pull > 0) {
                        // Example: a 400 px header has a 100 px threshold, reached after a 200 px
                        // drag at DAMPING 0.5.
                        if (pull > headerHeight / 4f && onTurnListener != null) {
                            onTurnListener.onTurn();
                        }
                        ValueAnimator back = ValueAnimator.ofFloat(pull, 0).setDuration(300);
                        back.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                            @Override
                            public void onAnimationUpdate(ValueAnimator animation) {
                                setPull((Float) animation.getAnimatedValue());
                            }
                        });
                        back.start();
                        return true;
                    }
                    break;
            }
        }
        return super.onTouchEvent(ev);
    }

    private void setPull(float pull) {
        this.pull = pull;
        // headerHeight was captured when the pull began, so the header grows from its original
        // height rather than compounding.
        header.getLayoutParams().height = headerHeight + (int) pull;
        header.requestLayout();
    }
}
