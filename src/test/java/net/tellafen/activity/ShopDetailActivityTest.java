/*
 * Drives the shop detail screen for shop s1 against RepairTestSupport's seeded server. It covers
 * what the screen shows, writing a review from it, and the call, route and review-list links.
 * open() builds the activity with the shopId extra and waits until the progress dialog is gone and
 * the ratings, review count and fourth image have loaded, so later assertions see a settled
 * screen. The review test builds ShopEvaluationActivity separately from the intent the detail
 * screen started. It then hands RESULT_OK back by hand, after which the detail screen must show
 * the new review.
 */
package net.tellafen.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import java.util.Arrays;

import net.tellafen.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

public class ShopDetailActivityTest extends RepairTestSupport {

    private ShopDetailActivity open() {
        Intent i = new Intent(app(), ShopDetailActivity.class).putExtra("shopId", "s1");
        ShopDetailActivity a = Robolectric.buildActivity(ShopDetailActivity.class, i).setup().get();
        // All four conditions are waited on together because the texts, the dialog and the images
        // arrive separately. img4 holding a BitmapDrawable marks that its image was actually
        // loaded.
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing() && a.tv_rate.length() > 0
                && a.tv_evaluation.getText().toString().startsWith("评论(") && a.img4.getDrawable() instanceof android.graphics.drawable.BitmapDrawable);
        return a;
    }

    @Test
    public void theShopWithItsServicesPhotosAndReviewsAndAReviewWritten() {
        loginAs("13800000000");
        ShopDetailActivity a = open();
        int[] ids = {R.id.tv_shopname, R.id.tv_opentime, R.id.tv_shopphone, R.id.tv_shopaddress, R.id.tv_rate,
                R.id.tv_serviceitem, R.id.tv_evaluation, R.id.tv_right_button};
        String[] shown = new String[ids.length];
        // Collects every text into one array, so a single list comparison reports all mismatches
        // at once.
        for (int i = 0; i < ids.length; i++) shown[i] = text(a, ids[i]);
        assertEquals(Arrays.asList("车博士南山店", "营业时间: 09:00-18:00", "咨询电话: 0755-86000001", "深圳市南山区科技园南路1号",
                "实力:4.3 服务:4.3 环境:4.0", "发动机维修\n刹车系统维修\n空调检修\n", "评论(4)", "我要评价"), Arrays.asList(shown));
        // The main shop image is waited on by itself because open() does not check it.
        waitFor(() -> a.iv_shopimg.getDrawable() != null);
        assertEquals(Arrays.asList("还可以", "非常满意", "服务热情"), column(a.lv_shopeva, R.id.tv_content));

        a.findViewById(R.id.tv_right_button).performClick();
        Intent form = started(a, ShopEvaluationActivity.class);
        ShopEvaluationActivity e = Robolectric.buildActivity(ShopEvaluationActivity.class, form).setup().get();
        e.rb_strength.setRating(1);
        e.rb_service.setRating(2);
        e.rb_evironment.setRating(1);
        // Each rating bar writes its own label, so 2 stars on service shows "2分".
        assertEquals("2分", e.tv_service.getText().toString());
        e.et_evalution.setText("等了很久");
        e.btn_submitevalution.performClick();
        waitFor(e::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(e).getResultCode());
        // The evaluation activity was built on its own, so its result is delivered to the detail
        // activity explicitly.
        shadowOf(a).receiveResult(form, Activity.RESULT_OK, null);
        waitFor(() -> "评论(5)".equals(a.tv_evaluation.getText().toString()));
        assertEquals("等了很久", column(a.lv_shopeva, R.id.tv_content).get(0));
        // Reopening fetches the shop again, and the new 1/2/1 ratings pull the averages down.
        // Strength goes from 4.3×4 + 1 = 18.2 to 18.2 / 5 ≈ 3.6, service from 4.3×4 + 2 = 19.2 to
        // 19.2 / 5 ≈ 3.8, and environment from 4.0×4 + 1 = 17 to 17 / 5 = 3.4.
        assertEquals("实力:3.6 服务:3.8 环境:3.4", open().tv_rate.getText().toString());
    }

    @Test
    public void theWaitEndsWhenNoReplyIsJson() {
        // Inside portal() no reply is JSON, yet the progress dialog shown while loading must still
        // be dismissed.
        portal(() -> {
            Robolectric.buildActivity(ShopDetailActivity.class,
                    new Intent(app(), ShopDetailActivity.class).putExtra("shopId", "s1")).setup();
            waitForReplies();
        });
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void allReviewsTheCallAndTheRouteOpenFromIt() {
        ShopDetailActivity a = open();
        a.tv_evaluation.performClick();
        // Tapping the review count opens the full review list with the same shopId.
        assertEquals("s1", started(a, ShopEvaluationListActivity.class).getStringExtra("shopId"));
        a.iv_makecall.performClick();
        // The call icon starts an intent whose data is a tel: URI with the shop's phone number.
        assertEquals("tel:0755-86000001", shadowOf(a).getNextStartedActivity().getDataString());
        a.rl_goshop.performClick();
        Intent route = started(a, RouteActivity.class);
        // The route screen gets the fromshop flag plus the shop's coordinates as strings with four
        // decimals.
        assertTrue(route.getBooleanExtra("fromshop", false));
        assertEquals(Arrays.asList("113.9300", "22.5330"), Arrays.asList(route.getStringExtra("x"), route.getStringExtra("y")));
    }
}
