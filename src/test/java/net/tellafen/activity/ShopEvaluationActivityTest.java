/*
 * Checks the order in which the review form validates for shop s2. The comment text is checked
 * first, then all three ratings, and only then login. While logged out, the last check ends in a
 * login prompt and the form stays open.
 */
package net.tellafen.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Intent;

import org.junit.Test;
import org.robolectric.Robolectric;

public class ShopEvaluationActivityTest extends RepairTestSupport {

    @Test
    public void aReviewNeedsACommentThreeRatingsAndALogin() {
        Intent i = new Intent(app(), ShopEvaluationActivity.class).putExtra("shopId", "s2");
        ShopEvaluationActivity e = Robolectric.buildActivity(ShopEvaluationActivity.class, i).setup().get();
        e.rb_strength.setRating(5);
        e.rb_service.setRating(5);
        e.btn_submitevalution.performClick();
        assertEquals("请填写评论内容~", toast());
        e.et_evalution.setText("不错");
        e.btn_submitevalution.performClick();
        assertEquals("请为商家评分!", toast());
        e.rb_evironment.setRating(4);
        e.btn_submitevalution.performClick();
        // The login prompt is waited for because it does not appear synchronously on click, unlike
        // the two earlier messages.
        waitFor(() -> "请先登录".equals(toast()));
        assertFalse(e.isFinishing());
    }
}
