/*
 * Tests the add-car form. Its province, brand and model, and colour pickers each open as a
 * separate activity and hand their choice back. A photo comes from the camera or the gallery, and
 * confirm stores the car on the in-process server. Opened with isAdd, the form finishes with
 * RESULT_OK. Opened with hometo, it records the car for the order and starts UseCarTimeActivity.
 * Cancelling a picker ends the whole form, while a picker's back arrow keeps it open. Photos over
 * 5 MB are refused, even when the form is recreated in between. Screens are opened, results passed
 * back and stored cars checked through helpers inherited from CarsTestBase.
 */
package net.tellafen.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Map;

import net.tellafen.R;
import net.tellafen.classbean.UserBean;
import net.tellafen.helper.OrderDataHelper;
import net.tsz.afinal.FinalDb;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

public class AddCarInfoActivityTest extends CarsTestBase {

    /** Brand and model from the A–Z list; the colour picker then opens by itself. */
    private static ChooseColorActivity pickBrand(AddCarInfoActivity form, int group, int child, int model) {
        form.findViewById(R.id.tv_choose_brand).performClick();
        CarBrandActivity brands = openNext(form, CarBrandActivity.class).get();
        // group, child and model are list positions: (1, 1, 0) gives 本田 雅阁, (0, 0, 1) 奥迪 Q5 and
        // (0, 0, 0) 奥迪 A4L in the tests below.
        pickModel(brands, group, child, model);
        handBack(form, brands);
        // No click is needed here; the colour picker is expected to be started once the brand
        // comes back.
        return openNext(form, ChooseColorActivity.class).get();
    }

    /** The camera is opened (in this form or the repair one) and writes a photo just over the 5 MB they take. */
    static Intent photoOver5MB(Activity form) throws Exception {
        form.findViewById(R.id.btn_camera).performClick();
        Intent camera = shadowOf(form).getNextStartedActivity();
        File photo = new File(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
        // Pads the PNG with zeros to 5,242,881 bytes, one over 5 MB.
        Files.write(photo.toPath(), Arrays.copyOf(png(), 5 * 1024 * 1024 + 1));
        return camera;
    }

    @Test
    public void aCarWithItsPlateBrandColourAndCameraPhotoIsStored() throws Exception {
        AddCarInfoActivity form = open(AddCarInfoActivity.class, new Intent().putExtra("isAdd", true)).get();
        // The province and number fields together read 粤B when the form opens.
        assertEquals("粤B", text(form, R.id.tv_provience) + text(form, R.id.et_number));

        form.findViewById(R.id.tv_provience).performClick();
        ChooseProvienceActivity provinces = openNext(form, ChooseProvienceActivity.class).get();
        assertEquals(View.GONE, provinces.findViewById(R.id.iv_cancle).getVisibility());
        // Province item 0 leads to the stored number 京A12345.
        clickItem(provinces.findViewById(R.id.gv_proviences), 0);
        handBack(form, provinces);
        ((EditText) form.findViewById(R.id.et_number)).setText("A12345");

        ChooseColorActivity colours = pickBrand(form, 1, 1, 0);
        assertEquals("本田 雅阁", text(form, R.id.tv_choose_brand));
        // Item 4 is stored as 红色, the same position it has in CarColorUtil's names.
        clickItem(colours.findViewById(R.id.lv_colors), 4);
        handBack(form, colours);
        assertEquals(View.VISIBLE, form.findViewById(R.id.color_tag).getVisibility());

        takePhoto(form);

        form.findViewById(R.id.btn_confirm).performClick();
        waitFor(form::isFinishing);

        assertEquals("添加成功", toast());
        assertEquals(Activity.RESULT_OK, shadowOf(form).getResultCode());
        Map<String, Object> car = assertCar("京A12345 本田 雅阁 红色", "number", "brand", "model", "color");
        synchronized (server) {
            // The server keeps the upload under the image name plus "-250x250", and its bytes must
            // match a freshly made png().
            assertArrayEquals(png(), server.uploads.get(car.get("image") + "-250x250"));
        }
    }

    @Test
    public void fromTheWashFlowATypedColourAndAGalleryPhotoGoOnToTheTime() throws Exception {
        // With hometo 10 instead of isAdd, confirm goes on to the time screen and the form stays
        // open.
        AddCarInfoActivity form = open(AddCarInfoActivity.class, new Intent().putExtra("hometo", 10)).get();
        ChooseColorActivity colours = pickBrand(form, 0, 0, 1);
        ListView list = colours.findViewById(R.id.lv_colors);
        // Position 10 is the row after the ten named colours and holds the typed-colour field; the
        // row is fetched again after each click to see its new state.
        View other = list.getAdapter().getView(10, null, list);
        other.findViewById(R.id.btn_other).performClick();
        other = list.getAdapter().getView(10, null, list);
        assertEquals(View.VISIBLE, other.findViewById(R.id.et_other_color).getVisibility());
        other.findViewById(R.id.btn_confirm).performClick();
        // Confirming with the typed colour empty is refused with a toast.
        assertEquals("颜色不能为空", toast());
        ((EditText) other.findViewById(R.id.et_other_color)).setText("橙色");
        other.findViewById(R.id.btn_confirm).performClick();
        handBack(form, colours);

        form.findViewById(R.id.tv_choose_photo).performClick();
        form.findViewById(R.id.btn_album).performClick();
        Intent chooser = shadowOf(form).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // A content Uri served by the shadow resolver, so the picture can only be read as a
        // stream, not as a path.
        Uri picked = Uri.parse("content://media/external/images/media/7");
        shadowOf(app().getContentResolver()).registerInputStream(picked, new ByteArrayInputStream(png()));
        shadowOf(form).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(picked));
        assertEquals(View.VISIBLE, form.findViewById(R.id.iv_car_image).getVisibility());

        form.findViewById(R.id.btn_confirm).performClick();
        // Waits for the next screen to be started, since the form does not finish here.
        waitFor(() -> shadowOf(form).peekNextStartedActivity() != null);

        // The number is just 粤B because none was typed.
        Map<String, Object> car = assertCar("粤B 奥迪 Q5 橙色", "number", "brand", "model", "color");
        // The order helper holds the new car's JSON, and its carId must match the server's.
        assertEquals(car.get("carId"), new JSONObject(OrderDataHelper.getInstance(app()).getCarJson()).getString("carId"));
        started(form, UseCarTimeActivity.class);
        assertFalse(form.isFinishing());
    }

