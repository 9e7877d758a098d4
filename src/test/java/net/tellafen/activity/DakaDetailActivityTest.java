/*
 * Tests the mechanic detail screen, opened with a mechanic id and the list's distance text. It
 * covers the details, rates, reviews and labels the screen loads, and the booking of a repair with
 * a picked car, time and fault. It also covers the message for each missing part of a booking, the
 * guest case, error or non-JSON replies, and the screens opened from the detail. open waits for
 * the loading dialog to close. pickTime answers the launched BookRepairTimeActivity with an OK
 * result carrying time, and book types the fault and presses the book button. Tests read
 * server.repairOrders to see what a booking stored.
 */
package net.tellafen.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;

import java.time.LocalDate;
import java.util.Arrays;
import java.util.List;

import net.tellafen.R;
import net.tellafen.classbean.UserBean;
import net.tellafen.utils.ACache;
import net.tsz.afinal.FinalDb;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import server.OrderRoutes;
import server.Server;

public class DakaDetailActivityTest extends RepairTestSupport {
    /**
     * The time is always a day after today at 10:00, so it is a future time. The same string must
     * come back in the shown time and in the stored order.
     */
    private final String time = LocalDate.now().plusDays(1) + " 10:00";

    private DakaDetailActivity open(String id) {
        Intent i = new Intent(app(), DakaDetailActivity.class).putExtra("id", id).putExtra("dakacontent", "南山区 2.2km");
        DakaDetailActivity a = Robolectric.buildActivity(DakaDetailActivity.class, i).setup().get();
        // The wait ends when the latest dialog, the screen's loading dialog, is no longer showing.
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
        return a;
    }

    private void pickTime(DakaDetailActivity a) {
        a.rl_booktime.performClick();
        // started returns the launched intent, which receiveResult needs to route the OK result
        // back to this screen.
        shadowOf(a).receiveResult(started(a, BookRepairTimeActivity.class), Activity.RESULT_OK, new Intent().putExtra("time", time));
    }

    private void book(DakaDetailActivity a, String fault) {
        a.et_fixdetail.setText(fault);
        a.btn_booking.performClick();
    }

    @Test
    public void hisDetailShowsLevelShopRatesReviewsAndLabels() {
        DakaDetailActivity a = open("m1");
        int[] ids = {R.id.tv_dakajishiname, R.id.daka_level, R.id.daka_shop, R.id.tv_dakarate, R.id.tv_price,
                R.id.tv_dakarenzheng, R.id.tv_dakacontent, R.id.tv_introduction, R.id.tv_dakagoodev, R.id.tv_dakamidev, R.id.tv_dakalowev};
        String[] shown = new String[ids.length];
        // Each view's text is read in ids order, so one list compare covers the whole header of
        // the screen.
        for (int i = 0; i < ids.length; i++) shown[i] = text(a, ids[i]);
        assertEquals(Arrays.asList("王师傅", "高级技师", "车博士南山店", "71%", "80", "认证技师", "南山区 2.2km",
                "从事汽修15年，擅长发动机维修", "好评\n5", "中评\n1", "差评\n1"), Arrays.asList(shown));
        assertEquals(Arrays.asList("更多", "技术好  5", "态度好"), column(a.findViewById(R.id.tg_group), 0));

        // A second, fresh activity is opened for m2, and the asserts check the other branches of
        // the same layout.
        DakaDetailActivity other = open("m2"); // not certified, no labels
        assertEquals(View.GONE, other.rl_v.getVisibility());
        assertEquals(View.VISIBLE, other.tv_zanwu.getVisibility());
        assertEquals(0, ((ViewGroup) other.findViewById(R.id.tg_group)).getChildCount());
    }

    @Test
    public void aRepairIsBookedWithTheCarTheTimeAndTheFault() {
        Server.User user = loginAs("13800000000");
        DakaDetailActivity a = open("m1");
        a.rl_toselectcar.performClick();
        Intent pick = started(a, RepairCarListActivity.class);
        assertTrue(pick.getBooleanExtra("fromdakalist", false));
        String carId = (String) addCar(user).get("carId"); // the car list keeps the picked car's id and hands the car back
        // Without this ACache entry the booking stops at the car-type message, as the
        // missing-parts test shows.
        ACache.get(app()).put("carId", carId);
        Bundle car = new Bundle();
        String[] kv = {"number", "粤B12345", "brand", "大众", "model", "朗逸", "color", "白色", "carId", carId};
        for (int i = 0; i < kv.length; i += 2) car.putString(kv[i], kv[i + 1]);
        // The returned bundle feeds the shown car text, which joins number, brand, model and color
        // with spaces.
        shadowOf(a).receiveResult(pick, Activity.RESULT_OK, new Intent().putExtra("car", car));
        assertEquals("粤B12345 大众 朗逸 白色", a.tv_defaultcar.getText().toString());
        pickTime(a);
        assertEquals(time, a.tv_booktime.getText().toString());

        book(a, "发动机异响");
        // Success shows as rl_booksuc becoming visible, with the progress view hidden again.
        waitFor(() -> a.rl_booksuc.getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, a.ll_progress.getVisibility());
        List<OrderRoutes.RepairOrder> orders = server.repairOrders;
        // The new order is the last entry of the server's list.
        OrderRoutes.RepairOrder order = orders.get(orders.size() - 1);
        assertEquals(order.sn, a.tv_orderid.getText().toString());
        // One compare checks the stored car number, mechanic id, time, fault, state and owner.
        assertEquals(Arrays.asList("粤B12345", "m1", time, "发动机异响", "10", user.id),
                Arrays.asList(order.car.get("number"), order.mechanic.get("mechanicId"),
                        order.orderTime, order.problem, order.orderState, order.userId));
        // Once the booking shows, onKeyDown must not consume the back key.
        assertFalse(a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));

