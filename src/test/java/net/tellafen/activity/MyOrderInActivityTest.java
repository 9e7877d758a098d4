/*
 * Drives the order list screen in Robolectric against the test server. Each test logs in, builds
 * the activity and waits on the wash or repair list's row count before reading rows through the
 * adapter. Row indexes given to row() skip the pull-to-refresh header, while raw adapter positions
 * and item clicks count it. pull() fakes a finger drag with touch events to load the next page or
 * reload, and server data changed mid-test is edited under the server's monitor.
 */
package net.tellafen.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.time.Duration;

import net.tellafen.AppTestBase;
import net.tellafen.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;


public class MyOrderInActivityTest extends AppTestBase {
    private MyOrderInActivity activity;

    /**
     * Returns the list once its first page has loaded; rows is the number of orders expected, so
     * open(0, 5) waits for a count of 6. It sets the activity field that the helpers below read,
     * so it must run before them.
     */
    private ListView open(int page, int rows) {
        loginAs("13800000000");
        activity = Robolectric.buildActivity(MyOrderInActivity.class).setup().visible().get();
        ListView list = list(page);
        waitFor(() -> list.getCount() == rows + 1); // the pull-to-refresh header row comes first
        return list;
    }

    /**
     * Each ViewPager child is one tab's pull-to-refresh list: page 0 is wash and page 1 is repair,
     * as the tab clicks in the first test show.
     */
    private PullToRefreshListView plv(int page) {
        return (PullToRefreshListView) ((ViewPager) activity.findViewById(R.id.vp_list)).getChildAt(page);
    }

    private ListView list(int page) {
        return plv(page).getRefreshableView();
    }

    /**
     * Builds row i's view fresh through the adapter, shifted one past the header, so row(list, 0)
     * asks for adapter position 1.
     */
    private static View row(ListView list, int i) {
        return list.getAdapter().getView(i + 1, null, list);
    }

