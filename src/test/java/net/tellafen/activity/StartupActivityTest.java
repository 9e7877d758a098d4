/*
 * Checks the launch screen's timed hand-off to the index screen, and the path taken when the
 * launch intent carries a StartUpUrl extra. Time is advanced by idling Robolectric's main looper.
 * This lets the 2 s delay be split into 1900 ms, with nothing started, plus 100 ms, when the index
 * must start and the startup screen finish. With a URL, clicking the image opens the index at
 * once. The index in turn opens the web page with that URL, and the pending timer must not start a
 * second index.
 */
package net.tellafen.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import java.time.Duration;

import net.tellafen.AppTestBase;
import net.tellafen.R;

import org.junit.Test;
import org.robolectric.Robolectric;

public class StartupActivityTest extends AppTestBase {

    @Test
    public void theLauncherShowsTheStartupScreenThenTheIndexTwoSecondsLater() {
        Intent launch = app().getPackageManager().getLaunchIntentForPackage("net.tellafen");
        StartupActivity startup = Robolectric.buildActivity(StartupActivity.class, launch).setup().get();

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1900));
        assertNull(shadowOf(startup).getNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));

        started(startup, IndexActivity.class);
        assertTrue(startup.isFinishing());
    }

    @Test
    public void aStartupUrlOpensTheIndexWithThatPageOverIt() {
        Intent launch = new Intent(app(), StartupActivity.class).putExtra("StartUpUrl", "http://carcare.example/app/banner/2");
        StartupActivity startup = Robolectric.buildActivity(StartupActivity.class, launch).setup().get();

        startup.findViewById(R.id.iv_startup).performClick();

        Intent index = started(startup, IndexActivity.class);
        // Three more seconds must pass without the delayed hand-off opening another screen after
        // the click already did.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertNull(shadowOf(startup).getNextStartedActivity());
        IndexActivity shown = Robolectric.buildActivity(IndexActivity.class, index).setup().get();
        // The index screen passes the URL on to StartupWebActivity as its url extra.
        Intent web = started(shown, StartupWebActivity.class);
        assertEquals("http://carcare.example/app/banner/2", web.getStringExtra("url"));
    }
}
