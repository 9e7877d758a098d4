/*
 * Covers the car-wash home screen and its map. Fixes are injected through geocoderFinds and
 * deviceFix, and the map's camera and markers are read from the map object's fields through field.
 * The tests check a fix inside and outside the service area, a drag that re-checks the map centre,
 * and the locate button that returns to the fix. They also check the current order's car and staff
 * panel, the paid-order banner brought by a new intent, and the wash button's path through log-in,
 * waiting for the fix, adding a car and picking a car.
 */
package net.tellafen.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RatingBar;

import com.amap.api.maps2d.MapView;
import com.amap.api.maps2d.model.CameraPosition;

import java.util.List;

import net.tellafen.R;
import net.tellafen.helper.OrderDataHelper;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import server.Server;

public class HomeActivityTest extends WashTestSupport {
    /**
     * The controller is kept so tests can drive lifecycle steps and new intents after open.
     */
    private ActivityController<HomeActivity> controller;
    private HomeActivity home;

    private void open() {
        controller = Robolectric.buildActivity(HomeActivity.class).setup();
        home = controller.get();
    }

    private View view(int id) {
        return home.findViewById(id);
    }

    private CameraPosition camera() {
        // Reads the map's field named camera, so this depends on that field's name and on it
        // holding a CameraPosition.
        return (CameraPosition) field(((MapView) view(R.id.map)).getMap(), "camera");
    }

    /** The resource ids of the markers' icons. */
    private List<Object> markerIcons() {
        // Each icon is read two fields deep, and the list keeps marker order, so comparing it with
        // List.of checks both the count and the order.
        return ((List<?>) field(((MapView) view(R.id.map)).getMap(), "markers")).stream()
                .map(m -> field(field(m, "icon"), "resourceId")).toList();
    }

    private void fixInTheArea() throws Exception {
        geocoderFinds("福华路88号", 22.54, 114.06);
        open();
        waitForReplies(); // the default point's check (not available) comes before the fix's
        deviceFix(22.54, 114.06);
        // Both the address text and a visible wash button are awaited, so the fix's own
        // availability reply has been applied and not only the geocode.
        waitFor(() -> text(home, R.id.tv_car_address).length() > 0 && view(R.id.iv_ineedwash).getVisibility() == View.VISIBLE);
        // This drains the replies still pending after the fix before the tests look at the camera
        // and markers.
        waitForReplies();
    }

    @Test
    public void aFixInTheServiceAreaShowsThePositionTheWashButtonAndTheStaff() throws Exception {
        fixInTheArea();

        // With a tolerance of 1e-9, the camera must be centred exactly on the fix.
        assertEquals(22.54, camera().target.latitude, 1e-9);
        assertEquals(114.06, camera().target.longitude, 1e-9);
        assertEquals("福田区福华路88号附近", text(home, R.id.tv_car_address));
        assertEquals(List.of(R.drawable.marker_free, R.drawable.marker_free), markerIcons());
        assertTrue(view(R.id.fl_noservice).getVisibility() != View.VISIBLE);
        assertTrue(view(R.id.fl_loading).getVisibility() != View.VISIBLE);
    }

    @Test
    public void aFixOutsideTheServiceAreaShowsTheNoServiceMessage() throws Exception {
        geocoderFinds("大鹏街道", 22.70, 114.30);
        open();
        deviceFix(22.70, 114.30);
        waitFor(() -> view(R.id.fl_noservice).getVisibility() == View.VISIBLE);

        assertEquals("您所在的区域暂未开通服务,敬请期待", text(home, R.id.tv_info));
        assertEquals(View.GONE, view(R.id.iv_ineedwash).getVisibility());
        assertEquals(List.of(), markerIcons());
    }

