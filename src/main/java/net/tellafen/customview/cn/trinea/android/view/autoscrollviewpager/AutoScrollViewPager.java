/*
 * A Runnable that reposts itself advances one page every interval and wraps from the last page to
 * page 0. Start and stop post it to or remove it from the view's handler. With fewer than two
 * pages, it keeps ticking without moving.
 */
package net.tellafen.customview.cn.trinea.android.view.autoscrollviewpager;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

/**
 * 每隔 interval 毫秒自动翻到下一页的 ViewPager, 最后一页之后回到第一页
 */
public class AutoScrollViewPager extends ViewPager {
    private long interval = 1500;
    private boolean autoScroll;
    private final Runnable scrollNext = new Runnable() {
        @Override
        public void run() {
            PagerAdapter adapter = getAdapter();
            if (adapter != null && adapter.getCount() > 1) {
                // Example: with 3 pages and index 2, (2+1)%3 gives 0, the first page.
                setCurrentItem((getCurrentItem() + 1) % adapter.getCount(), true);
            }
            postDelayed(this, interval);
        }
    };

    public AutoScrollViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void startAutoScroll() {
        // Removing any pending callback first keeps repeated starts from running several loops at
        // once.
        removeCallbacks(scrollNext);
        autoScroll = true;
        postDelayed(scrollNext, interval);
    }

    public void stopAutoScroll() {
        autoScroll = false;
        removeCallbacks(scrollNext);
    }

    /** 正在自动翻页时从现在起按新间隔计时 */
    public void setInterval(long interval) {
        this.interval = interval;
        if (autoScroll) {
            startAutoScroll();
        }
    }
}
