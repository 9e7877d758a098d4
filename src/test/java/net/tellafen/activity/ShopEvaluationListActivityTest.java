/*
 * Pages through shop s1's reviews. The first load fills the pull-to-refresh list, and a pull up
 * appends the next page at the end. Counts and rows are read from the list's inner refreshable
 * view, and a review's rating bar is checked alongside its texts.
 */
package net.tellafen.activity;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.widget.RatingBar;

import java.util.Arrays;

import net.tellafen.R;

import org.junit.Test;
import org.robolectric.Robolectric;

public class ShopEvaluationListActivityTest extends RepairTestSupport {

    @Test
    public void allReviewsOfTheShopPageByPage() {
        Intent i = new Intent(app(), ShopEvaluationListActivity.class).putExtra("shopId", "s1");
        ShopEvaluationListActivity a = Robolectric.buildActivity(ShopEvaluationListActivity.class, i).setup().get();
        waitFor(() -> a.lv_shopeva.getRefreshableView().getCount() == 4);
        assertEquals(Arrays.asList("还可以", "非常满意", "服务热情"), column(a.lv_shopeva, R.id.tv_content));
        assertEquals(Arrays.asList("老周", "小美", "阿强"), column(a.lv_shopeva, R.id.tv_userName));
        RatingBar strength = a.lv_shopeva.getRefreshableView().getChildAt(1).findViewById(R.id.rb_strength);
        // The second row's strength bar must show that review's rating of 3.
        assertEquals(3f, strength.getRating(), 0);

        // Pulling up loads one more review, which lands after the first page's entries.
        pullUp(a.lv_shopeva);
        waitFor(() -> a.lv_shopeva.getRefreshableView().getCount() == 5);
        assertEquals("环境干净", column(a.lv_shopeva, R.id.tv_content).get(3));
        pullAtTheEnd(a.lv_shopeva);
    }
}
