/*
 * Drives the wash order detail screen against the test server, building one activity per open()
 * with the order id and state code passed as extras. open() keeps the loading dialog shown at
 * startup and waits until it hides or the activity finishes, so later asserts read a settled
 * screen and can check the dialog itself. Tests change server orders under the server's monitor
 * and read them back through order(). The static share switch on Platform is reset in a finally
 * block.
 */
package net.tellafen.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import cn.sharesdk.framework.Platform;

import net.tellafen.AppTestBase;
import net.tellafen.R;
import net.tellafen.classbean.UserBean;
import net.tsz.afinal.FinalDb;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import server.OrderRoutes;

public class OrderItemActivityTest extends AppTestBase {
    private OrderItemActivity activity;
    /**
     * The loading dialog from the latest open(), kept so the error paths can check that it ended.
     */
    private Dialog loading;

    @Before
    public void loggedIn() {
        loginAs("13800000000");
    }

    /**
     * The wait also stops once the activity is finishing, the path a failed load takes, as the
     * last tests show.
     */
    private OrderItemActivity open(String orderId, String state) {
        Intent intent = new Intent(app(), OrderItemActivity.class).putExtra("orderid", orderId)
                .putExtra("orderstatus", state);
        activity = Robolectric.buildActivity(OrderItemActivity.class, intent).setup().visible().get();
        // Taken straight after setup, so the latest dialog is the one the activity opened while
        // loading.
        loading = ShadowDialog.getLatestDialog();
        waitFor(() -> !loading.isShowing() || activity.isFinishing());
        return activity;
    }

    private int vis(int id) {
        return activity.findViewById(id).getVisibility();
    }

    /**
     * Linear search of the server's wash orders by id; returns null when none matches.
     */
    private static OrderRoutes.WashOrder order(String id) {
        for (OrderRoutes.WashOrder o : server.washOrders) if (o.orderId.equals(id)) return o;
        return null;
    }

