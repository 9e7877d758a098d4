/*
 * Checks that CommonTools derives the login state, token and user id from what loginAs stores.
 * Before login it gives false and null twice; after it, the token maps to the same server user,
 * whose id is "1". Also checks that pushInit sends the registration id to the server for the
 * logged-in user.
 */
package net.tellafen.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import net.tellafen.AppTestBase;

import org.junit.Test;

import server.Server;

public class CommonToolsTest extends AppTestBase {

    @Test
    public void loginStateComesFromTheStoredUser() {
        assertFalse(CommonTools.isLogin(app()));
        assertNull(CommonTools.getUserToken(app()));
        assertNull(CommonTools.getUserId(app()));

        Server.User user = loginAs("13800000000");

        assertTrue(CommonTools.isLogin(app()));
        assertEquals(user, server.tokens.get(CommonTools.getUserToken(app())));
        assertEquals("1", CommonTools.getUserId(app()));
    }

    @Test
    public void pushInitKeepsTheRegistrationIdForTheLoggedInUser() {
        final Server.User user = loginAs("13800000000");

        CommonTools.pushInit(app(), "reg-42");

        // This waits because the registration id reaches the server user after pushInit returns,
        // not during the call.
        waitFor(() -> "reg-42".equals(user.registrationId));
    }
}
