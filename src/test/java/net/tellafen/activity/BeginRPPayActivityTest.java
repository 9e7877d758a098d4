/*
 * Tests paying a repair order through Ping++. pay() opens the pay screen with an order id and a
 * yuan amount, ticks a channel and confirms. It returns the intent the screen started, or null
 * when only a toast appeared. answer() runs Ping++'s PaymentActivity on that intent and feeds its
 * result back to the pay screen. The tests then check the toasts and the order's state on the test
 * server.
 */
package net.tellafen.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.pingplusplus.android.PaymentActivity;

import net.tellafen.AppTestBase;
import net.tellafen.R;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import server.OrderRoutes;

public class BeginRPPayActivityTest extends AppTestBase {
    private BeginRPPayActivity activity;

    /** Opens the screen for the amount, picks the channel and confirms; returns the Ping++ intent. */
    private Intent pay(String orderId, String yuan, int channel) {
        loginAs("13800000000");
        Intent intent = new Intent(app(), BeginRPPayActivity.class).putExtra("orderId", orderId)
                .putExtra("originFee", yuan);
        activity = Robolectric.buildActivity(BeginRPPayActivity.class, intent).setup().get();
        activity.findViewById(channel).performClick();
        activity.findViewById(R.id.btn_confirm).performClick();
        // The confirm may lead to a started payment screen or to an error toast, so the wait
        // accepts either outcome before reading the next started activity.
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null || ShadowToast.shownToastCount() > 0);
        return shadowOf(activity).getNextStartedActivity();
    }

    /** Runs the Ping++ screen on the charge and hands its answer back. */
    private void answer(Intent charge) {
        PaymentActivity pingpp = Robolectric.buildActivity(PaymentActivity.class, charge).setup().get();
        // The payment screen's own result code and intent are delivered to the pay screen, as the
        // system would do when it finishes.
        shadowOf(activity).receiveResult(charge, shadowOf(pingpp).getResultCode(), shadowOf(pingpp).getResultIntent());
    }

    @Test
    public void theChargeGoesToPingppAndAnUnpaidAnswerIsToasted() throws Exception {
        Intent charge = pay("2001", "1.05", R.id.iv_alipay_choose);
        assertEquals("net.tellafen.wxapi.WXPayEntryActivity", charge.getComponent().getClassName());
        JSONObject json = new JSONObject(charge.getStringExtra("com.pingplusplus.android.PaymentActivity.CHARGE"));
        assertEquals("alipay", json.getString("channel"));
        // Worked case: 1.05 yuan is 105 cents, and 105 × 0.9 = 94.5, which comes out as 95.
        assertEquals(95, json.getInt("amount")); // 105 cents at 9折, rounded
        answer(charge);
        assertEquals("支付已取消", toast());
        // After a cancelled answer the server's order still has payState "0".
        assertEquals("0", server.repairOrders.get(0).payState);
    }

    @Test
    public void aPaidAnswerIsReportedAndLeadsHome() {
        Intent charge = pay("2001", "100", R.id.iv_wechat_choose);
        // Switches the payment screen to answer "paid". The finally block switches it back so that
        // later tests get the default unpaid answer.
        PaymentActivity.answerPaidForTest(true);
        try {
            answer(charge);
        } finally {
            PaymentActivity.answerPaidForTest(false);
        }
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        started(activity, IndexActivity.class);
        assertEquals("支付成功,您可以前往订单列表查看订单状态~", toast());
        OrderRoutes.RepairOrder order = server.repairOrders.get(0);
        assertEquals("1", order.payState);
        assertEquals("130", order.paymentGateway);
        // 100 yuan is 10000 cents, and at the same discount the server records 9000 as paid.
        assertEquals(9000, order.paidFee);
    }

    @Test
    public void aServerErrorOrNoChannelIsToasted() {
        pay("2002", "10", R.id.iv_wechat_choose); // already paid
        assertEquals("该订单无需支付", toast());
        // Clicking the already ticked channel unticks it. The next confirm is then refused on the
        // client with the "choose a method" toast.
        activity.findViewById(R.id.iv_wechat_choose).performClick(); // unticked again
        activity.findViewById(R.id.btn_confirm).performClick();
        assertEquals("请选择支付方式", toast());
    }
}
