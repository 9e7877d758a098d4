package net.tellafen;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import java.util.function.BooleanSupplier;

import net.tellafen.classbean.UserBean;
import net.tsz.afinal.FinalDb;
import net.tsz.afinal.FinalHttp;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import server.Server;

/** Runs the backend replacement in-process on a free port, with api.base pointing at it. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected static Server server;

    @BeforeClass
    public static void startServer() {
        server = Server.start(0);
        System.setProperty("api.base", "http://127.0.0.1:" + server.port());
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    /** A reply still on its way when a test ends would reach the next test's screens. */
    @After
    public void letTheLastRepliesArrive() {
        waitForReplies();
    }

    protected Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Logs the seed user with this phone in, as the login screen stores it, and returns it. */
    protected Server.User loginAs(String mobile) {
        Server.User user = server.userByMobile(mobile);
        UserBean bean = new UserBean();
        bean.setUserId(server.token(user));
        bean.setGlobalUserId(user.id);
        bean.setMobile(mobile);
        FinalDb db = FinalDb.create(app());
        db.deleteAll(UserBean.class);
        db.save(bean);
        return user;
    }

    /** Runs the main looper until the condition holds (a request's callback has run), or fails. */
    protected static void waitFor(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            synchronized (server) {
                if (done.getAsBoolean()) {
                    return;
                }
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Runs the main looper until every request the app has sent has had its callback run. */
    protected static void waitForReplies() {
        waitFor(() -> FinalHttp.IN_FLIGHT.get() == 0 && shadowOf(Looper.getMainLooper()).isIdle());
    }
}
