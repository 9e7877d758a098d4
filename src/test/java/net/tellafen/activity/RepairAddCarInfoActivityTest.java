/*
 * Drives the repair add-car form end to end. Each test opens RepairAddCarInfoActivity, walks
 * through the picker screens it starts by building each next activity and handing its result back,
 * then confirms. It then checks the toast, the activity result and the car the test server stored.
 * Data moves between screens through intents and the ACache store, which the second and third
 * tests fill before opening the form. The form either adds a car when opened with isAdd, or reads
 * a car already described in the cache when the intent arrives later with misAdd.
 */
package net.tellafen.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import java.util.Map;

import net.tellafen.R;
import net.tellafen.customview.CustomTitleView;
import net.tellafen.utils.ACache;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

public class RepairAddCarInfoActivityTest extends CarsTestBase {

    /**
     * Taps the colour row, builds the picker it started, clicks the row at position and hands the
     * picker's result back to the form. From the stored cars, position 0 gives 白色 (white) and
     * position 1 gives 黑色 (black).
     */
    private static void pickColour(Activity form, int position) {
        form.findViewById(R.id.rl_choose_color).performClick();
        ChooseColorActivity colours = openNext(form, ChooseColorActivity.class).get();
        clickItem(colours.findViewById(R.id.lv_colors), position);
        handBack(form, colours);
    }

    @Test
    public void aRepairCarIsAddedWithAllItsDetails() throws Exception {
        // The isAdd extra puts the form in add mode, so tapping the brand starts the brand picker.
        ActivityController<RepairAddCarInfoActivity> controller =
                open(RepairAddCarInfoActivity.class, new Intent().putExtra("isAdd", true));
        RepairAddCarInfoActivity form = controller.get();
        form.findViewById(R.id.tv_choose_brand).performClick();
        RepairCarBrandActivity brands = openNext(form, RepairCarBrandActivity.class).get();
        // The positions 1, 1, 0 choose the brand, series and model that the summary text asserted
        // after saving expects.
        pickModel(brands, 1, 1, 0);
        ActivityController<CarDetailActivity> detail = openNext(brands, CarDetailActivity.class);
        CarDetailActivity details = detail.get();
        // Reached while adding rather than completing a car, the detail screen keeps its
        // completion panel hidden.
        assertEquals(View.GONE, details.findViewById(R.id.ll_completion).getVisibility());

        // The positions 1, 0, 1 pick the displacement, year and version, which show as 2.4L and
        // 2014年 below.
        pickDetails(detail, 1, 0, 1);
        assertEquals(View.VISIBLE, details.findViewById(R.id.tv_save).getVisibility());
        assertEquals("2.4L", text(details, R.id.tv_capacity));
        assertEquals("2014年", text(details, R.id.tv_date));
        ((EditText) details.findViewById(R.id.et_kilo)).setText("12000");
        ((CustomTitleView) details.findViewById(R.id.customTitle)).getIv_right_button().performClick();
        // The detail screen starts the form again instead of returning a result, so its started
        // intent is passed to the existing form through newIntent. That is how the chosen car's
        // summary reaches tv_choose_brand.
        controller.newIntent(shadowOf(details).getNextStartedActivity());
        assertEquals("本田雅阁 2.4L 2014", text(form, R.id.tv_choose_brand));

        form.findViewById(R.id.tv_provience).performClick();
        ChooseProvienceActivity provinces = openNext(form, ChooseProvienceActivity.class).get();
        // Province position 1 gives the plate prefix 沪 seen in the stored number.
        clickItem(provinces.findViewById(R.id.gv_proviences), 1);
        handBack(form, provinces);
        ((EditText) form.findViewById(R.id.et_number)).setText("C55555");
        pickColour(form, 1);
        // The photo makes the stored car's image field non-empty, as checked at the end.
        takePhoto(form);

        form.findViewById(R.id.btn_confirm).performClick();
        // Saving waits on the server, and the form finishes only after a successful reply, so this
        // waits for the upload too.
        waitFor(form::isFinishing);

        assertEquals("添加成功", toast());
        assertEquals(Activity.RESULT_OK, shadowOf(form).getResultCode());
        // The expected text holds the listed fields in order, separated by spaces: the mileage
        // comes from the typed et_kilo value and fixable is true for a car added here.
        Map<String, Object> car = assertCar("沪C55555 本田 雅阁 黑色 2.4L 2014 2014款 2.4L 豪华版 12000 true", "number",
                "brand", "model", "color", "displacement", "year", "version", "mileage", "fixable");
        assertFalse(((String) car.get("image")).isEmpty());
    }

