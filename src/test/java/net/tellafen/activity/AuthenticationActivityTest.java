/*
 * Checks that the enterprise WebView screen loads its fixed URL with a "token=<user token>" cookie
 * for that URL. It then sends the same cookie by HTTP to the local test server at the same path
 * and expects a page naming the logged-in mobile number.
 */
package net.tellafen.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.CookieManager;
import android.webkit.WebView;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import net.tellafen.AppTestBase;
import net.tellafen.R;
import net.tellafen.helper.CommonTools;

import org.junit.Test;
import org.robolectric.Robolectric;

public class AuthenticationActivityTest extends AppTestBase {

    @Test
    public void theEnterprisePageLoadsWithTheUsersTokenAsItsCookie() throws Exception {
        loginAs("13800000000");
        AuthenticationActivity screen = Robolectric.buildActivity(AuthenticationActivity.class).setup().get();

        String url = "https://carwash.example/app/enterprise";
        WebView page = screen.findViewById(R.id.wv_authentication);
        assertEquals(url, shadowOf(page).getLastLoadedUrl());
        String cookie = CookieManager.getInstance().getCookie(url);
        // The cookie must hold exactly the token the app stored at login, with no other cookies
        // for that URL.
        assertEquals("token=" + CommonTools.getUserToken(screen), cookie);

        // The cookie is replayed to the local server to show that it identifies the user, and is
        // not merely set.
        HttpURLConnection conn = (HttpURLConnection) new URL("http://127.0.0.1:" + server.port() + "/app/enterprise").openConnection();
        conn.setRequestProperty("Cookie", cookie);
        try (InputStream in = conn.getInputStream()) {
            assertTrue(new String(in.readAllBytes(), StandardCharsets.UTF_8).contains("13800000000"));
        }
    }
}
