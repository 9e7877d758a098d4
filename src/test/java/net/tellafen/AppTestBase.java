/*
 * Shared Robolectric base for app tests. Each test gets a fresh in-process Server on a free port,
 * and the api.base system property points the app's requests at it. Helpers log a seed or new user
 * in by writing a UserBean to the FinalDb store, and insert cars straight through CarRoutes. Other
 * helpers send requests to a dead port or to a canned-body HttpServer while a Runnable runs.
 * waitFor pumps the main looper until FinalHttp reports nothing in flight. Reads and writes of the
 * server's collections hold the server's monitor, as waitFor does while it checks a condition.
 */
package net.tellafen;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.function.BooleanSupplier;

import net.tellafen.classbean.UserBean;
import net.tsz.afinal.FinalDb;
import net.tsz.afinal.FinalHttp;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import server.CarRoutes;
import server.Server;

/** Runs a fresh backend replacement in-process for each test on a free port, with api.base pointing at it. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    /**
     * Static so that static helpers such as addCar and waitFor reach the current test's server; it
     * is replaced before each test.
     */
    protected static Server server;
    /**
     * Never reset, so ids and phone numbers from freshUser stay distinct across all tests in the
     * run, even though each server is new.
     */
    private static int users;

    @Before
    public void startServer() {
        // Port 0 lets the system pick any free port; server.port() reports the one chosen.
        server = Server.start(0);
        System.setProperty("api.base", "http://127.0.0.1:" + server.port());
    }

    /** First lets the replies still on their way arrive, else they would reach the next test's screens. */
    @After
    public void stopServer() {
        waitForReplies();
        server.stop();
    }

    protected Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Logs the seed user with this phone in, as the login screen stores it, and returns it. */
    protected Server.User loginAs(String mobile) {
        Server.User user = server.userByMobile(mobile);
        UserBean bean = new UserBean();
        // The stored userId holds the server's token for this user, not the user's id; the real id
        // goes in globalUserId.
        bean.setUserId(server.token(user));
        bean.setGlobalUserId(user.id);
        bean.setMobile(mobile);
        FinalDb db = FinalDb.create(app());
        // Clearing all UserBeans first leaves exactly one logged-in user in the store.
        db.deleteAll(UserBean.class);
        db.save(bean);
        return user;
    }

    /** A logged-in user with no orders, cars or coupons. */
    protected Server.User freshUser() {
        Server.User u = new Server.User();
        u.id = "user" + (++users);
        // The third call gives id user3 and mobile 13712340003; %04d keeps numbers at 11 digits up
        // to 9999 users.
        u.mobile = String.format("1371234%04d", users);
        synchronized (server) {
            server.users.add(u);
        }
        return loginAs(u.mobile);
    }

    /** The user's white 大众 朗逸 粤B12345, stored as car-insert does. */
    protected static Map<String, Object> addCar(Server.User user) {
        return addCar(user, "粤B12345", "大众", "朗逸", "白色");
    }

    /** A car of the user's, stored as car-insert does; details are more param pairs ("image" a path). */
    protected static Map<String, Object> addCar(Server.User user, String number, String brand, String model, String color,
                                                String... details) {
        Server.Request r = new Server.Request();
        // Walks the fixed pairs and then the extra ones as one sequence, so later keys overwrite
        // earlier ones. details must have even length, else kv[i + 1] throws
        // ArrayIndexOutOfBoundsException.
        for (String[] kv : new String[][] {{"number", number, "brand", brand, "model", model, "color", color}, details}) {
            for (int i = 0; i < kv.length; i += 2) {
                r.params.put(kv[i], kv[i + 1]);
            }
        }
        synchronized (server) {
            // An image param is taken as an upload name: a generated PNG is stored under it, and
            // the name moves from params to files before insert sees it.
            if (r.params.containsKey("image")) {
                server.uploads.put(r.params.get("image"), png());
                r.files.put("image", r.params.remove("image"));
            }
            // Returns the map CarRoutes.insert gives back for the stored car.
            return CarRoutes.insert(server, user, r);
        }
    }

    /** A small real picture. */
    protected static byte[] png() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    /** Runs the steps with every request failing as on a dead network. */
    protected static void offline(Runnable steps) {
        // Nothing normally listens on loopback port 1, so connections are refused at once.
        at("http://127.0.0.1:1", steps);
    }

    /** Runs the steps with every request sent to this base instead of the test's server. */
    private static void at(String base, Runnable steps) {
        String before = System.getProperty("api.base");
        System.setProperty("api.base", base);
        try {
            steps.run();
        } finally {
            // Restored in finally so that a failing assertion inside steps cannot leave later code
            // pointed at the other base.
            System.setProperty("api.base", before);
        }
    }

    /** Runs the steps with every request answered by this body, as a backend in trouble would answer. */
    protected static void answered(String body, Runnable steps) {
        HttpServer other;
        try {
            other = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        } catch (IOException e) {
            throw new AssertionError(e);
        }
        // Every path gets the same 200 reply with the given body, sent after the request body is
        // read fully.
        other.createContext("/", x -> {
            x.getRequestBody().readAllBytes();
            byte[] b = body.getBytes(StandardCharsets.UTF_8);
            x.sendResponseHeaders(200, b.length);
            x.getResponseBody().write(b);
            x.close();
        });
        other.start();
        try {
            at("http://127.0.0.1:" + other.getAddress().getPort(), steps);
        } finally {
            // stop(0) shuts the server down without waiting for open exchanges.
            other.stop(0);
        }
    }

    /** Runs the steps with every reply a web page instead of JSON, as behind a Wi-Fi login page. */
    protected static void portal(Runnable steps) {
        // An HTML body makes every reply fail to parse as JSON.
        answered("<html><body>请登录后上网</body></html>", steps);
    }

    protected static String text(Activity a, int id) {
        return text(a.getWindow().getDecorView(), id);
    }

    protected static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    protected static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /** The activity the screen started last, checked to be of the given class. */
    protected static Intent started(Activity from, Class<?> type) {
        // getNextStartedActivity consumes the intent it returns, so repeated calls check the
        // screens started after it in turn.
        Intent started = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), started.getComponent().getClassName());
        return started;
    }

    /** Runs the main looper until the condition holds (a request's callback has run) with no reply on its way, or fails. */
    protected static void waitFor(BooleanSupplier done) {
        // A 30-second wall-clock deadline, since replies come from real server threads.
        long end = System.currentTimeMillis() + 30000;
        while (true) {
            // Idling first lets callbacks queued by replies run before the check.
            shadowOf(Looper.getMainLooper()).idle();
            synchronized (server) {
                // All three must hold in the same round, under the server's monitor: no request
                // unfinished in FinalHttp, an idle main looper, and the caller's condition.
                if (FinalHttp.IN_FLIGHT.get() == 0 && shadowOf(Looper.getMainLooper()).isIdle() && done.getAsBoolean()) {
                    return;
                }
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            try {
                // Sleeping 10 ms between rounds gives the server and HTTP threads time to
                // progress.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Runs the main looper until every request the app has sent has had its callback run. */
    protected static void waitForReplies() {
        // A condition that is always true reduces waitFor to waiting until nothing is pending.
        waitFor(() -> true);
    }
}
