/*
 * Tests the booking-time screen. It fills a wheel of time slots from the server for the logged-in
 * user and lets the user switch to tomorrow's date. It refuses a slot less than half an hour ahead
 * and finishes with the date and time as its result. The JVM default time zone is moved so that
 * "now" is about 21:00 local time, and it is put back after each test.
 */
package net.tellafen.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.wheel.test.WheelView;
import android.widget.TextView;

import java.time.LocalDate;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.util.TimeZone;

import net.tellafen.R;
import net.tellafen.helper.OrderDataHelper;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;

public class BookRepairTimeActivityTest extends RepairTestSupport {
    /**
     * Captured when the test object is built, so restoreZone can undo the global change made by
     * setDefault.
     */
    private final TimeZone zone = TimeZone.getDefault();

    @After
    public void restoreZone() {
        // TimeZone.setDefault changes the whole JVM, so without this restore later tests would run
        // in the shifted zone.
        TimeZone.setDefault(zone);
    }

    private BookRepairTimeActivity open() {
        // Clears the shared order draft's cancel flag before the screen is created.
        OrderDataHelper.getInstance(app()).isCancel = false;
        return Robolectric.buildActivity(BookRepairTimeActivity.class).setup().get();
    }

    @Test
    public void onlySlotsHalfAnHourAheadAreTaken() {
        // Local time is made about 21:00, so every slot of today (10:00 to 18:00) has passed.
        int offset = Math.floorMod(21 - OffsetDateTime.now(ZoneOffset.UTC).getHour(), 24);
        // The offset is folded into -9..+14. For example, at 03:xx UTC the raw offset is 18, which
        // becomes -6 and gives "GMT-06:00", so local time is 21:xx. The "%+03d" format always
        // writes a sign and two digits.
        TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%+03d:00", offset > 14 ? offset - 24 : offset)));
        loginAs("13800000000");
        BookRepairTimeActivity a = open();
        WheelView wheel = a.findViewById(R.id.timeChooser);
        // Waits until the wheel has three child rows, which shows the slots have loaded.
        waitFor(() -> wheel.getChildCount() == 3);
        TextView hint = a.findViewById(R.id.tv_hint);
        LocalDate tomorrow = LocalDate.now().plusDays(1);
        assertEquals(String.valueOf(tomorrow.getDayOfMonth()), ((TextView) a.findViewById(R.id.tv_date2)).getText().toString());

        wheel.setCurrentItem(0);
        // After selecting item 0, the middle of the three rows reads "10:00".
        assertEquals("10:00", ((TextView) wheel.getChildAt(1)).getText().toString());
        assertEquals(View.VISIBLE, hint.getVisibility());
        a.findViewById(R.id.btn_confirm).performClick();
        assertEquals("请选择当前时间30分钟之后的时间", toast());
        // Picking a slot that has already passed shows a toast and keeps the screen open.
        assertFalse(a.isFinishing());

        a.findViewById(R.id.tv_date2).performClick();
        // Switching to tomorrow hides the hint about too-early times, and the date label starts
        // with tomorrow's year, month and day.
        assertEquals(View.GONE, hint.getVisibility());
        assertTrue(((TextView) a.findViewById(R.id.tv_date_str)).getText().toString()
                .startsWith(tomorrow.getYear() + "年" + tomorrow.getMonthValue() + "月" + tomorrow.getDayOfMonth() + "日"));
        a.findViewById(R.id.btn_confirm).performClick();
        assertTrue(a.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        // The result extra is the ISO date, a space, and then the slot.
        assertEquals(tomorrow + " 10:00", shadowOf(a).getResultIntent().getStringExtra("time"));
    }

    @Test
    public void theSlotsAskForALogin() {
        // Without loginAs the slot request fails. The screen shows the login toast and starts
        // LoginActivity.
        BookRepairTimeActivity a = open();
        waitFor(() -> "请先登录".equals(toast()));
        started(a, LoginActivity.class);
    }
}
