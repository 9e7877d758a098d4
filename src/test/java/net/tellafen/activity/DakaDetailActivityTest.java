package net.tellafen.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import net.tellafen.R;
import net.tellafen.classbean.UserBean;
import net.tellafen.utils.ACache;
import net.tsz.afinal.FinalDb;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import server.RepairRoutes;
import server.Server;

public class DakaDetailActivityTest extends RepairTestSupport {
    private final String time = LocalDate.now().plusDays(1) + " 10:00";

    private DakaDetailActivity open(String id) {
        Intent i = new Intent(app(), DakaDetailActivity.class).putExtra("id", id).putExtra("dakacontent", "南山区 2.2km");
        DakaDetailActivity a = Robolectric.buildActivity(DakaDetailActivity.class, i).setup().get();
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
        return a;
    }

    private static List<String> tags(DakaDetailActivity a) {
        List<String> texts = new ArrayList<String>();
        View group = a.findViewById(R.id.tg_group);
        for (int i = 0; i < ((android.view.ViewGroup) group).getChildCount(); i++) {
            texts.add(((TextView) ((android.view.ViewGroup) group).getChildAt(i)).getText().toString());
        }
        return texts;
    }

    private Intent pickTime(DakaDetailActivity a) {
        a.rl_booktime.performClick();
        Intent when = shadowOf(a).getNextStartedActivity();
        shadowOf(a).receiveResult(when, Activity.RESULT_OK, new Intent().putExtra("time", time));
        return when;
    }

    private void book(DakaDetailActivity a, String fault) {
        a.et_fixdetail.setText(fault);
        a.btn_booking.performClick();
    }

    @Test
    public void hisDetailShowsLevelShopRatesReviewsAndLabels() {
        loginAs("13800000000");
        DakaDetailActivity a = open("m1");
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        assertEquals("王师傅", a.tv_dakajishiname.getText().toString());
        assertEquals("高级技师", a.daka_level.getText().toString());
        assertEquals("车博士南山店", a.daka_shop.getText().toString());
        assertEquals("67%", a.tv_dakarate.getText().toString());
        assertEquals("80", a.tv_price.getText().toString());
        assertEquals("认证技师", a.tv_dakarenzheng.getText().toString());
        assertEquals("从事汽修15年，擅长发动机维修", a.tv_introduction.getText().toString());
        assertEquals("南山区 2.2km", a.tv_dakacontent.getText().toString());
        assertEquals("好评\n4", a.tv_dakagoodev.getText().toString());
        assertEquals("中评\n1", a.tv_dakamidev.getText().toString());
        assertEquals("差评\n1", a.tv_dakalowev.getText().toString());
        assertEquals(Arrays.asList("更多", "技术好  5", "态度好"), tags(a));

        DakaDetailActivity other = open("m2");
        assertEquals(View.GONE, other.rl_v.getVisibility());
        assertEquals(View.VISIBLE, other.tv_zanwu.getVisibility());
        assertEquals(0, tags(other).size());
    }

    @Test
    public void aRepairIsBookedWithTheCarTheTimeAndTheFault() {
        Server.User user = loginAs("13800000000");
        DakaDetailActivity a = open("m1");
        a.rl_toselectcar.performClick();
        Intent pick = shadowOf(a).getNextStartedActivity();
        assertEquals(RepairCarListActivity.class.getName(), pick.getComponent().getClassName());
        assertTrue(pick.getBooleanExtra("fromdakalist", false));
        String carId = carOf(user, "粤B12345"); // what the car list writes and hands back
        ACache.get(app()).put("carId", carId);
        Bundle car = new Bundle();
        for (String[] kv : new String[][] {{"number", "粤B12345"}, {"brand", "大众"}, {"model", "朗逸"}, {"color", "白色"}, {"carId", carId}}) {
            car.putString(kv[0], kv[1]);
        }
        shadowOf(a).receiveResult(pick, Activity.RESULT_OK, new Intent().putExtra("car", car));
        assertEquals("粤B12345 大众 朗逸 白色", a.tv_defaultcar.getText().toString());

        assertEquals(BookRepairTimeActivity.class.getName(), pickTime(a).getComponent().getClassName());
        assertEquals(time, a.tv_booktime.getText().toString());

        book(a, "发动机异响");
        waitFor(() -> a.rl_booksuc.getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, a.ll_progress.getVisibility());
        List<Map<String, Object>> orders = RepairRoutes.repairOrders(server);
        Map<String, Object> order = orders.get(orders.size() - 1);
        assertEquals(order.get("sn"), a.tv_orderid.getText().toString());
        assertEquals(Arrays.asList(carId, "粤B12345", "m1", time, "发动机异响", "10", user.id),
                Arrays.asList(order.get("carId"), order.get("carNumber"), order.get("mechanicId"),
                        order.get("orderTime"), order.get("problem"), order.get("orderState"), order.get("userId")));
        assertFalse(a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));

