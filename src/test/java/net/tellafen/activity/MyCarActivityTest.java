/*
 * Tests the car list screen using CarsTestBase's user, open, cars and aRefusedDeleteKeepsTheRow.
 * Cars are added on the server, then the rows are checked field by field, and a row's delete
 * button removes the car on the server. A car added through the add screen reloads the list on
 * RESULT_OK. A logged-out start opens the log-in screen and lists the cars once the user logs in.
 */
package net.tellafen.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ImageView;
import android.widget.ListView;

import net.tellafen.R;
import net.tellafen.classbean.UserBean;
import net.tsz.afinal.FinalDb;

import org.junit.Test;

public class MyCarActivityTest extends CarsTestBase {

    @Test
    public void listsTheUsersCarsAndDeletesASwipedOne() {
        addCar(user, "粤B12345", "奥迪", "A4L", "白色", "image", "/uploads/my-car.png");
        addCar(user, "京A54321", "本田", "雅阁", "黑色");
        MyCarActivity activity = open(MyCarActivity.class, new Intent()).get();
        ListView list = activity.findViewById(R.id.lv_car_list);
        waitFor(() -> list.getAdapter() != null);
        // populateItems makes the list create its row views, so getChildAt works without a real
        // layout pass.
        shadowOf(list).populateItems();

        assertEquals("我的车辆列表", text(activity, R.id.tv_title));
        assertEquals(2, list.getChildCount());
        assertEquals("粤B12345", rowText(list, 0, R.id.tv_car_num));
        assertEquals("奥迪 A4L", rowText(list, 0, R.id.tv_car_brand));
        assertEquals("白色", rowText(list, 0, R.id.tv_car_color));
        ImageView picture = list.getChildAt(0).findViewById(R.id.iv_car_image);
        // The car picture loads asynchronously from the upload path given to addCar, so it is
        // awaited.
        waitFor(() -> picture.getDrawable() != null);

        list.getChildAt(0).findViewById(R.id.iv_delete).performClick();
        waitFor(() -> list.getAdapter().getCount() == 1);
        // The server keeps only the other car, so the delete reached the server and not just the
        // adapter.
        assertEquals(1, cars().size());
        assertEquals("京A54321", cars().get(0).get("number"));
    }

    @Test
    public void aCarAddedFromHereReloadsTheList() {
        MyCarActivity activity = open(MyCarActivity.class, new Intent()).get();
        ListView list = activity.findViewById(R.id.lv_car_list);
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 0);

        activity.findViewById(R.id.iv_add_car).performClick();
        Intent add = started(activity, AddCarInfoActivity.class);
        assertTrue(add.getBooleanExtra("isAdd", false));

        // The car is added on the server before the result is delivered, so the reload triggered
        // by RESULT_OK finds it.
        addCar(user, "沪C11111", "大众", "帕萨特", "银色");
        shadowOf(activity).receiveResult(add, MyCarActivity.RESULT_OK, null);
        waitFor(() -> list.getAdapter().getCount() == 1);
    }

    @Test
    public void loggedOutItOpensTheLoginScreenAndListsTheCarsOnceLoggedIn() {
        // Deleting every UserBean leaves the app without a logged-in user.
        FinalDb.create(app()).deleteAll(UserBean.class);
        addCar(user);
        MyCarActivity activity = open(MyCarActivity.class, new Intent()).get();
        Intent login = started(activity, LoginActivity.class);

        loginAs(user.mobile);
        // A cancelled result still refreshes the list once the user is logged in, so the screen
        // acts on the log-in state and not on the result code.
        shadowOf(activity).receiveResult(login, Activity.RESULT_CANCELED, null);
        ListView list = activity.findViewById(R.id.lv_car_list);
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1);

        aRefusedDeleteKeepsTheRow(list);
    }
}
