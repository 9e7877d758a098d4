/*
 * Tests the wash-time picker: a seven-day week bar, a wheel of time slots from the server, and the
 * refusal of slots under 30 minutes ahead. It also checks that the chosen date and time are stored
 * in the order draft, and that cancel closes every screen of the order flow. The @Before method
 * moves the default time zone so the local clock reads 15:xx whatever the host time, which fixes
 * which slots are past. @After restores the zone captured at construction. openWithSlots logs in
 * and waits until the wheel has rows.
 */
package net.tellafen.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.wheel.test.WheelView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

import net.tellafen.R;
import net.tellafen.helper.OrderDataHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class UseCarTimeActivityTest extends WashTestSupport {
    /**
     * Captured when the test instance is created, before afternoon() changes the zone, so
     * restoreZone can put the original back.
     */
    private final TimeZone zone = TimeZone.getDefault();
    private UseCarTimeActivity screen;

    /** The device's clock reads 15:xx, whatever the hour is where the tests run. */
    @Before
    public void afternoon() {
        int utcHour = Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY);
        // The whole-hour shift that turns the UTC hour into 15, kept in the range −12 to +11. For
        // example, UTC 20 gives floorMod(7, 24) − 12 = −5, and 20 − 5 = 15. UTC 3 gives 0 − 12 =
        // −12, and 3 − 12 = −9, which is 15 modulo 24.
        int offset = Math.floorMod(15 - utcHour + 12, 24) - 12;
        // %+03d always writes a sign and two digits, for example GMT-05:00 or GMT+07:00.
        TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%+03d:00", offset)));
    }

    @After
    public void restoreZone() {
        TimeZone.setDefault(zone);
    }

    private WheelView openWithSlots() {
        loginAs(MOBILE);
        screen = Robolectric.buildActivity(UseCarTimeActivity.class).setup().get();
        WheelView wheel = screen.findViewById(R.id.timeChooser);
        waitFor(() -> wheel.getChildCount() > 0);
        return wheel;
    }

    @Test
    public void theWeekBarAndTheServersSlotsShow() {
        WheelView wheel = openWithSlots();
        Calendar day = Calendar.getInstance();

        assertEquals("预约洗车时间", text(screen, R.id.tv_title));
        // The weekday characters run Sunday first, matching Calendar.SUNDAY being 1, so
        // DAY_OF_WEEK − 1 indexes the string.
        assertEquals("日一二三四五六".charAt(day.get(Calendar.DAY_OF_WEEK) - 1) + "", text(screen, R.id.tv_week1));
        assertEquals(day.get(Calendar.DAY_OF_MONTH) + "", text(screen, R.id.tv_date1));
        day.add(Calendar.DATE, 6);
        assertEquals(day.get(Calendar.DAY_OF_MONTH) + "", text(screen, R.id.tv_date7));
        assertTrue(text(screen, R.id.tv_date_str).endsWith("  今天"));
        wheel.setCurrentItem(0);
        // Row 1 is the selected slot, the day's first at 10:00. Row 0 above it wraps round to the
        // day's last slot.
        assertEquals(List.of("20:00", "10:00", "10:30"), List.of(row(wheel, 0), row(wheel, 1), row(wheel, 2)));
    }

    @Test
    public void theWheelStartsAtTheSlotAnHourAfterTheClocksHour() {
        // With the clock at 15:xx, the wheel opens on 16:00.
        assertEquals("16:00", row(openWithSlots(), 1));
    }

    private static String row(WheelView wheel, int i) {
        return ((TextView) wheel.getChildAt(i)).getText().toString();
    }

    @Test
    public void aSlotLessThanHalfAnHourAheadIsRefusedAndAValidOneIsKept() {
        WheelView wheel = openWithSlots();
        // Item 1 is today's 10:30, already past at 15:xx. So the hint shows, and confirming is
        // refused with the same text as a toast, without moving on.
        wheel.setCurrentItem(1);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.tv_hint).getVisibility());
        assertEquals("请选择当前时间30分钟之后的时间", text(screen, R.id.tv_hint));
        screen.findViewById(R.id.btn_confirm).performClick();
        assertEquals("请选择当前时间30分钟之后的时间", toast());
        assertNull(shadowOf(screen).getNextStartedActivity());

        // Switching to tomorrow keeps 10:30, which is now far enough ahead, so the hint hides.
        // Confirming stores tomorrow's date plus 10:30 in the draft and opens the car position
        // screen.
        screen.findViewById(R.id.tv_date2).performClick();
        assertEquals(View.GONE, screen.findViewById(R.id.tv_hint).getVisibility());
        screen.findViewById(R.id.btn_confirm).performClick();
        Calendar tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.DATE, 1);
        assertEquals(new SimpleDateFormat("yyyy-MM-dd").format(tomorrow.getTime()) + " 10:30",
                OrderDataHelper.getInstance(app()).getDate());
        started(screen, CarPositionActivity.class);
    }

    @Test
    public void loggedOutTheServerAsksToLogIn() {
        // With no login, loading the slots leads to a login prompt and the login screen.
        screen = Robolectric.buildActivity(UseCarTimeActivity.class).setup().get();
        waitFor(() -> shadowOf(screen).peekNextStartedActivity() != null);
        assertEquals("请先登录", toast());
        started(screen, LoginActivity.class);
    }

    @Test
    public void cancelOnAnyFlowScreenClosesEveryFlowScreen() {
        List<Class<? extends Activity>> screens = List.of(UseCarTimeActivity.class, CarPositionActivity.class,
                ServicesActivity.class, PayActivity.class);
        OrderDataHelper draft = OrderDataHelper.getInstance(app());
        draft.setCarJson("{\"carId\":\"1\"}");
        // For each i, the flow is rebuilt from the first screen up to screens[i], stopping each
        // earlier screen as the next starts. Cancel is pressed on the top screen, then the earlier
        // screens are restarted and resumed. Every screen must finish and the draft's isCancel
        // must be set. isCancel is reset each round so one round's cancel cannot satisfy the next.
        for (int i = 0; i < screens.size(); i++) {
            draft.isCancel = false;
            List<ActivityController<? extends Activity>> flow = new ArrayList<>();
            for (Class<? extends Activity> type : screens.subList(0, i + 1)) {
                if (!flow.isEmpty()) flow.get(flow.size() - 1).pause().stop();
                flow.add(Robolectric.buildActivity(type).setup());
            }
            // On the second screen, CarPositionActivity, cancel is the title's right button, while
            // the others use iv_cancle.
            flow.get(i).get().findViewById(i == 1 ? R.id.iv_right_button : R.id.iv_cancle).performClick();
            for (ActivityController<? extends Activity> c : flow.subList(0, i)) c.restart().resume();
            for (ActivityController<? extends Activity> c : flow) {
                assertTrue(screens.get(i).getSimpleName(), draft.isCancel && c.get().isFinishing());
            }
        }
    }
}
