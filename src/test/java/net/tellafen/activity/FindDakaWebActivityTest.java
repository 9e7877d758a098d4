/*
 * Checks the nearby-mechanic screen. A location fix is faked with fixAt, and the first test waits
 * for two banners and the first page of mechanics with the progress bar gone. It then checks the
 * names, distance labels and experience text, a banner tap, paging by pulling up, a pull at the
 * end, and an item tap that passes the chosen mechanic's ids in a bundle. The second test leaves
 * the screen before any fix and returns after one; it checks that the progress bar and the pull
 * footer are cleared once replies arrive.
 */
package net.tellafen.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import java.util.Arrays;

import net.tellafen.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class FindDakaWebActivityTest extends RepairTestSupport {

    @Test
    public void bannersOpenTheirPagesAndTheNearestMechanicsComePageByPage() throws Exception {
        loginAs("13800000000");
        fixAt(22.5400, 113.9500, "南山区"); // at shop s2
        FindDakaWebActivity a = Robolectric.buildActivity(FindDakaWebActivity.class).setup().get();
        waitFor(() -> a.vp_pattern.getAdapter() != null && a.vp_pattern.getAdapter().getCount() == 2
                && a.progressbar.getVisibility() == View.GONE);

        assertEquals(Arrays.asList("张师傅", "王师傅", "李师傅"), column(a.lv_finddaka, R.id.tv_dakajishiname));
        // The mechanic at the fix shows as metres and the others as kilometres with one decimal.
        assertEquals(Arrays.asList("0m", "2.2km", "2.2km"), column(a.lv_finddaka, R.id.tv_dakadistance));
        assertEquals("十佳技师", column(a.lv_finddaka, R.id.tv_experience).get(0));

        a.vp_pattern.getChildAt(0).performClick();
        Intent page = started(a, StartupWebActivity.class);
        assertTrue(page.getStringExtra("url").endsWith("/repair-page/banner1"));

        pullUp(a.lv_finddaka);
        // A pull-up loads the next page, raising the adapter count to 5, and the new names follow
        // the first page's rows.
        waitFor(() -> a.lv_finddaka.getRefreshableView().getCount() == 5);
        assertEquals("陈师傅", column(a.lv_finddaka, R.id.tv_dakajishiname).get(3));

        pullAtTheEnd(a.lv_finddaka);

        ListView list = a.lv_finddaka.getRefreshableView();
        // The row at position 1 is the one whose mechanic id, recommend id and shop name the
        // detail bundle must carry.
        list.performItemClick(list.getChildAt(1), 1, 1);
        Bundle b = started(a, AntDakaDetailActivity.class).getBundleExtra("dakadetail");
        assertEquals("m3", b.getString("mechanicId"));
        assertEquals("r3", b.getString("recommendId"));
        assertEquals("快修堂科技园店", b.getString("merchantname"));
    }

    @Test
    public void everyReplyEndsTheWaitAndLocatingStartsAgainOnReturn() throws Exception {
        loginAs("13800000000");
        ActivityController<FindDakaWebActivity> c = Robolectric.buildActivity(FindDakaWebActivity.class).setup();
        // The screen is paused and stopped before fixAt runs, so the fix arrives only after the
        // restart. The list fills only if locating starts again on return.
        c.pause().stop(); // left before the first fix
        fixAt(22.5400, 113.9500, "南山区");
        c.restart().resume();
        FindDakaWebActivity a = c.get();
        waitFor(() -> a.lv_finddaka.getRefreshableView().getCount() == 4 && a.progressbar.getVisibility() == View.GONE);
        portal(() -> {
            pullUp(a.lv_finddaka);
            waitForReplies();
        });
        assertEquals(View.GONE, a.lv_finddaka.getChildAt(2).getVisibility()); // the pull's footer

        portal(() -> {
            FindDakaWebActivity b = Robolectric.buildActivity(FindDakaWebActivity.class).setup().get();
            // A fresh screen must also clear its progress bar when its replies go through portal.
            waitFor(() -> b.progressbar.getVisibility() == View.GONE);
        });
    }
}
