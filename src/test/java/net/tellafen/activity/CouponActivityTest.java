/*
 * Tests the coupon screen, a pull-to-refresh list filled page by page from the test server's
 * coupons. Rows show free or money coupons with their date and an expired mark. Pulling up loads
 * the next page until the server has no more, and pulling down reloads from the first page. The
 * private helpers open the screen, read row texts, fake finger drags on the pull view and add
 * coupons. Failed, refused and offline loads must end the pull indicators and leave the next pull
 * able to fetch the same page.
 */
package net.tellafen.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

import net.tellafen.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;


public class CouponActivityTest extends WashTestSupport {
    /**
     * These fields are set by open and read by row and drag, and each test opens its own screen.
     */
    private CouponActivity screen;
    private PullToRefreshListView pull;
    private ListView list;

    private void open(int rows) {
        screen = Robolectric.buildActivity(CouponActivity.class).setup().get();
        pull = screen.findViewById(R.id.lv_couponlist);
        list = pull.getRefreshableView();
        // The wait is for rows coupons plus one, so open(3) means three coupons are listed.
        waitFor(() -> list.getCount() == rows + 1); // the list's first row is the library's header
    }

    /** The texts of the views of a coupon row (1 = the first coupon). */
    private String row(int position, int... ids) {
        // getChildAt takes an index among the visible children, so the adapter position is shifted
        // by the first visible one. The row must be on screen, which is why tests call
        // setSelection and idle the main looper first.
        View row = list.getChildAt(position - list.getFirstVisiblePosition());
        StringBuilder s = new StringBuilder();
        for (int id : ids) {
            TextView t = row.findViewById(id);
            // A hidden view is written as "-", so a gone expired mark reads as "-".
            s.append(t.getVisibility() == View.VISIBLE ? t.getText() : "-").append(' ');
        }
        return s.toString().trim();
    }

    /**
     * Sends a down, two moves and an up at x 100, with Y going from fromY to halfway and then to
     * toY. For example, drag(100, 400) gives 100, 250, 400, 400. A downward drag pulls the header,
     * and an upward drag pulls the footer.
     */
    private void drag(float fromY, float toY) {
        long t = SystemClock.uptimeMillis();
        for (int[] e : new int[][] {{MotionEvent.ACTION_DOWN, 0}, {MotionEvent.ACTION_MOVE, 1}, {MotionEvent.ACTION_MOVE, 2},
                {MotionEvent.ACTION_UP, 2}}) {
            pull.dispatchTouchEvent(MotionEvent.obtain(t, t, e[0], 100, fromY + (toY - fromY) * e[1] / 2, 0));
        }
    }

    private void addCoupons(int n, String expireTime) {
        synchronized (server) {
            // Each added coupon is a money coupon with discount "500". The paging test expects the
            // added rows to show the amount as 5.0.
            for (int i = 0; i < n; i++) {
                server.coupons.add(new HashMap<>(Map.of("couponId", "x" + i, "userId", "1", "discount", "500",
                        "discountType", "0", "expireTime", expireTime)));
            }
        }
    }

    @Test
    public void anExpiryTimeOfAnotherFormShowsAsItCame() {
        // Three seeded coupons plus this one make open(4). Row 4 is the added coupon, whose date
        // has no time part and must be shown as it came.
        addCoupons(1, "2099-06-30");
        loginAs(MOBILE);
        open(4);
        list.setSelection(4);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("2099-06-30 -", row(4, R.id.tv_date, R.id.tv_yiguoqi));
    }

    @Test
    public void aFailedOrRefusedLoadEndsThePullAndTheNextPullLoadsThatPage() {
        // Nine added plus three seeded make 12 coupons. The first page lists ten of them and page
        // two the other two, so the count later goes from 11 to 13.
        addCoupons(9, "2099-06-30 23:59:59");
        loginAs(MOBILE);
        open(10);
        answered("{\"error\":{\"message\":\"系统繁忙\"}}", () -> {
            drag(100, 400);
            waitForReplies();
        });
        // The error message must be toasted, and the refresh must still end.
        assertEquals("系统繁忙", toast());
        assertEquals(View.GONE, pull.getChildAt(0).getVisibility()); // the pull-down header

        list.setSelection(10);
        shadowOf(Looper.getMainLooper()).idle();
        // A result with no coupon list must end the load-more without adding rows.
        answered("{\"result\":{}}", () -> {
            drag(400, 100);
            waitForReplies();
        });
        assertEquals(View.GONE, pull.getChildAt(2).getVisibility()); // the pull-up footer
        offline(() -> {
            drag(400, 100);
            waitForReplies();
        });
        // Neither the empty result nor the offline attempt added rows, so the next plain pull
        // still fetches page two.
        assertEquals(11, list.getCount());
        drag(400, 100);
        waitForReplies();
        assertEquals(13, list.getCount());
    }

    @Test
    public void theCouponsShowFreeAndMoneyValidAndExpired() {
        loginAs(MOBILE);
        open(3);
        int[] ids = {R.id.tv_youhuijuan, R.id.tv_renminbi, R.id.tv_couponamount, R.id.tv_mianfeijuan, R.id.tv_date,
                R.id.tv_yiguoqi};
        assertEquals("免费券 - 免费 (该券仅用于车外快洗) 2099-12-31 -", row(1, ids));
        assertEquals("优惠券 ¥ 10.0 - 2099-12-31 -", row(2, ids));
        assertEquals("优惠券 ¥ 20.0 - 2020-01-01 已过期", row(3, ids));
        assertEquals(R.drawable.bg_couponused,
                shadowOf(list.getChildAt(3).findViewById(R.id.rl_couponbg).getBackground()).getCreatedFromResId());
    }

    @Test
    public void pullingUpPagesOnUntilNoneIsLeftAndPullingDownReloads() {
        addCoupons(9, "2099-06-30 23:59:59");
        loginAs(MOBILE);
        open(10);

        list.setSelection(10);
        shadowOf(Looper.getMainLooper()).idle();
        drag(400, 100);
        waitFor(() -> list.getCount() == 13);
        list.setSelection(12);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("优惠券 5.0", row(12, R.id.tv_youhuijuan, R.id.tv_couponamount));
        // The reset makes the toast read next come from this pull and not an earlier one.
        ShadowToast.reset();
        drag(400, 100);
        // The no-more toast is expected after only running the main looper for two seconds, with
        // no wait on a server reply.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals("没有更多数据", toast());

        // Scrolls back to the very top in at most 20 steps, so the next downward drag pulls the
        // header instead of scrolling the list.
        for (int i = 0; i < 20 && (list.getFirstVisiblePosition() > 0 || list.getChildAt(0).getTop() < 0); i++) {
            list.scrollListBy(-200);
            shadowOf(Looper.getMainLooper()).idle();
        }
        drag(100, 400);
        // Pulling down reloads from the first page, so the list drops back to ten coupons plus the
        // header.
        waitFor(() -> list.getCount() == 11);
    }

    @Test
    public void loggedOutTheServersLoginErrorOpensLogin() {
        screen = Robolectric.buildActivity(CouponActivity.class).setup().get();
        // With no user stored, the server's login error must lead to the toast and a started
        // LoginActivity.
        waitFor(() -> shadowOf(screen).peekNextStartedActivity() != null);
        assertEquals("请先登录", toast());
        started(screen, LoginActivity.class);
    }
}