        a.findViewById(R.id.btn_topay).performClick();
        Intent detail = started(a, OrderItemRepairCarActivity.class);
        assertEquals(order.orderId, detail.getStringExtra("orderId"));
        assertTrue(detail.getBooleanExtra("isOrder", false));
    }

    @Test
    public void eachMissingPartOfTheBookingIsNamed() {
        loginAs("13800000000");
        // The unknown id "nope" gives the not-found toast and leaves the shop and location unset,
        // which the last two clicks report.
        DakaDetailActivity a = open("nope");
        assertEquals("技师不存在", toast());
        // Each book call stops at the next missing part, in order: fault, then time, then car
        // type, then the rest of the order info the unknown mechanic leaves empty.
        book(a, "");
        assertEquals("请填写您的爱车出现的状况~", toast());
        book(a, "刹车软");
        assertEquals("请填写预约时间~", toast());
        pickTime(a);
        book(a, "刹车软");
        assertEquals("请填写您的车型~", toast());
        ACache.get(app()).put("carId", "c1");
        book(a, "刹车软");
        assertEquals("请补全您的订单信息~", toast());
        // All these refusals happen before any request, so the progress view is never left shown.
        assertEquals(View.GONE, a.ll_progress.getVisibility());
        a.ll_goshop.performClick();
        assertEquals("页面载入失败,请重试~", toast());
        a.ll_navigation.performClick();
        assertEquals("获取位置信息失败", toast());
    }

    @Test
    public void aGuestIsSentToTheLogin() {
        // Deleting the stored users logs out. The booking must still end in the login-required
        // toast, and no order may be stored.
        FinalDb.create(app()).deleteAll(UserBean.class);
        int stored = server.repairOrders.size();
        DakaDetailActivity a = open("m1");
        pickTime(a);
        ACache.get(app()).put("carId", "c1");
        book(a, "刹车软");
        waitFor(() -> "请先登录".equals(toast()));
        started(a, LoginActivity.class);
        assertEquals(stored, server.repairOrders.size());
    }

    @Test
    public void theWaitEndsWhenTheReplyIsAnErrorOrNoJson() {
        // portal runs the block with replies that the screen cannot read as JSON, and even then
        // the loading dialog must be closed afterwards.
        portal(() -> {
            Intent i = new Intent(app(), DakaDetailActivity.class).putExtra("id", "m1");
            Robolectric.buildActivity(DakaDetailActivity.class, i).setup();
            waitForReplies();
        });
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        loginAs("13800000000");
        DakaDetailActivity a = open("m1");
        ACache.get(app()).put("carId", "c1"); // no car of this user's
        pickTime(a);
        book(a, "刹车软");
        // The server refuses a car that is not this user's, and the progress view must be hidden
        // again.
        waitFor(() -> "请选择车辆".equals(toast()));
        assertEquals(View.GONE, a.ll_progress.getVisibility());
        // The same booking under portal must leave neither the progress view nor the success view
        // shown.
        portal(() -> {
            book(a, "刹车软");
            waitForReplies();
        });
        assertEquals(View.GONE, a.ll_progress.getVisibility());
        assertEquals(View.GONE, a.rl_booksuc.getVisibility());
    }

    @Test
    public void reviewsLabelsTheShopItsPhoneAndTheRouteOpenFromIt() {
        DakaDetailActivity a = open("m1");
        // Each click is checked by the launched intent: m1's id goes to reviews and tags, shop s1
        // to the shop screen, the shop phone to ACTION_CALL, and the shop's coordinates as x and y
        // strings to RouteActivity.
        a.ll_goevadetail.performClick();
        assertEquals("m1", started(a, DakaEvaluationDetailActivity.class).getStringExtra("dakaId"));
        ((ViewGroup) a.findViewById(R.id.tg_group)).getChildAt(0).performClick();
        assertEquals("m1", started(a, DakaTagActivity.class).getStringExtra("dakaId"));
        a.ll_goaddtag.performClick();
        assertEquals("m1", started(a, DakaTagActivity.class).getStringExtra("dakaId"));
        a.ll_goshop.performClick();
        assertEquals("s1", started(a, ShopDetailActivity.class).getStringExtra("shopId"));
        a.ll_shopphone.performClick();
        Intent call = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:0755-86000001", call.getDataString());
        a.ll_navigation.performClick();
        Intent route = started(a, RouteActivity.class);
        assertEquals(Arrays.asList("113.9300", "22.5330"), Arrays.asList(route.getStringExtra("x"), route.getStringExtra("y")));
    }
}