    @Test
    public void fromTheHomeScreenTheCarGoesOnToTheMechanicsOnceComplete() {
        // Without isAdd the form takes brand, model, capacity, date, version and kilometre from
        // these cache keys.
        ACache cache = ACache.get(app());
        String[] details = {"carbrand", "丰田", "carmodel", "凯美瑞", "capacity", "2.0L", "cardate", "2015",
                "carversion", "2015款 2.0L 领先版", "kilometre", "500"};
        // The array alternates key and value, so it is walked two at a time: i is the key and i +
        // 1 its value.
        for (int i = 0; i < details.length; i += 2) {
            cache.put(details[i], details[i + 1]);
        }
        ActivityController<RepairAddCarInfoActivity> controller = open(RepairAddCarInfoActivity.class, new Intent());
        RepairAddCarInfoActivity form = controller.get();
        // The misAdd extra arrives after creation through newIntent, as it does when the home
        // screen returns to this form.
        controller.newIntent(new Intent(app(), RepairAddCarInfoActivity.class).putExtra("misAdd", true));
        form.findViewById(R.id.btn_confirm).performClick();
        // No colour has been chosen yet, so confirming is refused with the fill-everything-in
        // toast.
        assertEquals("请将信息填写完整", toast());

        pickColour(form, 2);
        form.findViewById(R.id.btn_confirm).performClick();
        // Success here starts the next screen instead of finishing, so the test waits on a started
        // activity.
        waitFor(() -> shadowOf(form).peekNextStartedActivity() != null);

        started(form, DakaListActivity.class);
        // No plate digits were typed, so the stored number is only the default prefix 粤B.
        Map<String, Object> car = assertCar("粤B true", "number", "fixable");
        // The new car's id is cached under carId for the screen that follows.
        assertEquals(car.get("carId"), cache.getAsString("carId"));
        assertFalse(form.isFinishing());
    }

    @Test
    public void aPhotoOver5MBIsRefusedAndNotUploadedAlsoWhenTheFormIsRecreatedMeanwhile() throws Exception {
        ACache.get(app()).put("carbrand", "丰田");
        ACache.get(app()).put("carmodel", "凯美瑞");
        ActivityController<RepairAddCarInfoActivity> controller =
                open(RepairAddCarInfoActivity.class, new Intent().putExtra("isAdd", true));
        // Opened with isAdd, then told misAdd, so the brand and model come from the cache.
        controller.newIntent(new Intent(app(), RepairAddCarInfoActivity.class).putExtra("misAdd", true));
        pickColour(controller.get(), 0);
        takePhoto(controller.get());

        // The over-5MB photo result is delivered before the recreate, to the first instance.
        AddCarInfoActivityTest.photoOver5MB(controller.get());
        // The recreated form must still report the refused photo and show no image.
        RepairAddCarInfoActivity form = controller.recreate().get();
        assertEquals("图片过大,请重新选择", toast());
        assertEquals(View.GONE, form.findViewById(R.id.iv_car_image).getVisibility());
        // Delivering the same oversized result again to the new instance must also be refused.
        shadowOf(form).receiveResult(AddCarInfoActivityTest.photoOver5MB(form), Activity.RESULT_OK, null);
        form.findViewById(R.id.btn_confirm).performClick();
        waitFor(form::isFinishing);

        assertEquals("添加成功", toast());
        // The empty last field is the image: neither oversized photo was uploaded, and the
        // trailing space separates it.
        assertCar("粤B 丰田 凯美瑞 白色 ", "number", "brand", "model", "color", "image");
    }
}