    /** Drags the list down at its top, or up at its end, far enough to refresh. */
    private void pull(int page, boolean down) {
        PullToRefreshListView plv = plv(page);
        ListView list = list(page);
        for (int i = 0; i < 10; i++) { // scrolled to where the pull starts
            list.scrollListBy(down ? -list.getHeight() : list.getHeight());
            shadowOf(Looper.getMainLooper()).idle();
        }
        // The drag starts mid-view and moves in three steps of 80 dp each: down for a reload, up
        // for the next page. At density 2.0 a step is 160 px, so the finger travels 480 px before
        // lifting.
        float x = plv.getWidth() / 2f, y = plv.getHeight() / 2f;
        float step = (down ? 1 : -1) * 80 * plv.getResources().getDisplayMetrics().density;
        long t = SystemClock.uptimeMillis();
        // Every event shares the down time t and each move adds 10 ms, so the sequence reads as
        // one gesture; the up event lands where the last move ended.
        plv.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 3; i++) {
            plv.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * i, MotionEvent.ACTION_MOVE, x, y + step * i, 0));
        }
        plv.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, x, y + step * 3, 0));
    }

    @Test
    public void washAndRepairTabsListTheUsersOrdersDrawnByState() {
        ListView wash = open(0, 5);
        assertEquals("未付款订单", text(row(wash, 0), R.id.tv_orderstatus));
        assertEquals(View.INVISIBLE, row(wash, 0).findViewById(R.id.tv_ordernumber).getVisibility());
        assertEquals("粤B12345", text(row(wash, 0), R.id.tv_carnum));
        assertEquals("2026-01-08 14:00", text(row(wash, 0), R.id.tv_ordertime));
        assertEquals("XC20261001", text(row(wash, 1), R.id.tv_ordernumber)); // finished, not shared yet
        assertEquals(View.VISIBLE, row(wash, 1).findViewById(R.id.iv_orderstatus).getVisibility());
        assertEquals("已完成", text(row(wash, 2), R.id.tv_outime)); // finished and shared
        assertEquals(View.INVISIBLE, row(wash, 2).findViewById(R.id.iv_orderstatus).getVisibility());
        // The progress bar is hidden once the first load has ended.
        assertEquals(View.GONE, activity.findViewById(R.id.progressbar).getVisibility());

        activity.findViewById(R.id.tv_repaircar).performClick();
        assertEquals(1, ((ViewPager) activity.findViewById(R.id.vp_list)).getCurrentItem());
        // A tab click both pages the pager and starts the cursor animation under the tabs.
        assertNotNull(activity.findViewById(R.id.cursor).getAnimation());
        ListView repair = list(1);
        // The repair tab loads its own list; 6 means five repair rows plus the header.
        waitFor(() -> repair.getCount() == 6);
        assertEquals("WX20262001", text(row(repair, 0), R.id.tv_ordernumber));
        assertEquals(View.VISIBLE, row(repair, 2).findViewById(R.id.iv_orderstatus).getVisibility());

        activity.findViewById(R.id.tv_washcar).performClick();
        assertEquals(0, ((ViewPager) activity.findViewById(R.id.vp_list)).getCurrentItem());
    }

    @Test
    public void pullingUpLoadsTheNextPagesUntilNoneAreLeftAndPullingDownReloads() {
        ListView wash = open(0, 5);
        pull(0, false);
        // Pulling up at the end appends the next page: 8 is seven rows plus the header, and row 6
        // is the last order of the added page.
        waitFor(() -> wash.getCount() == 8);
        assertEquals("已取消", text(row(wash, 6), R.id.tv_outime));

        pull(0, false);
        // With nothing left, no rows are added; two seconds of main-looper time let the activity's
        // notice appear before the toast is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals("没有更多数据", toast());
        assertEquals(8, wash.getCount());

        // The order is changed under the server's monitor, the same lock these tests take whenever
        // they touch server data.
        synchronized (server) {
            server.washOrders.get(0).orderState = "-10"; // cancelled meanwhile
        }
        pull(0, true);
        // Pulling down replaces the list with the first page instead of adding to it, so the count
        // falls back to 6 and row 0 shows the new state.
        waitFor(() -> wash.getCount() == 6);
        assertEquals("已取消", text(row(wash, 0), R.id.tv_outime));

        activity.findViewById(R.id.tv_repaircar).performClick();
        ListView repair = list(1);
        waitFor(() -> repair.getCount() == 6);
        pull(1, false);
        // The repair list's pull-up adds one order, so row 5 is the sixth repair order.
        waitFor(() -> repair.getCount() == 7);
        assertEquals("已退款", text(row(repair, 5), R.id.tv_outime));
    }

    @Test
    public void aReusedRowShowsOnlyItsOwnOrdersStatus() {
        synchronized (server) {
            server.repairOrders.get(4).orderState = "-5"; // 2005 expired
        }
        ListView wash = open(0, 5);
        View done = wash.getAdapter().getView(3, null, wash); // finished and shared: "已完成"
        assertEquals("已完成", text(done, R.id.tv_outime));
        // Passing that view back as convertView for position 1 (row 0, unpaid) checks that the
        // adapter clears the label left by the earlier order.
        assertEquals("", text(wash.getAdapter().getView(1, done, wash), R.id.tv_outime)); // unpaid

        ListView repair = list(1);
        waitFor(() -> repair.getCount() == 6);
        // Position 5 is row 4, order 2005, which was made expired before the activity opened, so
        // the first load already carries it.
        View expired = repair.getAdapter().getView(5, null, repair);
        assertEquals("已过期", text(expired, R.id.tv_outime));
        assertEquals("", text(repair.getAdapter().getView(1, expired, repair), R.id.tv_outime)); // 2001, to pay
    }

    @Test
    public void aRowOpensItsOrder() {
        ListView wash = open(0, 5);
        // performItemClick takes the adapter position with the header counted, so row 1 is
        // position 2. The wash detail receives the order id and the state code as string extras.
        wash.performItemClick(row(wash, 1), 2, 2);
        Intent washDetail = started(activity, OrderItemActivity.class);
        assertEquals("1001", washDetail.getStringExtra("orderid"));
        assertEquals("50", washDetail.getStringExtra("orderstatus"));

        ListView repair = list(1);
        waitFor(() -> repair.getCount() == 6);
        // The repair detail reads its id under orderId, with a capital I, unlike the wash extra
        // orderid.
        repair.performItemClick(row(repair, 0), 1, 1);
        Intent repairDetail = started(activity, OrderItemRepairCarActivity.class);
        assertEquals("2001", repairDetail.getStringExtra("orderId"));
    }

    @Test
    public void withoutLoginBothListsAskToLogIn() {
        // No loginAs call here, so both tab loads run without a user.
        activity = Robolectric.buildActivity(MyOrderInActivity.class).setup().visible().get();
        // Waits until both loads are over: the progress bar is hidden and two toasts have been
        // shown.
        waitFor(() -> activity.findViewById(R.id.progressbar).getVisibility() == View.GONE
                && ShadowToast.shownToastCount() == 2);
        assertEquals("请先登录", toast());
        assertTrue(ShadowToast.showedToast("请先登录"));
        started(activity, LoginActivity.class);
        assertEquals(0, list(0).getCount()); // no rows
    }
}