    @Test
    public void confirmNeedsEveryFieldAndALogin() {
        AddCarInfoActivity form = open(AddCarInfoActivity.class, new Intent().putExtra("isAdd", true)).get();
        form.findViewById(R.id.btn_confirm).performClick();
        assertEquals("请将信息填写完整", toast());

        ChooseColorActivity colours = pickBrand(form, 0, 0, 0);
        clickItem(colours.findViewById(R.id.lv_colors), 0);
        handBack(form, colours);
        // With the token unknown to the server, confirm shows 请先登录; once the stored user is also
        // deleted, confirm goes straight to login. Neither attempt stores a car.
        forgetToken();
        form.findViewById(R.id.btn_confirm).performClick();
        waitFor(() -> "请先登录".equals(toast()));

        FinalDb.create(app()).deleteAll(UserBean.class);
        form.findViewById(R.id.btn_confirm).performClick();
        started(form, LoginActivity.class);
        assertTrue(cars().isEmpty());
    }

    @Test
    public void cancellingAPickerEndsTheWholeFlowButBackKeepsTheForm() {
        AddCarInfoActivity form = open(AddCarInfoActivity.class, new Intent()).get();
        form.findViewById(R.id.rl_choose_color).performClick();
        ChooseColorActivity colours = openNext(form, ChooseColorActivity.class).get();
        // The colour picker's back arrow is a plain back: the form stays open with no colour
        // chosen.
        colours.findViewById(R.id.iv_back).performClick();
        handBack(form, colours);
        assertFalse(form.isFinishing());
        assertEquals("", text(form, R.id.tv_choose_color));

        form.findViewById(R.id.tv_provience).performClick();
        ChooseProvienceActivity provinces = openNext(form, ChooseProvienceActivity.class).get();
        provinces.findViewById(R.id.iv_cancle).performClick();
        handBack(form, provinces);

        assertTrue(form.isFinishing());
        // A cancelled picker sets OrderDataHelper's isCancel and ends the form without starting
        // anything.
        assertTrue(OrderDataHelper.getInstance(app()).isCancel);
        assertNull(shadowOf(form).getNextStartedActivity());
    }

    @Test
    public void aPhotoOver5MBIsRefusedAndNotUploadedAlsoWhenTheFormIsRecreatedMeanwhile() throws Exception {
        ActivityController<AddCarInfoActivity> controller = open(AddCarInfoActivity.class, new Intent().putExtra("isAdd", true));
        AddCarInfoActivity form = controller.get();
        ChooseColorActivity colours = pickBrand(form, 0, 0, 0);
        clickItem(colours.findViewById(R.id.lv_colors), 0);
        handBack(form, colours);
        takePhoto(form);

        photoOver5MB(form);
        // The form is recreated while the oversize camera shot is pending; the refusal toast still
        // shows and no picture is displayed.
        form = controller.recreate().get();
        assertEquals("图片过大,请重新选择", toast());
        assertEquals(View.GONE, form.findViewById(R.id.iv_car_image).getVisibility());
        // A second oversize shot delivered to the new form is refused as well.
        shadowOf(form).receiveResult(photoOver5MB(form), Activity.RESULT_OK, null);
        form.findViewById(R.id.btn_confirm).performClick();
        waitFor(form::isFinishing);

        assertEquals("添加成功", toast());
        // The photo taken before is dropped too, so the stored image field is empty, hence the
        // trailing space.
        assertCar("粤B 奥迪 A4L 白色 ", "number", "brand", "model", "color", "image");
    }

    @Test
    public void cancellingTheBrandPickerOpensNoColourPicker() {
        AddCarInfoActivity form = open(AddCarInfoActivity.class, new Intent()).get();
        form.findViewById(R.id.tv_choose_brand).performClick();
        CarBrandActivity brands = openNext(form, CarBrandActivity.class).get();
        brands.findViewById(R.id.iv_cancle).performClick();
        handBack(form, brands);

        // Cancelling the brand picker ends the form at once, and the colour picker is never
        // started.
        assertTrue(form.isFinishing());
        assertNull(shadowOf(form).getNextStartedActivity());
    }
}