    @Test
    public void draggingTheMapRechecksTheCentreAndTheLocateButtonGoesBackToTheFix() throws Exception {
        fixInTheArea();
        // The geocoder answer for the drag's destination is set before the drag, so the centre's
        // lookup finds it.
        geocoderFinds("沙头角", 22.55, 114.15);

        MapView mapView = (MapView) view(R.id.map);
        long t = SystemClock.uptimeMillis();
        // Moving the finger from x 500 to x -500 pulls the map left, so the centre moves east. The
        // longitude check past 114.14 confirms this.
        mapView.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 500, 500, 0));
        mapView.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, -500, 500, 0));
        mapView.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, -500, 500, 0));
        waitFor(() -> text(home, R.id.tv_car_address).equals("福田区沙头角附近")
                && view(R.id.fl_noservice).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, view(R.id.iv_ineedwash).getVisibility());
        assertTrue(camera().target.longitude > 114.14);

        // The locate button recentres on the device fix, which brings back the wash button and the
        // original coordinates.
        view(R.id.btn_location).performClick();
        waitFor(() -> view(R.id.iv_ineedwash).getVisibility() == View.VISIBLE);
        assertEquals(114.06, camera().target.longitude, 1e-9);
        assertEquals(22.54, camera().target.latitude, 1e-9);
    }

    @Test
    public void theLastCarAndTheCurrentOrdersStaffShowAndCheckOrderOpensIt() throws Exception {
        Server.User u = freshUser();
        JSONObject order = placeOrder(addCar(u), "2", true);
        open();
        // The sliding panel shows only once the order reply has arrived, so the car and staff
        // fields are read after it.
        waitFor(() -> view(R.id.sd_sliding).getVisibility() == View.VISIBLE);

        assertEquals(View.VISIBLE, view(R.id.rl_mid).getVisibility());
        assertEquals("粤B12345", text(home, R.id.tv_homecarnum));
        assertEquals("张师傅", text(home, R.id.tv_staffname));
        assertEquals("007", text(home, R.id.tv_staffid));
        assertEquals("4.5分", text(home, R.id.tv_ratingnum));
        assertEquals(4.5f, ((RatingBar) view(R.id.rating_rate)).getRating(), 0);

        view(R.id.tv_checkorder1).performClick();
        Intent started = started(home, OrderItemActivity.class);
        assertEquals("30", started.getStringExtra("orderstatus"));
        assertEquals(order.getString("orderId"), started.getStringExtra("orderid"));
    }

    @Test
    public void comingBackFromAPaidOrderShowsItsSnUntilDismissed() {
        open();
        // newIntent hands the order number and the success flag to the running activity instead of
        // a new instance.
        controller.newIntent(new Intent(home, HomeActivity.class).putExtra("sn", "202612200001").putExtra("orderSuc", true));

        assertEquals(View.VISIBLE, view(R.id.rl_ordersuc).getVisibility());
        assertEquals("202612200001", text(home, R.id.tv_homsn));
        view(R.id.btn_iknow).performClick();
        assertEquals(View.GONE, view(R.id.rl_ordersuc).getVisibility());
    }

    @Test
    public void iNeedAWashAsksToLogInThenToWaitForTheFix() {
        open();
        // While logged out, the wash button only opens the log-in screen.
        view(R.id.iv_ineedwash).performClick();
        started(home, LoginActivity.class);

        loginAs(MOBILE);
        // Logged in but without a fix, the tap shows a wait toast and starts nothing.
        view(R.id.iv_ineedwash).performClick();
        assertEquals("请等待定位~", toast());
        assertNull(shadowOf(home).getNextStartedActivity());
    }

    @Test
    public void iNeedAWashAddsACarFirstThenListsTheCars() throws Exception {
        Server.User u = freshUser();
        fixInTheArea();

        view(R.id.iv_ineedwash).performClick();
        Intent started = started(home, AddCarInfoActivity.class);
        assertEquals(10, started.getIntExtra("hometo", -1));
        // The shared draft holds the fix's geocoded city, district and full address, with the
        // longitude in GPSX and the latitude in CarLocationY.
        OrderDataHelper draft = OrderDataHelper.getInstance(app());
        assertEquals("深圳市", draft.getCity());
        assertEquals("福田区", draft.getDistrict());
        assertEquals("广东省深圳市福田区福华路88号", draft.getGPSLocation());
        assertEquals("114.06", draft.getGPSX());
        assertEquals("22.54", draft.getCarLocationY());

        addCar(u);
        // Pausing and resuming makes the screen load the new car, after which the middle panel
        // shows and the button leads to the car list.
        controller.pause().resume();
        waitFor(() -> view(R.id.rl_mid).getVisibility() == View.VISIBLE);
        view(R.id.iv_ineedwash).performClick();
        started(home, CarListActivity.class);
    }
}
