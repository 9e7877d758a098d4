/*
 * Shared base for the wash-order tests. Before each test it drops OrderDataHelper's cached
 * instance and grants location permissions. Helpers feed the shadow geocoder a fixed address and
 * the shadow LocationManager a GPS fix, and read the server's last wash order. Other helpers call
 * the server's HTTP endpoints directly with the logged-in user's token, so orders can be placed
 * and paid without the UI. field() reads private fields by reflection for objects that expose no
 * getter.
 */
package net.tellafen.activity;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.location.Address;
import android.location.Location;
import android.location.LocationManager;

import com.amap.api.services.geocoder.GeocodeSearch;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.tellafen.AppTestBase;
import net.tellafen.helper.CommonTools;
import net.tellafen.helper.OrderDataHelper;

import org.json.JSONObject;
import org.junit.Before;

import server.OrderRoutes;

/** What the wash screens' tests share: a fresh order draft, the device's fix and geocoder, orders. */
public abstract class WashTestSupport extends AppTestBase {
    static final String MOBILE = "13800000000"; // the seed user: coupons, and seed orders

    /** Each test gets a fresh order draft. */
    @Before
    public void freshDraft() {
        // Clearing the static instance makes the next getInstance create a new helper object, so
        // per-instance fields such as isCancel start over. Stored draft values may still be read
        // back, as OrderDataHelperTest shows.
        OrderDataHelper.instance = null;
        // Granted up front so screens needing location get it without a permission prompt.
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    /** The device's geocoder answers every lookup with this address (in Shenzhen's Futian district). */
    void geocoderFinds(String street, double lat, double lng) throws Exception {
        Address a = new Address(Locale.CHINA);
        a.setAdminArea("广东省");
        a.setLocality("深圳市");
        a.setSubLocality("福田区");
        a.setFeatureName(street);
        a.setAddressLine(0, "广东省深圳市福田区" + street);
        a.setLatitude(lat);
        a.setLongitude(lng);
        // The Geocoder obtained through GeocodeSearch.getGeocoder answers every reverse lookup
        // with this one address, through Robolectric's shadow.
        shadowOf(GeocodeSearch.getGeocoder(app())).setFromLocation(List.of(a));
    }

    void deviceFix(double lat, double lng) {
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lng);
        l.setTime(System.currentTimeMillis());
        // Robolectric's shadow makes this the last known GPS location and passes it to registered
        // listeners.
        shadowOf(app().getSystemService(LocationManager.class)).simulateLocation(l);
    }

    /** The wash order stored last (the seed's come first). */
    static OrderRoutes.WashOrder lastOrder() {
        List<OrderRoutes.WashOrder> all = server.washOrders;
        // Returns the newest order, because the seed's orders come first. If there are no orders,
        // get(-1) throws IndexOutOfBoundsException.
        return all.get(all.size() - 1);
    }

    /** Posts a form to the server as the logged-in user would, and gives the reply's result. */
    JSONObject post(String path, String form) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + server.port() + path).openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        // The token comes from the login the test made, so the server treats the call as coming
        // from that user.
        c.setRequestProperty("x-token", CommonTools.getUserToken(app()));
        try (OutputStream out = c.getOutputStream()) {
            out.write(form.getBytes(StandardCharsets.UTF_8));
        }
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        try (InputStream in = c.getInputStream()) {
            // HttpURLConnection throws on an error status here, so a refused call fails the test
            // instead of returning a body.
            in.transferTo(body);
        }
        // Only the reply's result object is returned; a reply without one throws JSONException.
        return new JSONObject(body.toString("UTF-8")).getJSONObject("result");
    }

    /** An order placed (and, when paid, paid by Alipay) through the server's own endpoints. */
    JSONObject placeOrder(Map<String, Object> car, String serviceId, boolean paid) throws Exception {
        // The car map only needs a carId entry, while the address, coordinates and start time are
        // fixed. The result carries the orderId that the payment calls use.
        JSONObject o = post("/api/2.0/order-insert", "carId=" + car.get("carId") + "&city=深圳市&district=福田区"
                + "&LocationX=114.06&carLocation=福华路88号&LocationY=22.54&orderTimeStart=2026-12-20 10:00&note="
                + "&serviceIds=" + serviceId);
        if (paid) {
            // Payment takes two calls: create the Alipay charge, then report the payment as
            // successful.
            post("/api/2.0/order-pay/pingpp", "orderId=" + o.getString("orderId") + "&gateway=alipay");
            post("/api/2.0/order-pay-success", "orderId=" + o.getString("orderId") + "&paymentGateway=140");
        }
        return o;
    }

    /** A stand-in's state that it has no getter for (the map's camera, markers). */
    static Object field(Object o, String name) {
        try {
            // getDeclaredField searches only the object's own class, so fields inherited from a
            // superclass are not found.
            Field f = o.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return f.get(o);
        } catch (ReflectiveOperationException e) {
            // Reflection failures become AssertionError, so the calling test fails instead of
            // handling a checked exception.
            throw new AssertionError(e);
        }
    }
}