    /** The text of the notification shown, or null. */
    private String notification() {
        // Reads only the first posted notification. String.valueOf turns a missing text into the
        // string "null" rather than null, so the waits below depend only on a notification
        // existing.
        NotificationManager nm = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        for (Notification n : shadowOf(nm).getAllNotifications()) {
            return String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT));
        }
        return null;
    }

    @Test
    public void eachStateHasItsScreen() {
        // Each open() rebuilds the screen for one order, so this test walks states 0, 30, 40, 50,
        // 20 and -10 in turn.
        open("1005", "0");
        assertEquals("未付款订单", text(activity, R.id.tv_status));
        assertEquals("取消订单", text(activity, R.id.tv_right_button));
        assertEquals(View.VISIBLE, vis(R.id.btn_topay));
        assertEquals(View.GONE, vis(R.id.ll_topview));
        assertEquals("粤B12345 大众 速腾 白色", text(activity, R.id.tv_car));
        assertEquals("深圳市南山区科技园南路 停车场B2", text(activity, R.id.tv_address));
        assertEquals("请洗车后把车窗关好", text(activity, R.id.tv_remarks));
        assertEquals("￥ 40.0", text(activity, R.id.tv_sumprice));
        assertEquals("￥ 35.0", text(activity, R.id.tv_shouldpay));
        // The service list is built as one child view per service, each with its own price label.
        LinearLayout services = activity.findViewById(R.id.rl_servicelist);
        assertEquals(2, services.getChildCount());
        assertEquals("￥ 25.0", ((TextView) services.getChildAt(0).findViewById(R.id.tv_serviceprice)).getText());

        open("1004", "30");
        assertEquals("预约成功", text(activity, R.id.tv_status));
        assertEquals("XC20261004", text(activity, R.id.tv_sn));
        assertEquals("微信支付", text(activity, R.id.tv_payment));
        assertEquals(View.GONE, vis(R.id.ll_topviewadd));

        open("1003", "40");
        assertEquals("洗车中", text(activity, R.id.tv_status));
        assertEquals(View.GONE, vis(R.id.ll_midview));
        assertEquals(View.VISIBLE, vis(R.id.ll_staffinfo));
        assertEquals("XY007", text(activity, R.id.tv_staffid));
        assertEquals("4.3分", text(activity, R.id.tv_ratingnum));
        assertEquals(4.5f, ((RatingBar) activity.findViewById(R.id.rating_staffrate)).getRating(), 0f);
        // An order in progress offers no right-hand action, so the label is empty; the cancelled
        // order at the end is the same.
        assertEquals("", text(activity, R.id.tv_right_button));

        open("1001", "50");
        assertEquals("已完成", text(activity, R.id.tv_status));
        assertEquals("清洁结束啦!", text(activity, R.id.tv_orderprompt));
        assertEquals("支付宝支付", text(activity, R.id.tv_payment));
        activity.findViewById(R.id.iv_right_button).performClick(); // "投诉": not rated yet
        Intent complain = started(activity, ComplaintActivity.class);
        assertEquals("1001", complain.getStringExtra("orderId"));

        open("1007", "20");
        assertEquals("已付款", text(activity, R.id.tv_status));
        assertEquals(View.GONE, vis(R.id.ll_topview));

        open("1006", "-10");
        assertEquals("已取消", text(activity, R.id.tv_status));
        assertEquals("", text(activity, R.id.tv_right_button));
    }

    @Test
    public void cancellingAfterTheConfirmDialogCancelsOnTheServer() {
        open("1005", "0");
        activity.findViewById(R.id.tv_right_button).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The confirm dialog comes first. Its cancel button only closes it, and the order is still
        // open to cancel on the next click.
        assertEquals("西柚即将上门,您真的忍心取消订单吗?", ((TextView) dialog.findViewById(R.id.tv_message)).getText());
        dialog.findViewById(R.id.btn_cancel).performClick();
        assertFalse(dialog.isShowing());

        activity.findViewById(R.id.tv_right_button).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_confirm).performClick();
        // On success the screen finishes, the server holds state -10, and the order list is
        // started.
        waitFor(() -> activity.isFinishing());
        assertEquals("-10", order("1005").orderState);
        assertEquals("取消订单成功", toast());
        started(activity, MyOrderInActivity.class);

        open("1004", "30"); // paid: cancelling it starts the refund
        activity.findViewById(R.id.tv_right_button).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_confirm).performClick();
        waitFor(() -> activity.isFinishing());
        // Reopened with the refund state code -20, the screen shows the refund as in progress.
        open("1004", "-20");
        assertEquals("退款中", text(activity, R.id.tv_status));
    }

    @Test
    public void anUnpaidOrderGoesToPaymentAndTheStaffCanBeCalled() {
        open("1005", "0");
        activity.findViewById(R.id.btn_topay).performClick();
        Intent pay = started(activity, PayActivity.class);
        assertEquals("1005", pay.getStringExtra("orderId"));

        open("1003", "40");
        // The call target is an intent action rather than one of the app's screens, so it is read
        // with getNextStartedActivity as ACTION_CALL with a tel: URI.
        activity.findViewById(R.id.iv_callphone).performClick();
        Intent call = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:13900001111", call.getDataString());
    }

    @Test
    public void theAfterAndBeforePhotosOpenFullScreen() {
        open("1001", "50");
        ImageView img1 = activity.findViewById(R.id.img1);
        // The photo arrives later than the screen, so the click waits for a drawable first.
        waitFor(() -> img1.getDrawable() != null);
        img1.performClick();
        Intent show = started(activity, ShowImageActivity.class);
        assertEquals("http://p.shop.example/uploads/wash-1001-2010.png", show.getStringExtra("imgUrl"));

        // Choosing the before tab turns its label blue and makes the same image view open the
        // other photo.
        activity.findViewById(R.id.btn_carphotofore).performClick();
        assertEquals(activity.getResources().getColor(R.color.color_common_blue),
                ((TextView) activity.findViewById(R.id.btn_carphotofore)).getCurrentTextColor());
        img1.performClick();
        assertEquals("http://p.shop.example/uploads/wash-1001-1010.png",
                shadowOf(activity).getNextStartedActivity().getStringExtra("imgUrl"));
    }

    @Test
    public void ratingAFinishedOrderStoresItAndShowsTheReview() {
        open("1001", "50");
        assertEquals("投诉", text(activity, R.id.iv_right_button));
        activity.findViewById(R.id.btn_submitevalution).performClick();
        // Submitting with no stars set is refused with a prompt.
        assertEquals("请评星", toast());

        ((RatingBar) activity.findViewById(R.id.rating_rate)).setRating(4);
        // Four stars show the label 满意 as soon as the rating changes.
        assertEquals("满意", text(activity, R.id.tv_evaluate));
        ((EditText) activity.findViewById(R.id.et_evalution)).setText("车洗得很亮");
        activity.findViewById(R.id.btn_submitevalution).performClick();
        // Once the server stores the review, the screen swaps the edit form for the read-only
        // review. Editing is hidden, the stars become an indicator, and the share icon appears.
        waitFor(() -> vis(R.id.rl_userevalution) == View.VISIBLE);
        assertEquals("4", order("1001").evaluation.get("rate"));
        assertEquals("车洗得很亮", text(activity, R.id.tv_userevaluate));
        assertEquals("演示用户", text(activity, R.id.tv_nickname));
        assertEquals(View.INVISIBLE, vis(R.id.ll_editevalution));
        assertTrue(((RatingBar) activity.findViewById(R.id.rating_rate)).isIndicator());
        assertEquals(View.VISIBLE, vis(R.id.iv_share));
    }

    @Test
    public void aRatedOrderIsSharedToAPlatform() {
        synchronized (server) {
            // Starting from false lets a later successful share show up as the flag turning true.
            order("1002").shared = "false";
        }
        open("1002", "50");
        assertEquals("洗得很干净", text(activity, R.id.tv_userevaluate));
        activity.findViewById(R.id.iv_right_button).performClick();
        Dialog share = ShadowDialog.getLatestDialog();
        share.findViewById(R.id.ll_sina).performClick();
        assertEquals("马上到来", toast());
        share.findViewById(R.id.ll_WXfriends).performClick(); // no WeChat on this device
        assertFalse(share.isShowing());
        // The failure is reported as a notification rather than a toast, and the order stays
        // unshared.
        waitFor(() -> notification() != null);
        assertEquals(activity.getString(R.string.wechat_client_inavailable), notification());
        assertEquals("false", order("1002").shared);

        // The static switch makes the next share report success. The finally block resets it so a
        // failed wait can't carry that answer into later tests.
        Platform.answerSharedForTest(true);
        try {
            activity.findViewById(R.id.iv_right_button).performClick();
            ShadowDialog.getLatestDialog().findViewById(R.id.ll_qq).performClick();
            waitFor(() -> "true".equals(order("1002").shared));
        } finally {
            Platform.answerSharedForTest(false);
        }
        assertEquals(activity.getString(R.string.share_completed), notification());
    }

    @Test
    public void anUnknownOrderOrNoLoginClosesTheScreen() {
        // For an id the server doesn't know, the screen closes after two toasts: the generic
        // failure, then the server's own message last.
        open("9999", "0");
        assertTrue(activity.isFinishing());
        assertFalse(loading.isShowing());
        assertTrue(ShadowToast.showedToast("获取订单失败,请前往订单列表查看"));
        assertEquals("订单不存在", toast());

        // Deleting the stored users logs the app out, so the second load stops at the login check.
        FinalDb.create(app()).deleteAll(UserBean.class);
        open("1001", "50");
        assertTrue(activity.isFinishing());
        assertEquals("请先登录", toast());
        started(activity, LoginActivity.class);
        assertFalse(loading.isShowing());
    }

    @Test
    public void aCancelTheServerRefusesIsReportedAndTheOrderStays() {
        open("1005", "0");
        synchronized (server) {
            order("1005").orderState = "-10"; // cancelled meanwhile elsewhere
        }
        activity.findViewById(R.id.tv_right_button).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_confirm).performClick();
        // This path has no finish to wait for, so the test waits for outstanding server replies
        // before reading the toast.
        waitForReplies();
        assertEquals("取消订单失败,请重试", toast());
        assertFalse(activity.isFinishing());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void aDetailWithoutSomeStaffFieldsStillEndsLoading() {
        synchronized (server) {
            order("1001").employee = null; // finished, photos, no staff on record
            order("1003").employee.remove("evaluateValue"); // staff not rated yet
        }
        open("1001", "50");
        // Order 1001 with no employee record still loads its finished screen.
        assertEquals("投诉", text(activity, R.id.iv_right_button));

        open("1003", "40");
        // Order 1003, missing only the staff rating, ends with the loading dialog gone and a retry
        // message.
        assertFalse(loading.isShowing());
        assertEquals("获取订单失败,请重试", toast());
    }
}
