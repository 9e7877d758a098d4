/*
 * Drives the app to show its screens without asserting anything. It starts the backend replacement
 * on the server.port property (0 means any free port), launches the launcher activity, and follows
 * the chain of started activities for at most five screens. For each screen it lets replies
 * arrive, prints the visible non-empty texts in view-tree order, and draws the decor view into a
 * PNG named by step number and class. The server is stopped even when a screen throws.
 */
package net.tellafen;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import server.Server;

/**
 * The start: runs the backend replacement and launches the app as the launcher would, then
 * follows each screen it opens, printing its visible texts and saving its picture under
 * target/screens/. Run with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    public void start() throws Exception {
        // Integer.getInteger reads a system property, falling back to 0 when it is unset.
        Server server = Server.start(Integer.getInteger("server.port", 0));
        System.setProperty("api.base", "http://127.0.0.1:" + server.port());
        try {
            Intent next = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("net.tellafen");
            // n caps the chain at five screens so that screens starting each other cannot loop
            // forever; the loop also ends as soon as a screen starts nothing.
            for (int n = 1; next != null && n <= 5; n++) {
                // The intent's component names the class; asSubclass throws ClassCastException if
                // it is not an Activity.
                Class<? extends Activity> screen = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
                Activity activity = Robolectric.buildActivity(screen, next).setup().get();
                settle();
                show(n + "-" + screen.getSimpleName(), activity);
                // Advances the looper's clock two seconds, so work the screen posted with a delay
                // of up to that long runs and may start the next screen.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
                next = shadowOf(activity).getNextStartedActivity();
            }
        } finally {
            server.stop();
        }
    }

    /** Lets the screen's requests come back and their callbacks run. */
    private static void settle() throws InterruptedException {
        // Twenty rounds of 50 ms give replies about a second of real time; unlike waitFor, nothing
        // checks that they have all arrived.
        for (int i = 0; i < 20; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private static void show(String name, Activity activity) throws Exception {
        View root = activity.getWindow().getDecorView();
        StringBuilder texts = new StringBuilder();
        collect(root, texts);
        System.out.println("== " + name + ":" + texts);
        File dir = new File("target/screens");
        dir.mkdirs();
        // The bitmap takes the decor view's laid-out size; the NATIVE graphics mode on the class
        // makes draw produce real pixels.
        Bitmap picture = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(picture));
        try (OutputStream out = new FileOutputStream(new File(dir, name + ".png"))) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    private static void collect(View view, StringBuilder texts) {
        // isShown leaves out views hidden either themselves or through an ancestor.
        if (view instanceof TextView && view.isShown() && ((TextView) view).getText().length() > 0) {
            texts.append(" [").append(((TextView) view).getText()).append(']');
        }
        // Depth-first, so texts print in the tree's child order.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
