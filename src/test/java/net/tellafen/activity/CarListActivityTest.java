/*
 * Tests the car list used when ordering. One car at a time is ticked, shown by the iv_choose
 * drawable. Confirming stores the ticked car as JSON in the order draft and opens the time screen,
 * and confirming with nothing ticked shows a toast. The tests also check that the tick stays on
 * its car when other rows are deleted and that an unknown token sends the user to login.
 */
package net.tellafen.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ImageView;
import android.widget.ListView;

import net.tellafen.R;
import net.tellafen.helper.OrderDataHelper;

import org.json.JSONObject;
import org.junit.Test;

import server.Server;

public class CarListActivityTest extends CarsTestBase {

    private ListView openList(CarListActivity activity, int cars) {
        ListView list = activity.findViewById(R.id.lv_car_list);
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == cars);
        // Lays out the list's rows so getChildAt returns real row views.
        shadowOf(list).populateItems();
        return list;
    }

    private static int icon(ListView list, int row) {
        shadowOf(list).populateItems();
        // Reads which drawable resource the row's tick image was created from. The list is laid
        // out again first, because a selection change rebuilds the rows.
        return shadowOf(((ImageView) list.getChildAt(row).findViewById(R.id.iv_choose)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void theSelectedCarIsKeptForTheOrderAndTheTimeScreenOpens() throws Exception {
        addCar(user, "粤B12345", "奥迪", "A4L", "白色");
        String second = (String) addCar(user, "粤B67890", "丰田", "凯美瑞", "红色").get("carId");
        CarListActivity activity = open(CarListActivity.class, new Intent()).get();
        ListView list = openList(activity, 2);
        // The first car starts ticked.
        assertEquals(R.drawable.ic_car_choose, icon(list, 0));

        list.getChildAt(1).findViewById(R.id.rl_addcar).performClick();
        // Runs the delayed work that follows the tap before the icons are read again.
        later(10);
        assertEquals(R.drawable.ic_car_choose, icon(list, 1));
        assertEquals(R.drawable.ic_car_unchoose, icon(list, 0));
        activity.findViewById(R.id.btn_confirm).performClick();

        JSONObject car = new JSONObject(OrderDataHelper.getInstance(app()).getCarJson());
        assertEquals(second, car.getString("carId"));
        assertEquals("粤B67890", car.getString("number"));
        started(activity, UseCarTimeActivity.class);
    }

    @Test
    public void confirmingWithNoCarSelectedAsksForOne() {
        addCar(user, "粤B12345", "奥迪", "A4L", "白色");
        CarListActivity activity = open(CarListActivity.class, new Intent()).get();
        ListView list = openList(activity, 1);

        // Tapping the only ticked row unticks it, so no car is selected.
        list.getChildAt(0).findViewById(R.id.rl_addcar).performClick();
        later(10);
        assertEquals(R.drawable.ic_car_unchoose, icon(list, 0));
        activity.findViewById(R.id.btn_confirm).performClick();

        assertEquals("请选择车辆", toast());
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void aTokenTheServerDoesNotKnowLeadsToLogin() {
        forgetToken();
        CarListActivity activity = open(CarListActivity.class, new Intent()).get();
        // The expected toast is Server.LOGIN_FIRST with "msg" appended.
        waitFor(() -> (Server.LOGIN_FIRST + "msg").equals(toast()));

        started(activity, LoginActivity.class);
    }

    @Test
    public void theSelectionFollowsItsCarWhenRowsAreDeletedAndARefusedDeleteKeepsTheRow() throws Exception {
        addCar(user, "粤B12345", "奥迪", "A4L", "白色");
        addCar(user, "粤B67890", "丰田", "凯美瑞", "红色");
        String third = (String) addCar(user, "粤B24680", "本田", "雅阁", "黑色").get("carId");
        CarListActivity activity = open(CarListActivity.class, new Intent()).get();
        ListView list = openList(activity, 3);
        // Ticks the third car, then deletes the first row. The ticked car moves to row 1 and must
        // stay ticked.
        list.getChildAt(2).findViewById(R.id.rl_addcar).performClick();
        later(10);

        list.getChildAt(0).findViewById(R.id.iv_delete).performClick();
        waitFor(() -> list.getAdapter().getCount() == 2);
        assertEquals(R.drawable.ic_car_choose, icon(list, 1));
        activity.findViewById(R.id.btn_confirm).performClick();
        assertEquals(third, new JSONObject(OrderDataHelper.getInstance(app()).getCarJson()).getString("carId"));
        started(activity, UseCarTimeActivity.class);

        // Deletes the ticked car itself. Afterwards nothing is ticked, and confirming is refused.
        list.getChildAt(1).findViewById(R.id.iv_delete).performClick();
        waitFor(() -> list.getAdapter().getCount() == 1);
        activity.findViewById(R.id.btn_confirm).performClick();
        assertEquals("请选择车辆", toast());
        assertEquals(null, shadowOf(activity).getNextStartedActivity());

        aRefusedDeleteKeepsTheRow(list);
    }
}
