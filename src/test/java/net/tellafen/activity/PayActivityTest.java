/*
 * Drives the payment screen for a freshly placed wash order through its Alipay and WeChat choices.
 * chargeByAlipay() asks the server for a charge and captures the intent the screen starts with it.
 * answer() runs the Ping++ PaymentActivity on that intent and delivers its result back, and
 * payByAlipay() chains the two. PaymentActivity.answerPaidForTest is static, so each test that
 * turns it on resets it in finally; the failure cases run their steps inside portal or offline.
 */
package net.tellafen.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ImageView;

import com.pingplusplus.android.PaymentActivity;

import net.tellafen.R;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class PayActivityTest extends WashTestSupport {
    private PayActivity screen;
    private JSONObject order;

    /**
     * Logs in, adds a car and places an order, paid or not, then opens the screen with its id and
     * sn. The order field keeps the server's reply for later asserts.
     */
    private void open(boolean paid) throws Exception {
        order = placeOrder(addCar(loginAs(MOBILE)), "2", paid);
        screen = Robolectric.buildActivity(PayActivity.class, new Intent(app(), PayActivity.class)
                .putExtra("orderId", order.getString("orderId")).putExtra("sn", order.getString("sn"))).setup().get();
    }

    /**
     * Gives the resource id the choose icon's drawable was created from, which tells the ticked
     * icon from the unticked one.
     */
    private int icon(int id) {
        return shadowOf(((ImageView) screen.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    /** Pays by Alipay: the server's charge goes to the Ping++ screen, whose answer comes back. */
    private Intent payByAlipay() throws Exception {
        return answer(chargeByAlipay());
    }

    /** Asks for an Alipay charge: the server's goes to the Ping++ screen. */
    private Intent chargeByAlipay() throws Exception {
        screen.findViewById(R.id.iv_alipay_choose).performClick();
        screen.findViewById(R.id.btn_confirm).performClick();
        waitFor(() -> shadowOf(screen).peekNextStartedActivity() != null);
        Intent charge = shadowOf(screen).getNextStartedActivity();
        // The charge goes to the app's pay entry activity, and its extra carries the charge JSON.
        assertEquals("net.tellafen.wxapi.WXPayEntryActivity", charge.getComponent().getClassName());
        JSONObject c = new JSONObject(charge.getStringExtra("com.pingplusplus.android.PaymentActivity.CHARGE"));
        // Order number, channel and amount are compared as one string, so a mismatch shows all
        // three at once.
        assertEquals(order.getString("sn") + " alipay 2000", c.getString("order_no") + " " + c.getString("channel") + " " + c.getString("amount"));
        return charge;
    }

    /** The Ping++ screen's answer to the charge comes back; gives the screen started then. */
    private Intent answer(Intent charge) {
        // The payment screen runs on the same intent and finishes with a result code and data.
        // receiveResult hands these to the pay screen as if returning from it.
        ShadowActivity answer = shadowOf(Robolectric.buildActivity(PaymentActivity.class, charge).setup().get());
        shadowOf(screen).receiveResult(charge, answer.getResultCode(), answer.getResultIntent());
        // Peeks rather than takes, so callers can still find the started screen; null means
        // nothing was started.
        return shadowOf(screen).peekNextStartedActivity();
    }

    @Test
    public void aPaymentMethodMustBePicked() throws Exception {
        open(false);
        screen.findViewById(R.id.btn_confirm).performClick();
        assertEquals("请选择支付方式", toast());

        screen.findViewById(R.id.iv_alipay_choose).performClick();
        // Picking a method ticks its icon and unticks the other. Picking the ticked one again
        // unticks it, leaving no method chosen.
        assertEquals(R.drawable.ic_car_choose, icon(R.id.iv_alipay_choose));
        screen.findViewById(R.id.iv_wechat_choose).performClick();
        assertEquals(R.drawable.ic_car_unchoose, icon(R.id.iv_alipay_choose));
        assertEquals(R.drawable.ic_car_choose, icon(R.id.iv_wechat_choose));
        screen.findViewById(R.id.iv_wechat_choose).performClick();
        assertEquals(R.drawable.ic_car_unchoose, icon(R.id.iv_wechat_choose));
    }

    @Test
    public void unpaidTheOrderStaysUnpaid() throws Exception {
        open(false);
        // With the default answer no payment is made: nothing is started, the order stays at 0,
        // and the screen stays open.
        assertNull(payByAlipay());
        assertEquals("支付已取消", toast());
        assertEquals("0", lastOrder().orderState);
        assertTrue(!screen.isFinishing());
    }

    @Test
    public void paidTheOrderIsMarkedPaidAndTheMapShowsItsSn() throws Exception {
        open(false);
        PaymentActivity.answerPaidForTest(true);
        try {
            payByAlipay();
        } finally {
            PaymentActivity.answerPaidForTest(false);
        }
        waitFor(() -> shadowOf(screen).peekNextStartedActivity() != null);
        // Only after the paid answer does the screen start home and finish; the wait covers the
        // server's reply to the submitted result.
        Intent home = started(screen, HomeActivity.class);
        assertEquals(order.getString("sn"), home.getStringExtra("sn"));
        assertEquals("30 140", lastOrder().orderState + " " + lastOrder().paymentGateway);
        assertTrue(screen.isFinishing());
    }

    @Test
    public void anOrderAlreadyPaidGetsNoCharge() throws Exception {
        open(true);
        screen.findViewById(R.id.iv_wechat_choose).performClick();
        screen.findViewById(R.id.btn_confirm).performClick();
        // For an order already paid, the server refuses the charge, so no payment screen is ever
        // started.
        waitFor(() -> "订单已支付".equals(toast()));
        assertNull(shadowOf(screen).getNextStartedActivity());
    }

    @Test
    public void aChargeReplyNotFromTheServerEndsTheWaitWithAnError() throws Exception {
        open(false);
        screen.findViewById(R.id.iv_alipay_choose).performClick();
        // Inside portal, the confirm click's reply can't be used: the loading dialog closes, an
        // error toast shows, and nothing starts.
        portal(() -> {
            screen.findViewById(R.id.btn_confirm).performClick();
            waitForReplies();
        });
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals("支付参数出错", toast());
        assertNull(shadowOf(screen).getNextStartedActivity());
    }

    @Test
    public void aPaymentTheServerDoesNotHearOfIsReportedNotShownAsDone() throws Exception {
        open(false);
        Intent charge = chargeByAlipay();
        PaymentActivity.answerPaidForTest(true);
        try {
            // The paid answer is delivered twice on the same charge, first offline and then inside
            // portal. Each time the result fails to reach the server and a toast reports it.
            offline(() -> {
                answer(charge);
                waitForReplies();
            });
            assertEquals("支付结果提交失败,请检查网络", toast());
            // Reset so the second toast is read fresh rather than left over from the first
            // attempt.
            ShadowToast.reset();
            portal(() -> {
                answer(charge);
                waitForReplies();
            });
        } finally {
            PaymentActivity.answerPaidForTest(false);
        }
        assertEquals("支付结果提交失败,请检查网络", toast());
        assertNull(shadowOf(screen).getNextStartedActivity());
        // Neither failed submission moves the order off state 0 or closes the screen.
        assertEquals("0", lastOrder().orderState);
        assertFalse(screen.isFinishing());
    }
}
