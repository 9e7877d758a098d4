/*
 * Tests the car location screen. It shows the GPS address from the order draft and the last used
 * address from ACache under "usualpoi", and it lists geocoder tips as the user types. On confirm,
 * a typed address is geocoded and checked against the service area. An accepted address is written
 * to the draft and to "usualpoi" before ServicesActivity opens.
 */
package net.tellafen.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.amap.api.services.geocoder.GeocodeSearch;

import java.util.List;

import net.tellafen.R;
import net.tellafen.helper.OrderDataHelper;
import net.tellafen.utils.ACache;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class CarPositionActivityTest extends WashTestSupport {
    private CarPositionActivity screen;
    private OrderDataHelper draft;

    private void open() {
        // The GPS address and coordinates are put into the draft before the activity is built,
        // because the screen reads them when it is created.
        loginAs(MOBILE);
        draft = OrderDataHelper.getInstance(app());
        draft.setGPSLocation("广东省深圳市福田区福华路88号", "114.06", "22.54");
        screen = Robolectric.buildActivity(CarPositionActivity.class).setup().get();
    }

    private String row(int position, int id) {
        ListView list = screen.findViewById(R.id.lv_location);
        return ((TextView) list.getChildAt(position).findViewById(id)).getText().toString();
    }

    private Intent confirm(String typed) {
        ((EditText) screen.findViewById(R.id.et_position)).setText(typed);
        // Clears earlier toasts so the wait below reacts only to a toast caused by this confirm.
        ShadowToast.reset();
        screen.findViewById(R.id.btn_confirm).performClick();
        waitFor(() -> shadowOf(screen).peekNextStartedActivity() != null || toast() != null);
        // Returns null when the confirm produced only a toast.
        return shadowOf(screen).getNextStartedActivity();
    }

    @Test
    public void theDetectedAddressTheLastUsedOneAndInputTipsShow() throws Exception {
        ACache.get(app()).put("usualpoi", "福田区华强北");
        open();
        assertEquals("广东省深圳市福田区福华路88号", ((TextView) screen.findViewById(R.id.tv_carlocation)).getText().toString());
        assertTrue(screen.findViewById(R.id.btn_confirm).isEnabled());
        assertEquals("福田区华强北", row(0, R.id.tv_location));

        geocoderFinds("市民中心", 22.543, 114.059);
        ((EditText) screen.findViewById(R.id.et_position)).setText("市民");
        waitFor(() -> row(0, R.id.tv_location).equals("市民中心"));
        assertEquals("福田区", row(0, R.id.tv_district));
        ListView list = screen.findViewById(R.id.lv_location);
        list.performItemClick(list.getChildAt(0), 0, 0);
        // Picking a tip fills the input with the tip's district followed by its name.
        assertEquals("福田区市民中心", ((EditText) screen.findViewById(R.id.et_position)).getText().toString());
    }

    @Test
    public void aTypedAddressInTheServiceAreaIsKeptAndTheServicesOpen() throws Exception {
        open();
        geocoderFinds("华强北", 22.54, 114.08);
        Intent next = confirm("华强北");

        assertEquals(ServicesActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("华强北", draft.getCarlocation());
        assertEquals("114.08", draft.getCarLocationX());
        assertEquals("22.54", draft.getCarLocationY());
        // The accepted address replaces the stored last used address.
        assertEquals("华强北", ACache.get(app()).getAsString("usualpoi"));
    }

    @Test
    public void anAddressOutsideTheServiceAreaIsRefused() throws Exception {
        open();
        geocoderFinds("大鹏街道", 22.70, 114.30);
        // Coordinates outside the service area start nothing and show a toast.
        assertNull(confirm("大鹏街道"));
        assertEquals("抱歉,您填写的区域不在服务区", toast());
    }

    @Test
    public void withNothingTypedTheDetectedAddressIsKept() {
        open();
        Intent next = confirm("");
        assertEquals(ServicesActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("114.06", draft.getCarLocationX());
        // With an empty input, the GPS longitude and address are used, and the address becomes the
        // new "usualpoi".
        assertEquals("广东省深圳市福田区福华路88号", ACache.get(app()).getAsString("usualpoi"));
    }

    @Test
    public void geocodingThatFailsOrFindsNothing() throws Exception {
        open();
        shadowOf(GeocodeSearch.getGeocoder(app())).setErrorMessage("offline");
        // When the geocoder reports an error, the network error string is toasted and nothing
        // starts.
        assertNull(confirm("华强北"));
        assertEquals(screen.getString(R.string.error_network), toast());

        shadowOf(GeocodeSearch.getGeocoder(app())).setErrorMessage(null);
        shadowOf(GeocodeSearch.getGeocoder(app())).setFromLocation(List.of());
        Intent next = confirm("无名路");
        assertEquals(screen.getString(R.string.no_result), toast());
        // A search that finds nothing still goes on, and the typed text is kept as the car
        // location.
        assertEquals(ServicesActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("无名路", draft.getCarlocation());
    }
}
