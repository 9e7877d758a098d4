package net.tellafen.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import java.util.concurrent.TimeUnit;
import java.util.Arrays;

import net.tellafen.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

public class FindDakaWebActivityTest extends RepairTestSupport {

    @Test
    public void bannersOpenTheirPagesAndTheNearestMechanicsComePageByPage() throws Exception {
        loginAs("13800000000");
        fixAt(22.5400, 113.9500, "南山区"); // at shop s2
        FindDakaWebActivity a = Robolectric.buildActivity(FindDakaWebActivity.class).setup().get();
        waitFor(() -> a.vp_pattern.getAdapter() != null && a.vp_pattern.getAdapter().getCount() == 2
                && a.progressbar.getVisibility() == View.GONE);

        assertEquals(Arrays.asList("张师傅", "王师傅", "李师傅"), column(a.lv_finddaka, R.id.tv_dakajishiname));
        assertEquals(Arrays.asList("0m", "2.2km", "2.2km"), column(a.lv_finddaka, R.id.tv_dakadistance));
        assertEquals("十佳技师", column(a.lv_finddaka, R.id.tv_experience).get(0));

        a.vp_pattern.getChildAt(0).performClick();
        Intent page = shadowOf(a).getNextStartedActivity();
        assertEquals(StartupWebActivity.class.getName(), page.getComponent().getClassName());
        assertTrue(page.getStringExtra("url").endsWith("/repair-page/banner1"));

        pullUp(a.lv_finddaka);
        waitFor(() -> a.lv_finddaka.getRefreshableView().getCount() == 5);
        assertEquals("陈师傅", column(a.lv_finddaka, R.id.tv_dakajishiname).get(3));

        pullUp(a.lv_finddaka);
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertEquals("没有更多数据", toast());

        ListView list = a.lv_finddaka.getRefreshableView();
        list.performItemClick(list.getChildAt(1), 1, 1);
        Intent detail = shadowOf(a).getNextStartedActivity();
        assertEquals(AntDakaDetailActivity.class.getName(), detail.getComponent().getClassName());
        Bundle b = detail.getBundleExtra("dakadetail");
        assertEquals("m3", b.getString("mechanicId"));
        assertEquals("r3", b.getString("recommendId"));
        assertEquals("快修堂科技园店", b.getString("merchantname"));
    }
}
