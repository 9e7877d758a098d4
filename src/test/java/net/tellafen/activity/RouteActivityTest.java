/*
 * Tests RouteActivity, which plans a route from the device fix to the x and y extras and starts
 * SimplenaviActivity for spoken navigation. Each test fakes the fix with fixAt and waits for the
 * screen's dialog to close. It then waits for the private mIsCalculateRouteSuccess flag before
 * tapping the navigation button.
 */
package net.tellafen.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.speech.tts.TextToSpeech;

import com.amap.api.navi.AMapNavi;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.util.ReflectionHelpers;

public class RouteActivityTest extends RepairTestSupport {

    private RouteActivity open(Intent i) {
        RouteActivity a = Robolectric.buildActivity(RouteActivity.class, i).setup().get();
        // The screen shows a dialog while it works, and it is ready once the latest dialog is
        // hidden.
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
        return a;
    }

    @Test
    public void theRouteToTheShopIsNavigatedAloud() throws Exception {
        fixAt(22.5400, 113.9500, "南山区");
        RouteActivity a = open(new Intent(app(), RouteActivity.class)
                .putExtra("x", "113.9300").putExtra("y", "22.5330").putExtra("fromshop", true));
        // The flag is read by reflection, since a finished calculation shows nothing else the test
        // can wait on.
        waitFor(() -> ReflectionHelpers.<Boolean>getField(a, "mIsCalculateRouteSuccess"));

        a.btn_gonavigation.performClick();
        Intent navi = started(a, SimplenaviActivity.class);
        // Navigation runs on the real route, not the emulator. activityindex 3 and fromshop are
        // passed on, and the route screen finishes itself.
        assertFalse(navi.getBooleanExtra("isemulator", true));
        assertEquals(3, navi.getIntExtra("activityindex", 0));
        assertTrue(navi.getBooleanExtra("fromshop", false));
        assertTrue(a.isFinishing());
        Robolectric.buildActivity(SimplenaviActivity.class, navi).setup();
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        // The speech shadow never calls its init listener on its own, so it is called here.
        shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS); // the device's speech engine is ready
        // String.valueOf turns a not-yet-spoken null into text, so the wait can keep polling until
        // the announcement of about 2.1 km is spoken.
        waitFor(() -> String.valueOf(shadowOf(tts).getLastSpokenText()).startsWith("开始导航，全程约2.1公里"));
    }

    @Test
    public void theNavigationKeepsItsRouteWhenTheRouteScreenCloses() throws Exception {
        fixAt(22.5400, 113.9500, "南山区");
        ActivityController<RouteActivity> c = Robolectric.buildActivity(RouteActivity.class,
                new Intent(app(), RouteActivity.class).putExtra("x", "113.9300").putExtra("y", "22.5330")).setup();
        waitFor(() -> ReflectionHelpers.<Boolean>getField(c.get(), "mIsCalculateRouteSuccess"));
        c.get().btn_gonavigation.performClick();
        Robolectric.buildActivity(SimplenaviActivity.class, started(c.get(), SimplenaviActivity.class)).setup();
        c.pause().stop().destroy(); // the route screen finished on the tap
        // The navigator's shared instance must still hold the calculated path after the route
        // screen is destroyed.
        assertNotNull(AMapNavi.getInstance(app()).getNaviPath());
    }

    @Test
    public void noNavigationWithoutARoute() throws Exception {
        RouteActivity a = Robolectric.buildActivity(RouteActivity.class,
                new Intent(app(), RouteActivity.class).putExtra("x", "113.93").putExtra("y", "22.533")).setup().get();
        a.btn_gonavigation.performClick(); // no fix yet
        // Without a fix no route was calculated, so the button is refused.
        assertEquals("请先进行相对应的路径规划，再进行导航", toast());

        fixAt(22.5400, 113.9500, "南山区");
        open(new Intent(app(), RouteActivity.class)); // no destination
        // Without x and y the calculation fails, and the screen says so.
        assertEquals("路线计算失败,检查参数情况", toast());
    }
}
