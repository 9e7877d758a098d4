/*
 * Stacks a back view under a front view and slides the front horizontally. track watches both
 * intercepted and direct events and starts a drag once horizontal movement exceeds the slop and
 * the vertical movement. While dragging, the front follows the finger between -rightSwipeWidth and
 * 0, and release animates it to the nearer end. Until setFrontAndBackView is called, track ignores
 * every event.
 */
package net.tellafen.customview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;
import android.widget.ListView;

/**
 * 列表行: 前景向左滑动露出右侧宽 rightSwipeWidth 的背景(如删除按钮), 松手后停在全开或全关
 */
public class SwipeView extends FrameLayout {
    private final int touchSlop;
    private View frontView;
    private int rightSwipeWidth;
    private ListView scrollContent;
    private float downX, downY, downTranslation;
    private boolean dragging;

    public SwipeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setFrontAndBackView(View front, View back) {
        removeAllViews();
        // The back view is added first, so it is drawn underneath the front.
        addView(back, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        addView(front, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        frontView = front;
    }

    public void setRightSwipeWidth(int width) {
        rightSwipeWidth = width;
    }

    /** 横向滑动时不让这个列表拦截触摸 */
    public void setScrollContent(ListView scrollContent) {
        this.scrollContent = scrollContent;
    }

    public void close() {
        frontView.animate().cancel();
        frontView.setTranslationX(0);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        track(ev);
        // Intercepts only after a drag has started, so taps and vertical scrolls still reach the
        // children.
        return dragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        track(ev);
        int action = ev.getActionMasked();
        if (dragging && action == MotionEvent.ACTION_MOVE) {
            // The offset is relative to the translation at touch down, so an open row keeps moving
            // from where it was: with width 200, an open row at -200 moved 50 right sits at -150.
            frontView.setTranslationX(Math.max(-rightSwipeWidth, Math.min(0, downTranslation + ev.getX() - downX)));
        } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            if (dragging) {
                // Snaps open when more than half is revealed: with width 200, -120 goes to -200
                // and -80 goes to 0.
                frontView.animate().translationX(frontView.getTranslationX() < -rightSwipeWidth / 2f ? -rightSwipeWidth : 0)
                        .setDuration(150).start();
            }
            dragging = false;
        }
        return true;
    }

    /** 按下时记下起点, 横向移动超过 touchSlop 且多于纵向时开始拖动 */
    private void track(MotionEvent ev) {
        if (frontView == null) {
            return;
        }
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            downX = ev.getX();
            downY = ev.getY();
            downTranslation = frontView.getTranslationX();
            dragging = false;
        } else if (ev.getActionMasked() == MotionEvent.ACTION_MOVE && !dragging) {
            float dx = Math.abs(ev.getX() - downX);
            if (dx > touchSlop && dx > Math.abs(ev.getY() - downY)) {
                dragging = true;
                if (scrollContent != null) {
                    // Keeps the list from taking the gesture over as a vertical scroll in the
                    // middle of a drag.
                    scrollContent.requestDisallowInterceptTouchEvent(true);
                }
            }
        }
    }
}
