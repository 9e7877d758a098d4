/*
 * Drives the repair order detail screen, opened by order id under the extra orderId, against the
 * test server. open() waits only for the startup loading dialog to hide, and each test then reads
 * the settled screen. The evaluation test runs the separate review screen on the intent the detail
 * started, then hands its result back, which makes the detail load again.
 */
package net.tellafen.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import net.tellafen.AppTestBase;
import net.tellafen.R;
import net.tellafen.classbean.UserBean;
import net.tsz.afinal.FinalDb;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;


public class OrderItemRepairCarActivityTest extends AppTestBase {
    private OrderItemRepairCarActivity activity;

    @Before
    public void loggedIn() {
        loginAs("13800000000");
    }

    private void open(String orderId) {
        Intent intent = new Intent(app(), OrderItemRepairCarActivity.class).putExtra("orderId", orderId);
        // Unlike the wash detail test, the activity is not made visible, and only the dialog
        // hiding ends the wait.
        activity = Robolectric.buildActivity(OrderItemRepairCarActivity.class, intent).setup().get();
        Dialog loading = ShadowDialog.getLatestDialog();
        waitFor(() -> !loading.isShowing());
    }

    private int vis(int id) {
        return activity.findViewById(id).getVisibility();
    }

    @Test
    public void theOrderShowsItsStateAndMechanicAndAnUnpaidOneGoesToPayment() {
        open("2003");
        // Order 2003 is finished and reviewed: the finish mark and the review block show, and
        // there is no payment section.
        assertEquals(View.VISIBLE, vis(R.id.iv_finish));
        assertEquals(View.VISIBLE, vis(R.id.ll_myevalution));
        assertEquals("好评!", text(activity, R.id.tv_rate));
        assertEquals("师傅很专业", text(activity, R.id.tv_evaluation));
        assertEquals(View.GONE, vis(R.id.ll_pay));

        open("2001");
        assertEquals("WX20262001", text(activity, R.id.tv_ordersn));
        assertEquals("王师傅", text(activity, R.id.tv_dakajishiname));
        assertEquals(View.VISIBLE, vis(R.id.rl_v));
        assertEquals("71%", text(activity, R.id.tv_rateCount));
        assertEquals("粤B12345 大众 速腾", text(activity, R.id.tv_cardetail));
        assertEquals("刹车异响", text(activity, R.id.tv_problem));
        assertEquals(View.VISIBLE, vis(R.id.ll_pay));
        // The unpaid order offers a discount for paying online. The pay button passes the rate on
        // as 0.9 together with the order id.
        assertEquals("线上支付享受9折优惠", text(activity, R.id.tv_discountrate));
        activity.findViewById(R.id.btn_topay).performClick();
        Intent pay = started(activity, RepairPayActivity.class);
        assertEquals("0.9", pay.getStringExtra("discountRate"));
        assertEquals("2001", pay.getStringExtra("orderId"));
    }

    @Test
    public void theEvaluationIsStoredAndTheDetailReloads() {
        open("2002");
        assertEquals(View.VISIBLE, vis(R.id.ll_evaluate));
        activity.findViewById(R.id.btn_submitevalution).performClick();
        // Submitting from the detail starts the review screen for order 2002, and that same intent
        // is used below to build it.
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals("2002", started.getStringExtra("orderId"));

        RepairOrderDetailActivity form = Robolectric.buildActivity(RepairOrderDetailActivity.class, started)
                .setup().get();
        // Choosing the middle opinion stores rate 20 on the server, which the detail shows as 中评
        // after reloading.
        form.findViewById(R.id.ll_midopinion).performClick();
        ((EditText) form.findViewById(R.id.et_evalution)).setText("修得不错");
        form.findViewById(R.id.btn_submitevalution).performClick();
        waitFor(form::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(form).getResultCode());
        // Index 1 is order 2002, just as index 4 is order 2005 in the first list test.
        assertEquals("20", server.repairOrders.get(1).rate);

        // Delivering RESULT_OK back to the detail triggers its reload, after which the review
        // block replaces the evaluate section.
        shadowOf(activity).receiveResult(started, Activity.RESULT_OK, null);
        waitFor(() -> vis(R.id.ll_myevalution) == View.VISIBLE);
        assertEquals("中评!", text(activity, R.id.tv_rate));
        assertEquals("修得不错", text(activity, R.id.tv_evaluation));
        assertEquals(View.GONE, vis(R.id.ll_evaluate));
    }

    @Test
    public void anUnknownOrderOrNoLoginShowsTheError() {
        open("9999");
        assertEquals("订单不存在", toast());

        // Clearing the stored users logs the app out before the second open.
        FinalDb.create(app()).deleteAll(UserBean.class);
        open("2001");
        assertEquals("请先登录", toast());
        started(activity, LoginActivity.class);
    }

    @Test
    public void aDetailLackingTheCarEndsLoadingWithAMessage() {
        synchronized (server) {
            server.repairOrders.get(0).car = null; // the order's car is no longer on record
        }
        open("2001");
        assertEquals("订单详情加载失败,请重新加载~", toast());
    }
}
