// Stand-in for Chris Banes' Android-PullToRefresh base view: a vertical layout holding the
// refreshable view between a pull-down header and a pull-up footer, driven by real drags.
package com.handmark.pulltorefresh.library;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.LinearLayout;
import android.widget.TextView;

public abstract class PullToRefreshBase<T extends View> extends LinearLayout {

    /**
     * Lacks the library's DISABLED and MANUAL_REFRESH_ONLY modes.
     */
    public enum Mode { PULL_FROM_START, PULL_FROM_END, BOTH }

    public interface OnRefreshListener<V extends View> {
        void onRefresh(PullToRefreshBase<V> refreshView);
    }

    public interface OnRefreshListener2<V extends View> {
        void onPullDownToRefresh(PullToRefreshBase<V> refreshView);
        void onPullUpToRefresh(PullToRefreshBase<V> refreshView);
    }

    private final T refreshableView;
    private final TextView header, footer;
    private final int slop, threshold;
    private Mode mode = Mode.PULL_FROM_START;
    private OnRefreshListener<T> listener;
    private OnRefreshListener2<T> listener2;
    private boolean refreshing;
    private int pullDir; // 1 = pulling down at the top, -1 = pulling up at the bottom
    private float downY;

    public PullToRefreshBase(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        slop = ViewConfiguration.get(context).getScaledTouchSlop();
        threshold = (int) (56 * getResources().getDisplayMetrics().density);
        header = indicator(context);
        footer = indicator(context);
        refreshableView = createRefreshableView(context, attrs);
        addView(header, LayoutParams.MATCH_PARENT, 0);
        addView(refreshableView, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f));
        addView(footer, LayoutParams.MATCH_PARENT, 0);
    }

    private static TextView indicator(Context context) {
        TextView v = new TextView(context);
        v.setGravity(Gravity.CENTER);
        v.setVisibility(GONE);
        return v;
    }

    protected abstract T createRefreshableView(Context context, AttributeSet attrs);

    protected abstract boolean isReadyForPullStart();

    protected abstract boolean isReadyForPullEnd();

    public final T getRefreshableView() {
        return refreshableView;
    }

    public void setMode(Mode mode) {
        this.mode = mode;
    }

    public void setOnRefreshListener(OnRefreshListener<T> listener) {
        this.listener = listener;
    }

    /**
     * Keeps any OnRefreshListener set earlier, and both are called on release. In the library,
     * setting either listener clears the other.
     */
    public void setOnRefreshListener(OnRefreshListener2<T> listener) {
        this.listener2 = listener;
    }

    /** Ends a refresh: hides the header and footer so the next pull can start. */
    public void onRefreshComplete() {
        refreshing = false;
        pullDir = 0;
        show(header, 0, null);
        show(footer, 0, null);
    }

    private boolean startPull(float dy) {
        if (refreshing) return false;
        if (dy > slop && mode != Mode.PULL_FROM_END && isReadyForPullStart()) pullDir = 1;
        else if (dy < -slop && mode != Mode.PULL_FROM_START && isReadyForPullEnd()) pullDir = -1;
        if (pullDir != 0 && getParent() != null) getParent().requestDisallowInterceptTouchEvent(true);
        return pullDir != 0;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            downY = ev.getY();
            pullDir = 0;
            return false;
        }
        return ev.getActionMasked() == MotionEvent.ACTION_MOVE && (pullDir != 0 || startPull(ev.getY() - downY));
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        int distance = (int) Math.abs(ev.getY() - downY) / 2;
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downY = ev.getY();
                pullDir = 0;
                return true;
            case MotionEvent.ACTION_MOVE:
                if (pullDir != 0 || startPull(ev.getY() - downY)) {
                    boolean enough = distance >= threshold;
                    if (pullDir > 0) show(header, distance, enough ? "松开刷新" : "下拉刷新");
                    else show(footer, distance, enough ? "松开加载更多" : "上拉加载更多");
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (pullDir == 0) return true;
                if (ev.getActionMasked() == MotionEvent.ACTION_UP && distance >= threshold) {
                    refreshing = true;
                    if (pullDir > 0) show(header, threshold, "正在刷新…");
                    else show(footer, threshold, "正在加载…");
                    if (listener != null) listener.onRefresh(this);
                    if (listener2 != null) {
                        if (pullDir > 0) listener2.onPullDownToRefresh(this);
                        else listener2.onPullUpToRefresh(this);
                    }
                } else {
                    onRefreshComplete();
                }
                return true;
        }
        return true;
    }

    private void show(TextView v, int height, String text) {
        v.setVisibility(text == null ? GONE : VISIBLE);
        v.setText(text);
        v.getLayoutParams().height = height;
        v.requestLayout();
    }
}
