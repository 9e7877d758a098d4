/*
 * Base class for the car screens' tests. Before each test it clears the OrderDataHelper singleton
 * and creates a new server user. It offers helpers to read that user's cars from the test server,
 * open activities and chain them through their started intents, and pass results back. Further
 * helpers wait for lists, advance the main looper, drop the user's server token, and walk the
 * brand and detail picker screens. Server state is read and changed only while holding the
 * server's lock.
 */
package net.tellafen.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.Map;

import net.tellafen.AppTestBase;
import net.tellafen.R;
import net.tellafen.helper.OrderDataHelper;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import server.CarRoutes;
import server.Server;

/** Shared steps of the car screens' tests: a fresh user per test, cars on the server, the pickers. */
public abstract class CarsTestBase extends AppTestBase {
    protected Server.User user;

    @Before
    public void freshUserAndDraft() {
        // Clearing the singleton makes each test start with an empty order draft instead of one
        // left by a previous test.
        OrderDataHelper.instance = null;
        user = freshUser();
    }

    protected List<Map<String, Object>> cars() {
        // Holds the server's lock while reading its car data, the same lock forgetToken uses when
        // it changes the tokens.
        synchronized (server) {
            return CarRoutes.cars(server, user);
        }
    }

    /** The user's first car holds these space-separated values under these keys. */
    protected Map<String, Object> assertCar(String values, String... keys) {
        Map<String, Object> car = cars().get(0);
        StringBuilder actual = new StringBuilder();
        for (String key : keys) {
            // Values are joined with single spaces, and a missing key appends "null". Example:
            // keys "displacement", "year" give "1.8T 2015".
            actual.append(actual.length() == 0 ? "" : " ").append(car.get(key));
        }
        assertEquals(values, actual.toString());
        return car;
    }

    /** In an add-car form: a photo from the camera. */
    protected static void takePhoto(Activity form) throws Exception {
        form.findViewById(R.id.tv_choose_photo).performClick();
        assertEquals(View.VISIBLE, form.findViewById(R.id.rl_photo_chooser).getVisibility());
        form.findViewById(R.id.btn_camera).performClick();
        Intent camera = shadowOf(form).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // Writes a PNG to the file the form asked the camera to fill, so the form can load it from
        // that path.
        Files.write(new File(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()).toPath(), png());
        // The camera result carries no data intent, so the form must rely on the output file it
        // chose itself.
        shadowOf(form).receiveResult(camera, Activity.RESULT_OK, null);
        assertEquals(View.VISIBLE, form.findViewById(R.id.iv_car_image).getVisibility());
    }

    protected static <T extends Activity> ActivityController<T> open(Class<T> type, Intent intent) {
        // setup() takes the activity through create, start, post-create, resume and visible.
        return Robolectric.buildActivity(type, intent).setup();
    }

    protected static <T extends Activity> ActivityController<T> openNext(Activity from, Class<T> type) {
        // Opens the activity that `from` just started, using that same intent.
        return open(type, started(from, type));
    }

    protected static void handBack(Activity caller, Activity child) {
        // Passes the child's result back to the caller, matched by the child's starting intent.
        shadowOf(caller).receiveResult(child.getIntent(), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
    }

    protected static ListView loaded(Activity a, int id) {
        ListView list = a.findViewById(id);
        // Waits for at least one row, then lays the rows out so getChildAt works.
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
        shadowOf(list).populateItems();
        return list;
    }

    protected static void clickItem(AdapterView<?> list, int position) {
        // Builds a fresh row view with getView for the click, so the position need not be on
        // screen.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, 0);
    }

    protected static void later(long millis) {
        // Advances the main looper's clock by this many milliseconds and runs everything due in
        // that time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    protected static String rowText(ListView list, int row, int id) {
        return ((TextView) list.getChildAt(row).findViewById(id)).getText().toString();
    }

    protected void forgetToken() {
        synchronized (server) {
            // Removes every token that maps to this user object, compared by identity. The app
            // keeps its copy, so later requests are refused as not logged in.
            server.tokens.values().removeIf(u -> u == user);
        }
    }

    /** Deletes the list's one car after the server has forgotten the user's token: it refuses, and the row stays. */
    protected void aRefusedDeleteKeepsTheRow(ListView list) {
        forgetToken();
        shadowOf(list).populateItems();
        // Assumes the list's first row is the car to delete.
        list.getChildAt(0).findViewById(R.id.iv_delete).performClick();
        waitForReplies();
        assertEquals(Server.LOGIN_FIRST, toast());
        // The refused delete leaves exactly one row in the adapter.
        assertEquals(1, list.getAdapter().getCount());
    }

    /** In a brand screen: a brand's row, then one of the models that slide in. */
    protected static void pickModel(Activity brands, int group, int child, int model) {
        ExpandableListView list = brands.findViewById(R.id.elist);
        waitFor(() -> list.getExpandableListAdapter() != null);
        View row = list.getExpandableListAdapter().getChildView(group, child, false, null, list);
        // Clicks the brand at its flat position so its models slide in, then clicks a model in
        // that panel.
        list.performItemClick(row, list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(group, child)), 0);
        clickItem((ListView) brands.findViewById(R.id.lv_secondMenuList), model);
    }

    /** From CarDetailActivity: displacement, year and version from the server's lists. */
    protected static void pickDetails(ActivityController<CarDetailActivity> detail, int displacement, int year, int version) {
        detail.get().findViewById(R.id.rl_capacity).performClick();
        // Each picker is opened from the intent started by the screen before it: displacement,
        // then year, then version.
        CapacityActivity capacity = openNext(detail.get(), CapacityActivity.class).get();
        clickItem(loaded(capacity, R.id.lv_capacity), displacement);
        CarFactoryDateActivity date = openNext(capacity, CarFactoryDateActivity.class).get();
        clickItem(loaded(date, R.id.lv_date), year);
        CarVersionActivity versions = openNext(date, CarVersionActivity.class).get();
        clickItem(loaded(versions, R.id.lv_version), version);
        // The version screen starts CarDetailActivity again. That intent is delivered to the
        // existing form through newIntent, so the form that is already open receives the picks.
        detail.newIntent(shadowOf(versions).getNextStartedActivity());
    }
}
