/*
 * Tests the wash services screen against the test server. open() stores a draft order in the
 * OrderDataHelper singleton, which ServicesActivity reads, and waits for the three service rows.
 * pick toggles rows, and placeOrder confirms through the discount dialog and returns the screen
 * that started. Assertions compare the server's last wash order with the draft and the picks.
 */
package net.tellafen.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import java.util.List;
import java.util.Map;

import net.tellafen.R;
import net.tellafen.helper.OrderDataHelper;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

import server.OrderRoutes;

public class ServicesActivityTest extends WashTestSupport {
    /**
     * Set by open, and used by every helper after it, so each test calls open first.
     */
    private ServicesActivity screen;
    private ListView list;

    private void open(String carId) {
        OrderDataHelper draft = OrderDataHelper.getInstance(app());
        // The draft car holds only a carId, and the order's car details come from the server's
        // copy of that car.
        draft.setCarJson(new JSONObject(Map.of("carId", carId)).toString());
        draft.setDate("2026-12-20 10:30");
        // The x and y given here come back on the order as locationX and district, as checked
        // later.
        draft.setLocation("深圳市", "福田区", "", "福华路88号", "114.06", "22.54");
        screen = Robolectric.buildActivity(ServicesActivity.class).setup().get();
        list = screen.findViewById(R.id.lv_service_list);
        // The services load asynchronously, and the test server offers three.
        waitFor(() -> list.getChildCount() == 3);
    }

    private void pick(int... rows) {
        // Each click toggles its row, so a row clicked twice ends up unpicked.
        for (int r : rows) list.getChildAt(r).findViewById(R.id.iv_choose).performClick();
    }

    private Intent placeOrder(int... rows) {
        pick(rows);
        screen.findViewById(R.id.btn_payment).performClick();
        // The first click opens the discount dialog, and the second submits the order.
        screen.findViewById(R.id.btn_dia_topay).performClick();
        // peek leaves the intent in place while waiting; getNextStartedActivity then takes it.
        waitFor(() -> shadowOf(screen).peekNextStartedActivity() != null);
        return shadowOf(screen).getNextStartedActivity();
    }

    @Test
    public void theServicesShowWithPricesAndARowOpensItsDetails() {
        open((String) addCar(loginAs(MOBILE)).get("carId"));
        View row = list.getChildAt(0);
        assertEquals("车外快洗", text(row, R.id.tv_service_name));
        assertEquals("￥15.5", text(row, R.id.tv_price));
        assertEquals("￥25.0", text(row, R.id.tv_old_price));
        assertEquals("车身泡沫清洗并擦干", text(row, R.id.tv_describe));

        // A row click opens ServiceDetailActivity for that service.
        list.performItemClick(row, 0, 0);
        Intent detail = shadowOf(screen).getNextStartedActivity();
        ServiceDetailActivity shown = Robolectric.buildActivity(ServiceDetailActivity.class, detail).setup().get();
        View page = shown.getWindow().getDecorView();
        assertEquals("车外快洗 30分钟 1人 ￥15.5 ￥25.0 车身泡沫清洗并擦干", String.join(" ", text(page, R.id.tv_service_name),
                text(page, R.id.tv_time), text(page, R.id.tv_stuff), text(page, R.id.tv_price),
                text(page, R.id.tv_old_price), text(page, R.id.tv_detail)));
        ImageView image = shown.findViewById(R.id.iv_image);
        // The image loads asynchronously.
        waitFor(() -> image.getDrawable() != null);
        shown.findViewById(R.id.iv_back).performClick();
        assertTrue(shown.isFinishing());
    }

    @Test
    public void pickedServicesAreCountedAndTotalledAndTheDiscountShowsBeforePaying() {
        open((String) addCar(loginAs(MOBILE)).get("carId"));
        screen.findViewById(R.id.btn_payment).performClick();
        // With no service picked, payment is refused.
        assertEquals("请选择服务项目", toast());

        pick(0, 1, 2, 2);
        // Row 2 was clicked twice and ends unpicked, so rows 0 and 1 count: 15.5 + 30.0 = 45.5.
        assertEquals("2", text(screen, R.id.tv_option_num));
        assertEquals("￥45.5", text(screen, R.id.tv_total_price));
        screen.findViewById(R.id.btn_payment).performClick();
        waitFor(() -> text(screen, R.id.tv_dia_shouldpay).length() > 0);
        assertEquals("￥ 45.5", text(screen, R.id.tv_dia_totalprice));
        assertEquals("￥ 15.5", text(screen, R.id.tv_dia_discount));
        // The dialog takes the 15.5 discount off 45.5, leaving 30.0.
        assertEquals("￥ 30.0", text(screen, R.id.tv_dia_shouldpay));
        screen.findViewById(R.id.btn_dia_cancel).performClick();
        assertEquals(View.GONE, screen.findViewById(R.id.rl_discount_chooser).getVisibility());
    }

    @Test
    public void anOrderLeftToPayGoesToPayment() {
        Map<String, Object> car = addCar(loginAs(MOBILE));
        open((String) car.get("carId"));
        ((EditText) screen.findViewById(R.id.et_remarks)).setText("钥匙在前台&请勿打蜡");
        Intent pay = placeOrder(1);

        OrderRoutes.WashOrder order = lastOrder();
        assertEquals(PayActivity.class.getName(), pay.getComponent().getClassName());
        assertEquals(order.orderId, pay.getStringExtra("orderId"));
        assertEquals(order.sn, pay.getStringExtra("sn"));
        // Row 1 alone costs 30.0, stored as 3000, so amounts are in hundredths. The 1000 discount
        // leaves 2000 to pay, and orderState is 0.
        assertEquals(List.of("0", "3000", "1000", "2000", "2026-12-20 10:30", "福华路88号", "114.06", "福田区", "钥匙在前台&请勿打蜡"),
                List.of(order.orderState, "" + order.originFee, "" + order.discount, "" + order.totalFee,
                        order.orderTimeStart, order.carLocation, order.locationX, order.district, order.note));
        assertEquals(List.of(car.get("number"), car.get("brand"), car.get("model"), car.get("color")),
                List.of(order.car.get("number"), order.car.get("brand"), order.car.get("model"), order.car.get("color")));
        assertEquals("提交订单成功", toast());
    }

    @Test
    public void anOrderWithNothingToPayGoesBackToTheMapWithItsSn() {
        open((String) addCar(loginAs(MOBILE)).get("carId"));
        Intent home = placeOrder(0);

        OrderRoutes.WashOrder order = lastOrder();
        assertEquals(HomeActivity.class.getName(), home.getComponent().getClassName());
        assertEquals(order.sn, home.getStringExtra("sn"));
        // With only row 0 picked, the order is stored in state 30 and the screen sends the sn to
        // HomeActivity instead of payment.
        assertEquals("30", order.orderState);
        assertTrue(screen.isFinishing());
    }

    @Test
    public void anOrderTheServerRefusesShowsItsMessage() {
        loginAs(MOBILE);
        int orders = server.washOrders.size();
        // The server knows no car 999, so it refuses the order with its select-a-car message and
        // stores nothing.
        open("999");
        pick(0);
        screen.findViewById(R.id.btn_payment).performClick();
        screen.findViewById(R.id.btn_dia_topay).performClick();
        waitFor(() -> "请选择车辆".equals(toast()));
        assertEquals(orders, server.washOrders.size());
    }
}
