/*
 * Exercises the repair car list against the test server. The list helper opens the screen, waits
 * until the asynchronously loaded adapter holds the expected number of cars, then lays out the
 * rows so their child views can be clicked. Tests cover returning a complete car as the activity
 * result, being sent to complete an incomplete car, deleting and adding, and the refusals when
 * nothing is selected or the login token is gone. The cache key carId is the shared state checked
 * after each choice.
 */
package net.tellafen.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import net.tellafen.R;
import net.tellafen.utils.ACache;

import org.junit.Test;

import server.Server;

public class RepairCarListActivityTest extends CarsTestBase {
    /**
     * Key and value pairs of the detail fields. A car added with them is complete; a car added
     * without them is treated as incomplete when confirmed.
     */
    private static final String[] DETAILS = {"displacement", "2.0L", "year", "2015", "version", "2015款 2.0L 精英版",
            "mileage", "30000"};

    private RepairCarListActivity list(Intent intent, int cars) {
        RepairCarListActivity activity = open(RepairCarListActivity.class, intent).get();
        ListView list = activity.findViewById(R.id.lv_car_list);
        // A null adapter means the reply has not arrived yet, so the count is only read once one
        // is set.
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == cars);
        // Populating the items creates row views, so that getChildAt returns rows for the clicks
        // that follow.
        shadowOf(list).populateItems();
        return activity;
    }

    private static void select(Activity activity, int row) {
        ((ListView) activity.findViewById(R.id.lv_car_list)).getChildAt(row).findViewById(R.id.rl_addcar).performClick();
    }

    @Test
    public void aCompleteCarGoesBackToTheMechanicsBooking() {
        addCar(user, "粤B11111", "奥迪", "A4L", "白色");
        String carId = (String) addCar(user, "粤B22222", "本田", "雅阁", "黑色", DETAILS).get("carId");
        // With fromdakalist, confirming returns the chosen car to the caller instead of starting
        // another screen.
        RepairCarListActivity activity = list(new Intent().putExtra("fromdakalist", true), 2);
        assertEquals(View.GONE, activity.findViewById(R.id.progressbar).getVisibility());
        // Row 1 is the second car added, so the list keeps the server's order.
        assertEquals("本田 雅阁", rowText(activity.findViewById(R.id.lv_car_list), 1, R.id.tv_car_brand));

        select(activity, 1);
        activity.findViewById(R.id.btn_confirm).performClick();

        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        Bundle car = shadowOf(activity).getResultIntent().getBundleExtra("car");
        // The result bundle carries the number, colour and carId of the selected car.
        assertEquals("粤B22222 黑色 " + carId, car.getString("number") + " " + car.getString("color") + " " + car.getString("carId"));
        assertEquals(carId, ACache.get(app()).getAsString("carId"));
    }

    @Test
    public void anIncompleteCarIsCompletedFirst() {
        String carId = (String) addCar(user, "粤B11111", "奥迪", "A4L", "白色").get("carId");
        RepairCarListActivity activity = list(new Intent(), 1);

        // No row was clicked, yet the only car is taken. Together with the refusal in
        // withoutASelectionOrALoginNothingGoesOn, this shows that a single car starts selected.
        activity.findViewById(R.id.btn_confirm).performClick();

        assertEquals("请补全当前车辆信息~", toast());
        // An incomplete car starts CarDetailActivity with Completion true. The car's id, brand and
        // model are cached for it.
        assertTrue(started(activity, CarDetailActivity.class).getBooleanExtra("Completion", false));
        ACache cache = ACache.get(app());
        assertEquals("true " + carId + " 奥迪 A4L", cache.getAsString("Completion") + " " + cache.getAsString("carId")
                + " " + cache.getAsString("carbrand") + " " + cache.getAsString("carmodel"));
    }

    @Test
    public void carsAreDeletedAndAddedFromTheList() {
        addCar(user, "粤B11111", "奥迪", "A4L", "白色");
        RepairCarListActivity activity = list(new Intent(), 1);
        ListView rows = activity.findViewById(R.id.lv_car_list);

        rows.getChildAt(0).findViewById(R.id.iv_delete).performClick();
        waitFor(() -> rows.getAdapter().getCount() == 0);
        // The delete removes the car on the server too, not only from the adapter.
        assertTrue(cars().isEmpty());

        activity.findViewById(R.id.iv_add_car).performClick();
        Intent add = started(activity, RepairAddCarInfoActivity.class);
        assertTrue(add.getBooleanExtra("isAdd", false));
        // Adding from the list starts the form in add mode and resets the cached Completion flag
        // to false.
        assertEquals("false", ACache.get(app()).getAsString("Completion"));
        // The form's work is stood in for by adding the car on the server directly. The RESULT_OK
        // delivered next makes the list reload and show it.
        addCar(user, "粤B33333", "大众", "帕萨特", "银色", DETAILS);
        shadowOf(activity).receiveResult(add, Activity.RESULT_OK, null);
        waitFor(() -> rows.getAdapter().getCount() == 1);
    }

    @Test
    public void withoutASelectionOrALoginNothingGoesOn() {
        addCar(user, "粤B11111", "奥迪", "A4L", "白色");
        RepairCarListActivity activity = list(new Intent(), 1);
        select(activity, 0);
        activity.findViewById(R.id.btn_confirm).performClick();
        // Clicking the already selected only car clears the selection, so confirming is refused
        // and nothing starts.
        assertEquals("请选择车辆", toast());
        assertNull(shadowOf(activity).getNextStartedActivity());
        // Each exit button is tried on a fresh list, since the previous one is already finishing.
        for (int leave : new int[] {R.id.iv_back, R.id.iv_cancle}) {
            RepairCarListActivity shown = list(new Intent(), 1);
            shown.findViewById(leave).performClick();
            assertTrue(shown.isFinishing());
        }

        forgetToken();
        RepairCarListActivity again = open(RepairCarListActivity.class, new Intent()).get();
        // Without a token the server answers with its login-first message, and the list starts
        // LoginActivity.
        waitFor(() -> (Server.LOGIN_FIRST + "msg").equals(toast()));
        started(again, LoginActivity.class);
    }

    @Test
    public void aRefusedDeleteKeepsTheCarAndTheSelectionFollowsItsCar() {
        String first = (String) addCar(user, "粤B11111", "奥迪", "A4L", "白色").get("carId");
        String second = (String) addCar(user, "粤B22222", "本田", "雅阁", "黑色", DETAILS).get("carId");
        RepairCarListActivity activity = list(new Intent().putExtra("fromdakalist", true), 2);
        ListView rows = activity.findViewById(R.id.lv_car_list);
        select(activity, 1);
        // The cache is pointed at the first car, so that a refused delete of that car can be shown
        // to leave it alone.
        ACache.get(app()).put("carId", first);

        forgetToken();
        rows.getChildAt(0).findViewById(R.id.iv_delete).performClick();
        waitForReplies();
        // Without a token the delete is refused: both rows stay and the cached carId is untouched.
        assertEquals(Server.LOGIN_FIRST, toast());
        assertEquals(2, rows.getAdapter().getCount());
        assertEquals(first, ACache.get(app()).getAsString("carId"));

        loginAs(user.mobile);
        rows.getChildAt(0).findViewById(R.id.iv_delete).performClick();
        // Deleting the first row moves the second car up to row 0.
        waitFor(() -> rows.getAdapter().getCount() == 1);
        activity.findViewById(R.id.btn_confirm).performClick();
        // The selection made on the second car followed it to its new position, so confirming
        // returns its id.
        assertEquals(second, shadowOf(activity).getResultIntent().getBundleExtra("car").getString("carId"));
    }
}
