/*
 * Tests the mechanic list. It waits for a location fix, then loads the districts and the first
 * page of mechanics for the fixed district, sorted from the sort menu and paged by pulling up.
 * open logs in, fixes the location at shop s2 and waits for four districts and three mechanics
 * plus the header. sort opens the sort menu, picks an item, waits for the progress bar to go and
 * compares the names. The other tests cover failed pages, row reuse in the adapter, locating again
 * after the screen comes back, and refusing to sort before a district is known.
 */
package net.tellafen.activity;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.ListView;

import java.util.Arrays;

import net.tellafen.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

public class DakaListActivityTest extends RepairTestSupport {

    private DakaListActivity open() throws Exception {
        loginAs("13800000000");
        fixAt(22.5400, 113.9500, "南山区"); // at shop s2: m3 and m4 work there, m1 and m2 at s1
        DakaListActivity a = Robolectric.buildActivity(DakaListActivity.class).setup().get();
        // Both counts are 4: four districts, and three mechanics plus the pull list's header.
        waitFor(() -> a.lv_district.getCount() == 4 && a.lv_daka.getRefreshableView().getCount() == 4);
        return a;
    }

    private void sort(DakaListActivity a, int item, String... names) {
        a.ll_distance.performClick();
        a.findViewById(item).performClick();
        waitFor(() -> a.progressbar.getVisibility() == View.GONE);
        assertEquals(Arrays.asList(names), column(a.lv_daka, R.id.tv_dakajishiname));
    }

    @Test
    public void mechanicsOfTheDistrictBySortPageByPage() throws Exception {
        DakaListActivity a = open();
        assertEquals("南山区", a.tv_location.getText().toString());
        assertEquals(Arrays.asList("张师傅", "赵师傅", "王师傅"), column(a.lv_daka, R.id.tv_dakajishiname));
        // Distances are measured from the fix: 0m for the two mechanics at s2, and 2.2km for the
        // one at s1.
        assertEquals(Arrays.asList("0m", "0m", "2.2km"), column(a.lv_daka, R.id.tv_dakadistance));

        // rl_distanceitem2 sorts by rate from high to low, so 李师傅 joins the first page and 赵师傅
        // moves to page two.
        sort(a, R.id.rl_distanceitem2, "张师傅", "王师傅", "李师傅");
        assertEquals("评分从高到低", a.tv_washcar.getText().toString());
        assertEquals(Arrays.asList("100%", "71%", "50%"), column(a.lv_daka, R.id.tv_dakarate));
        pullUp(a.lv_daka);
        waitFor(() -> a.lv_daka.getRefreshableView().getCount() == 5);
        assertEquals("赵师傅", column(a.lv_daka, R.id.tv_dakajishiname).get(3));

        // rl_distanceitem brings back the order of the first load.
        sort(a, R.id.rl_distanceitem, "张师傅", "赵师傅", "王师傅");
        a.ll_location.performClick();
        assertEquals(View.VISIBLE, a.rl_positionlist.getVisibility());
        assertEquals(Arrays.asList("南山区", "福田区", "罗湖区", "宝安区"), column(a.lv_district, R.id.text));
        // Picking the first district, the one already shown, reloads page one, and the next page
        // then brings 李师傅.
        a.lv_district.performItemClick(a.lv_district.getChildAt(0), 0, 0);
        assertEquals(View.INVISIBLE, a.rl_positionlist.getVisibility());
        waitFor(() -> a.progressbar.getVisibility() == View.GONE);
        pullUp(a.lv_daka);
        waitFor(() -> a.lv_daka.getRefreshableView().getCount() == 5);
        assertEquals("李师傅", column(a.lv_daka, R.id.tv_dakajishiname).get(3));

        a.ll_location.performClick();
        // The second district holds a single mechanic, so the count is 2 with the header.
        a.lv_district.performItemClick(a.lv_district.getChildAt(1), 1, 1);
        waitFor(() -> a.lv_daka.getRefreshableView().getCount() == 2);
        assertEquals(Arrays.asList("陈师傅"), column(a.lv_daka, R.id.tv_dakajishiname));

        ListView list = a.lv_daka.getRefreshableView();
        // Position 1 is the first mechanic, after the header. The intent carries its id and the
        // district with its distance.
        list.performItemClick(list.getChildAt(1), 1, 1);
        Intent detail = started(a, DakaDetailActivity.class);
        assertEquals("m5", detail.getStringExtra("id"));
        assertEquals("福田区 10.8km", detail.getStringExtra("dakacontent"));
    }