        a.findViewById(R.id.btn_topay).performClick();
        Intent detail = shadowOf(a).getNextStartedActivity();
        assertEquals(OrderItemRepairCarActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals(order.get("orderId"), detail.getStringExtra("orderId"));
        assertTrue(detail.getBooleanExtra("isOrder", false));
    }

    @Test
    public void eachMissingPartOfTheBookingIsNamed() {
        loginAs("13800000000");
        DakaDetailActivity a = open("nope");
        assertEquals("技师不存在", toast());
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
        assertEquals(View.GONE, a.ll_progress.getVisibility());
        a.ll_goshop.performClick();
        assertEquals("页面载入失败,请重试~", toast());
        a.ll_navigation.performClick();
        assertEquals("获取位置信息失败", toast());
    }

    @Test
    public void theServerRefusesAnotherUsersCarAndAGuest() {
        Server.User user = loginAs("13800000000");
        String carId = carOf(user, "粤B12345");
        synchronized (server) {
            RepairRoutes.cars(server).put("c9", Map.of("userId", "2", "number", "粤B99999", "brand", "", "model", "", "color", ""));
        }
        int stored = RepairRoutes.repairOrders(server).size();
        DakaDetailActivity a = open("m1");
        pickTime(a);
        ACache.get(app()).put("carId", "c9");
        book(a, "刹车软");
        waitFor(() -> "请选择您的车辆".equals(toast()));

        ACache.get(app()).put("carId", carId);
        FinalDb.create(app()).deleteAll(UserBean.class); // logged out
        DakaDetailActivity guest = open("m1");
        pickTime(guest);
        book(guest, "刹车软");
        waitFor(() -> "请先登录".equals(toast()));
        assertEquals(LoginActivity.class.getName(), shadowOf(guest).getNextStartedActivity().getComponent().getClassName());
        assertEquals(stored, RepairRoutes.repairOrders(server).size());
    }

    @Test
    public void reviewsLabelsTheShopItsPhoneAndTheRouteOpenFromIt() {
        loginAs("13800000000");
        DakaDetailActivity a = open("m1");
        a.ll_goevadetail.performClick();
        Intent i = shadowOf(a).getNextStartedActivity();
        assertEquals(DakaEvaluationDetailActivity.class.getName(), i.getComponent().getClassName());
        assertEquals("m1", i.getStringExtra("dakaId"));
        ((android.view.ViewGroup) a.findViewById(R.id.tg_group)).getChildAt(0).performClick();
        assertEquals("m1", shadowOf(a).getNextStartedActivity().getStringExtra("dakaId"));
        a.ll_goaddtag.performClick();
        i = shadowOf(a).getNextStartedActivity();
        assertEquals(DakaTagActivity.class.getName(), i.getComponent().getClassName());
        a.ll_goshop.performClick();
        i = shadowOf(a).getNextStartedActivity();
        assertEquals(ShopDetailActivity.class.getName(), i.getComponent().getClassName());
        assertEquals("s1", i.getStringExtra("shopId"));
        a.ll_shopphone.performClick();
        i = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, i.getAction());
        assertEquals("tel:0755-86000001", i.getDataString());
        a.ll_navigation.performClick();
        i = shadowOf(a).getNextStartedActivity();
        assertEquals(RouteActivity.class.getName(), i.getComponent().getClassName());
        assertEquals(Arrays.asList("113.9300", "22.5330"), Arrays.asList(i.getStringExtra("x"), i.getStringExtra("y")));
    }
}
