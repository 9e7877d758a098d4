/*
 * Tests the car detail form. The first test starts from a repair car list whose only car lacks
 * details. It picks displacement, year and version through the chained picker screens and changes
 * the year. It then checks that a save without mileage is refused and that the full save is stored
 * on the server, after which the list reloads and moves on. The other tests cover a save with
 * nothing picked and an update the server refuses.
 */
package net.tellafen.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import net.tellafen.R;
import net.tellafen.customview.CustomTitleView;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

public class CarDetailActivityTest extends CarsTestBase {

    @Test
    public void anIncompleteRepairCarIsCompletedAndThenGoesOn() {
        String carId = (String) addCar(user, "粤B11111", "奥迪", "A4L", "白色").get("carId");
        RepairCarListActivity list = open(RepairCarListActivity.class, new Intent()).get();
        ListView rows = list.findViewById(R.id.lv_car_list);
        waitFor(() -> rows.getAdapter() != null && rows.getAdapter().getCount() == 1);
        list.findViewById(R.id.btn_confirm).performClick();
        ActivityController<CarDetailActivity> detail = openNext(list, CarDetailActivity.class);
        CarDetailActivity details = detail.get();
        // Visible only while the car is still missing details.
        assertEquals(View.VISIBLE, details.findViewById(R.id.ll_completion).getVisibility());

        // Picks the first displacement, the second year and the first version. The chained pickers
        // hand the choice back through newIntent.
        pickDetails(detail, 0, 1, 0);
        assertEquals("2016年", text(details, R.id.tv_date));
        details.findViewById(R.id.rl_cardate).performClick();
        CarFactoryDateActivity years = openNext(details, CarFactoryDateActivity.class).get();
        // Reopening only the year picker and choosing its first row replaces the year chosen
        // before.
        clickItem(loaded(years, R.id.lv_date), 0);
        assertTrue(years.isFinishing());
        handBack(details, years);
        assertEquals("2015年", text(details, R.id.tv_date));

        View save = ((CustomTitleView) details.findViewById(R.id.customTitle)).getIv_right_button();
        save.performClick();
        // The save is refused on the client while mileage is empty, and the screen stays open.
        assertEquals("请补全您的车辆详情~", toast());
        assertFalse(details.isFinishing());
        ((EditText) details.findViewById(R.id.et_kilo)).setText("8000");
        save.performClick();
        waitFor(details::isFinishing);

        assertEquals("你要更新的carId是:" + carId, toast());
        // The server's first car now holds the picked displacement, year and version, the typed
        // mileage, and fixable set to true.
        assertCar("1.8T 2015 2016款 1.8T 舒适型 8000 true", "displacement", "year", "version", "mileage", "fixable");

        // Keeps a reference to the current adapter, so that a new adapter object shows the list
        // reloaded after the result came back.
        Object before = rows.getAdapter();
        handBack(list, details);
        waitFor(() -> rows.getAdapter() != before);
        list.findViewById(R.id.btn_confirm).performClick();
        started(list, DakaListActivity.class);
    }

    @Test
    public void savingNeedsADisplacementAndAYear() {
        // The form is created with an empty intent and then receives a newIntent with "misAdd", so
        // no displacement or year was ever picked.
        ActivityController<CarDetailActivity> detail = open(CarDetailActivity.class, new Intent());
        // shown as the version list shows it, but with no displacement or year picked in this install
        detail.newIntent(new Intent(app(), CarDetailActivity.class).putExtra("misAdd", true));
        CarDetailActivity details = detail.get();
        ((EditText) details.findViewById(R.id.et_kilo)).setText("8000");
        ((CustomTitleView) details.findViewById(R.id.customTitle)).getIv_right_button().performClick();

        assertEquals("请补全您的车辆详情~", toast());
        assertNull(shadowOf(details).getNextStartedActivity());
    }

    @Test
    public void aRefusedUpdateKeepsTheScreenAndSaysWhy() {
        addCar(user, "粤B11111", "奥迪", "A4L", "白色");
        RepairCarListActivity list = open(RepairCarListActivity.class, new Intent()).get();
        loaded(list, R.id.lv_car_list);
        list.findViewById(R.id.btn_confirm).performClick();
        ActivityController<CarDetailActivity> detail = openNext(list, CarDetailActivity.class);
        CarDetailActivity details = detail.get();
        pickDetails(detail, 0, 1, 0);
        ((EditText) details.findViewById(R.id.et_kilo)).setText("8000");

        // Removes the user's token on the server only. The app still sends it, and the server
        // answers with a login error.
        forgetToken();
        ((CustomTitleView) details.findViewById(R.id.customTitle)).getIv_right_button().performClick();
        waitForReplies();

        assertEquals("请先登录", toast());
        assertFalse(details.isFinishing());
        // The refused save never sets a result, so the code stays at the default RESULT_CANCELED.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(details).getResultCode());
    }
}