    @Test
    public void aFailedPageIsAskedForAgainAndEveryReplyEndsTheWait() throws Exception {
        DakaListActivity a = open();
        // The offline pull fails, and the next pull asks for the same page, so the four mechanics
        // are listed with no gap or repeat.
        offline(() -> {
            pullUp(a.lv_daka);
            waitForReplies();
        });
        pullUp(a.lv_daka);
        waitForReplies();
        assertEquals(Arrays.asList("张师傅", "赵师傅", "王师傅", "李师傅"), column(a.lv_daka, R.id.tv_dakajishiname));

        sort(a, R.id.rl_distanceitem, "张师傅", "赵师傅", "王师傅");
        // Both a page pull and a district change under portal must end their waits, with the
        // footer hidden and the progress bar gone.
        portal(() -> {
            pullUp(a.lv_daka);
            waitForReplies();
            a.ll_location.performClick();
            a.lv_district.performItemClick(a.lv_district.getChildAt(1), 1, 1);
            waitForReplies();
        });
        assertEquals(View.GONE, a.lv_daka.getChildAt(2).getVisibility()); // the pull's footer
        assertEquals(View.GONE, a.progressbar.getVisibility());
    }

    @Test
    public void aRecycledRowShowsTheCertificationAgain() throws Exception {
        DakaListActivity a = open(); // 张师傅 certified, 赵师傅 not
        // The private adapter is read by its field name through reflection, so renaming
        // mDakaListAdapter breaks this test.
        BaseAdapter rows = ReflectionHelpers.getField(a, "mDakaListAdapter");
        View row = rows.getView(1, null, a.lv_daka.getRefreshableView());
        assertEquals(View.GONE, row.findViewById(R.id.rl_v).getVisibility());
        // Passing the uncertified row's view back as convertView checks that a reused row shows
        // rl_v again and does not stay hidden.
        row = rows.getView(0, row, a.lv_daka.getRefreshableView());
        assertEquals(View.VISIBLE, row.findViewById(R.id.rl_v).getVisibility());
        assertEquals("认证技师", text(row, R.id.tv_dakarenzheng));
    }

    @Test
    public void locatingStartsAgainWhenTheScreenComesBackBeforeAFix() throws Exception {
        loginAs("13800000000");
        ActivityController<DakaListActivity> c = Robolectric.buildActivity(DakaListActivity.class).setup();
        // The screen is stopped before any fix. After the restart, locating must run again and the
        // fix must be used.
        c.pause().stop();
        fixAt(22.5400, 113.9500, "南山区");
        c.restart().resume();
        waitFor(() -> c.get().lv_daka.getRefreshableView().getCount() == 4);
        assertEquals("南山区", c.get().tv_location.getText().toString());
    }

    @Test
    public void noSortBeforeTheDistrictIsKnown() {
        loginAs("13800000000");
        DakaListActivity a = Robolectric.buildActivity(DakaListActivity.class).setup().get();
        a.ll_distance.performClick();
        // With no district known yet, the sort item only toasts, and the sort menu stays hidden.
        a.rl_distanceitem2.performClick();
        assertEquals("请先选择区域~", toast());
        assertEquals(View.INVISIBLE, a.rl_distancelist.getVisibility());
    }
}
