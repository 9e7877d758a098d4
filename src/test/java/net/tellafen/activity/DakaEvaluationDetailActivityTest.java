/*
 * Tests the mechanic review screen. Its three pull lists, evalay1, evalay2 and evalay3, hold the
 * good, middling and bad reviews of mechanic m1, paged from the server. The first test reads rows,
 * pages the good list to its end and switches the pager to the bad reviews. The second test checks
 * that a page that failed is asked for again on the next pull, and that a reply the screen cannot
 * read still ends the pull.
 */
package net.tellafen.activity;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.database.DataSetObserver;
import android.view.View;
import android.widget.ImageView;

import java.util.Arrays;

import net.tellafen.R;

import org.junit.Test;
import org.robolectric.Robolectric;

public class DakaEvaluationDetailActivityTest extends RepairTestSupport {

    @Test
    public void goodMiddlingAndBadReviewsPageByPage() {
        Intent i = new Intent(app(), DakaEvaluationDetailActivity.class).putExtra("dakaId", "m1");
        DakaEvaluationDetailActivity a = Robolectric.buildActivity(DakaEvaluationDetailActivity.class, i).setup().get();
        // The counts include the list header: three good reviews, and one middling review.
        waitFor(() -> a.evalay1.getRefreshableView().getCount() == 4 && a.evalay2.getRefreshableView().getCount() == 2);
        assertEquals(Arrays.asList("下次还来", "价格公道", "很专业"), column(a.evalay1, R.id.tv_evaluation));
        assertEquals(Arrays.asList("好评!", "好评!", "好评!"), column(a.evalay1, R.id.tv_rate));
        assertEquals(Arrays.asList("老周", "小美", "阿强"), column(a.evalay1, R.id.tv_userName));
        // The avatar of the first review must end up as a BitmapDrawable once its image has
        // loaded.
        waitFor(() -> ((ImageView) a.evalay1.getRefreshableView().getChildAt(1).findViewById(R.id.iv_avatar)).getDrawable()
                instanceof android.graphics.drawable.BitmapDrawable);

        boolean[] told = {false}; // the list hears of the new rows (else it throws on its next layout)
        // The one-element array lets the anonymous observer set a flag that the waitFor lambda can
        // read.
        a.evalay1.getRefreshableView().getAdapter().registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                told[0] = true;
            }
        });
        // The second page brings the two remaining good reviews, at column indexes 3 and 4.
        pullUp(a.evalay1);
        waitFor(() -> told[0]);
        assertEquals(Arrays.asList("发动机异响一次修好", "师傅很专业"), column(a.evalay1, R.id.tv_evaluation).subList(3, 5));
        assertEquals("演示用户", column(a.evalay1, R.id.tv_userName).get(4)); // the seed user's evaluated repair order
        pullAtTheEnd(a.evalay1);

        assertEquals(Arrays.asList("等得有点久"), column(a.evalay2, R.id.tv_evaluation));
        assertEquals("中评!", column(a.evalay2, R.id.tv_rate).get(0));
        a.tv_lowopinion.performClick();
        // Clicking tv_lowopinion moves the pager to page 2. evalay3 may still be null at first, so
        // the wait checks that it is set before counting its rows.
        assertEquals(2, a.vp_list.getCurrentItem());
        waitFor(() -> a.evalay3 != null && a.evalay3.getRefreshableView().getCount() == 2);
        assertEquals(Arrays.asList("没有按时完成"), column(a.evalay3, R.id.tv_evaluation));
        assertEquals("差评!", column(a.evalay3, R.id.tv_rate).get(0));
    }

    @Test
    public void aFailedPageIsAskedForAgainAndEveryReplyEndsTheWait() {
        Intent i = new Intent(app(), DakaEvaluationDetailActivity.class).putExtra("dakaId", "m1");
        DakaEvaluationDetailActivity a = Robolectric.buildActivity(DakaEvaluationDetailActivity.class, i).setup().get();
        waitFor(() -> a.evalay1.getRefreshableView().getCount() == 4);
        offline(() -> {
            pullUp(a.evalay1);
            waitForReplies();
        });
        // The page that failed offline is asked for again, so index 3 holds the first review of
        // page two.
        pullUp(a.evalay1);
        waitForReplies();
        assertEquals("发动机异响一次修好", column(a.evalay1, R.id.tv_evaluation).get(3));

        // A second screen built from the same intent loads page one, so the portal reply meets a
        // list that is ready to page.
        DakaEvaluationDetailActivity b = Robolectric.buildActivity(DakaEvaluationDetailActivity.class, i).setup().get();
        waitFor(() -> b.evalay1.getRefreshableView().getCount() == 4);
        portal(() -> {
            pullUp(b.evalay1);
            waitForReplies();
        });
        assertEquals(View.GONE, b.evalay1.getChildAt(2).getVisibility()); // the pull's footer
    }
}
