/*
 * Base for the repair-screen tests, fixed to a tall 400dp by 1400dp screen so lists lay out many
 * rows at once. fixAt fakes the location fix and the reverse-geocode answer that screens read.
 * pullUp and pullAtTheEnd fake a finger pulling a PullToRefreshListView to load more. column reads
 * row texts back after flushing the main looper.
 */
package net.tellafen.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.location.Address;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.amap.api.services.geocoder.GeocodeSearch;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import net.tellafen.AppTestBase;

import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

/** What the repair screens' tests share: a location fix, pulling a list up. */
@Config(qualifiers = "w400dp-h1400dp")
abstract class RepairTestSupport extends AppTestBase {

    /** The device's fix, from the network, and the district the geocoder names for it. */
    void fixAt(double lat, double lng, String district) throws Exception {
        // Both location permissions are granted before the fix is set, so the app's permission
        // checks pass.
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        Location fix = new Location(LocationManager.NETWORK_PROVIDER);
        fix.setLatitude(lat);
        fix.setLongitude(lng);
        fix.setTime(System.currentTimeMillis());
        // The fix is registered as the last known location of the network provider, the same
        // provider it was built for.
        shadowOf(app().getSystemService(LocationManager.class)).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, fix);
        Address address = new Address(Locale.CHINA);
        address.setSubLocality(district);
        // The geocoder is given one address whose sub-locality is the district.
        shadowOf(GeocodeSearch.getGeocoder(app())).setFromLocation(Collections.singletonList(address));
    }

    /** Scrolls the list to its end and drags it up past the threshold, as a finger would. */
    static void pullUp(PullToRefreshListView view) {
        ListView list = view.getRefreshableView();
        // Selecting the last row scrolls the list to its end, where a pull up loads more. Idling
        // lets the scroll settle before the touches.
        list.setSelection(list.getCount() - 1);
        ShadowLooper.idleMainLooper();
        long t = SystemClock.uptimeMillis();
        // The drag starts 10 px above the view's bottom and moves up by 40, 200 and then 400 px,
        // releasing where the last move ended.
        float y = view.getHeight() - 10;
        float[] ys = {y, y - 40, y - 200, y - 400, y - 400};
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE,
                MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP};
        for (int i = 0; i < ys.length; i++) {
            // Every event shares the down time t and comes 10 ms after the one before, at the
            // view's horizontal centre.
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, actions[i], view.getWidth() / 2f, ys[i], 0));
        }
    }

    /** The texts of one view id in each row a list shows (0: the rows are the texts, as a TagView's). */
    static List<String> column(View view, int id) {
        // Idling first lets pending adapter changes lay out their rows.
        ShadowLooper.idleMainLooper();
        // A PullToRefreshListView keeps its rows in the inner ListView.
        ViewGroup group = view instanceof PullToRefreshListView
                ? ((PullToRefreshListView) view).getRefreshableView() : (ViewGroup) view;
        List<String> texts = new ArrayList<String>();
        for (int i = 0; i < group.getChildCount(); i++) {
            // Rows without the id are skipped, so the result may be shorter than the child count.
            TextView v = id == 0 ? (TextView) group.getChildAt(i) : group.getChildAt(i).findViewById(id);
            if (v != null) texts.add(v.getText().toString());
        }
        return texts;
    }

    /** Pulls the list at its last page: the pull ends after two seconds, saying so. */
    static void pullAtTheEnd(PullToRefreshListView view) {
        pullUp(view);
        // Advancing two seconds lets the pull end and its no-more-data toast appear.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertEquals("没有更多数据", toast());
    }
}
