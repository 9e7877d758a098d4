package net.tellafen.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ExpandableListView;
import android.widget.ListView;

import java.io.ByteArrayOutputStream;
import java.time.Duration;
import java.util.List;
import java.util.Map;

import net.tellafen.AppTestBase;
import net.tellafen.R;
import net.tellafen.helper.OrderDataHelper;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import server.CarRoutes;
import server.Server;

/** Shared steps of the car screens' tests: a fresh user per test, cars on the server, the pickers. */
public abstract class CarsTestBase extends AppTestBase {
    private static int users;
    protected Server.User user;

    @Before
    public void freshUser() {
        OrderDataHelper.instance = null;
        Server.User u = new Server.User();
        u.id = "car" + (++users);
        u.mobile = String.format("1391234%04d", users);
        synchronized (server) {
            server.users.add(u);
        }
        user = loginAs(u.mobile);
    }

    /** Stores a car for the user as car-insert does: number, brand, model, color, then any detail pairs. */
    protected Map<String, Object> addCar(String number, String brand, String model, String color, String... details) {
        Server.Request r = new Server.Request();
        r.params.put("number", number);
        r.params.put("brand", brand);
        r.params.put("model", model);
        r.params.put("color", color);
        for (int i = 0; i < details.length; i += 2) {
            r.params.put(details[i], details[i + 1]);
        }
        synchronized (server) {
            if (r.params.containsKey("image")) {
                server.uploads.put(r.params.get("image"), png());
                r.files.put("image", r.params.remove("image"));
            }
            return CarRoutes.insert(server, user, r);
        }
    }

    protected List<Map<String, Object>> cars() {
        synchronized (server) {
            return CarRoutes.cars(server, user);
        }
    }

    protected static byte[] png() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    protected static <T extends Activity> ActivityController<T> open(Class<T> type, Intent intent) {
        return Robolectric.buildActivity(type, intent).setup();
    }

    /** Opens the next screen that was started (it must be of this type), with its intent. */
    protected static <T extends Activity> ActivityController<T> openNext(Activity from, Class<T> type) {
        Intent started = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), started.getComponent().getClassName());
        return open(type, started);
    }

    /** Hands the child's result back to the screen that started it for a result. */
    protected static void handBack(Activity caller, Activity child) {
        shadowOf(caller).receiveResult(child.getIntent(), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
    }

    protected static ListView loaded(Activity a, int id) {
        ListView list = a.findViewById(id);
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
        shadowOf(list).populateItems();
        return list;
    }

    protected static void clickItem(AdapterView<?> list, int position) {
        list.performItemClick(list.getAdapter().getView(position, null, list), position, 0);
    }

    /** Lets the main looper run what the screen posted for this many milliseconds later. */
    protected static void later(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    protected static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /** In the brand screen: waits for the brands, opens the brand's models and taps the model. */
    protected static void pickModel(Activity brands, int group, int child, int model) {
        ExpandableListView list = brands.findViewById(R.id.elist);
        waitFor(() -> list.getExpandableListAdapter() != null);
        View row = list.getExpandableListAdapter().getChildView(group, child, false, null, list);
        list.performItemClick(row, list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(group, child)), 0);
        clickItem((ListView) brands.findViewById(R.id.lv_secondMenuList), model);
    }

    /** From CarDetailActivity: displacement, year and version, each picked from the list the server sends. */
    protected static void pickDetails(ActivityController<CarDetailActivity> detail, int displacement, int year, int version) {
        detail.get().findViewById(R.id.rl_capacity).performClick();
        CapacityActivity capacity = openNext(detail.get(), CapacityActivity.class).get();
        clickItem(loaded(capacity, R.id.lv_capacity), displacement);
        CarFactoryDateActivity date = openNext(capacity, CarFactoryDateActivity.class).get();
        clickItem(loaded(date, R.id.lv_date), year);
        CarVersionActivity versions = openNext(date, CarVersionActivity.class).get();
        clickItem(loaded(versions, R.id.lv_version), version);
        detail.newIntent(shadowOf(versions).getNextStartedActivity());
    }
}
