/*
 * Exercises the settings screen against the test server set up by AppTestBase. It covers the push
 * switch surviving a close by either back path, the clear-cache, about and feedback rows, the
 * version check against the server's seeded version, and logout. Tests read the activity's widgets
 * directly. They observe results through base helpers such as toast(), started() and waitFor().
 * Logout always goes through confirmLogout, so every logout attempt passes the same confirmation
 * dialog first.
 */
package net.tellafen.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;

import com.kyleduo.switchbutton.SwitchButton;

import net.tellafen.AppTestBase;
import net.tellafen.R;
import net.tellafen.customview.CustomTitleView;
import net.tellafen.helper.CommonTools;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

public class SettingsActivityTest extends AppTestBase {

    /**
     * Clicks logout, checks the confirmation dialog's message and presses its positive button. It
     * then idles the main looper so that anything the button posted has run before the caller
     * waits on a toast or the login state. It reads the most recently shown AlertDialog, so no
     * other dialog may appear between the click and the check.
     */
    private static void confirmLogout(SettingsActivity a) {
        a.btn_logout.performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("确认登出账号吗?", shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void pushSwitchIsRememberedWhenLeftByTheTitleBack() {
        SettingsActivity a = Robolectric.setupActivity(SettingsActivity.class);
        SwitchButton push = a.findViewById(R.id.sb_ios);
        // A fresh install starts with the switch on, so one click turns it off. The second
        // activity must then read it back as off, which proves the state was stored when leaving
        // through the title bar's back button.
        assertTrue(push.isChecked());
        push.performClick();
        ((CustomTitleView) a.findViewById(R.id.customTitle)).getIv_left_button().performClick();
        assertTrue(a.isFinishing());

        SettingsActivity b = Robolectric.setupActivity(SettingsActivity.class);
        SwitchButton again = b.findViewById(R.id.sb_ios);
        assertFalse(again.isChecked());
    }

    @Test
    public void pushSwitchIsRememberedWhenLeftByTheSystemBack() {
        SettingsActivity a = Robolectric.setupActivity(SettingsActivity.class);
        ((SwitchButton) a.findViewById(R.id.sb_ios)).performClick();
        // Same check as above, but leaving through the system back key instead of the title view.
        a.onBackPressed();
        assertTrue(a.isFinishing());

        SettingsActivity b = Robolectric.setupActivity(SettingsActivity.class);
        assertFalse(((SwitchButton) b.findViewById(R.id.sb_ios)).isChecked());
    }

    @Test
    public void clearCacheAboutAndLoginGatedFeedback() {
        SettingsActivity a = Robolectric.setupActivity(SettingsActivity.class);
        // While logged out the logout button is hidden and feedback leads to the login screen.
        // After loginAs, the same activity instance, not recreated, opens the feedback screen.
        assertEquals(View.GONE, a.btn_logout.getVisibility());
        a.rl_clearcache.performClick();
        assertEquals("清理完成", toast());
        a.rl_about.performClick();
        started(a, AboutMeActivity.class);
        a.rl_feedback.performClick();
        started(a, LoginActivity.class);
        loginAs("13800000000");
        a.rl_feedback.performClick();
        started(a, FeedBackActivity.class);
    }

    @Test
    public void versionIsCheckedAgainstTheServersCurrentVersion() {
        SettingsActivity a = Robolectric.setupActivity(SettingsActivity.class);
        // The installed versionName is rewritten on the shadow package info before each click, so
        // the screen compares it with the server's version. Version 0.9 must give the update
        // prompt, and 1.2 the up-to-date message.
        shadowOf(app().getPackageManager()).getInternalMutablePackageInfo("net.tellafen").versionName = "0.9";
        a.rl_updateversion.performClick();
        waitFor(() -> "有新版本,请到应用市场更新".equals(toast()));
        shadowOf(app().getPackageManager()).getInternalMutablePackageInfo("net.tellafen").versionName = "1.2";
        a.rl_updateversion.performClick();
        waitFor(() -> "已经是最新版本".equals(toast()));

        // above the server's minVersion 1.0 but below its currentVersion
        synchronized (server) {
            // Changes the seed while holding the server's monitor, so the write is not interleaved
            // with other code that synchronizes on server. With 1.2 installed, a current version
            // of 1.3 must bring the update prompt back.
            server.seed.getAsJsonObject("version").addProperty("currentVersion", "1.3");
        }
        a.rl_updateversion.performClick();
        // This waits for replies and then asserts, rather than using waitFor on the toast. The
        // same update text was already shown earlier, so waitFor would pass at once on the old
        // toast.
        waitForReplies();
        assertEquals("有新版本,请到应用市场更新", toast());
    }

    @Test
    public void logoutTellsTheServerAndForgetsTheUser() {
        loginAs("13800000000");
        String token = CommonTools.getUserToken(app());
        SettingsActivity a = Robolectric.setupActivity(SettingsActivity.class);
        assertEquals(View.VISIBLE, a.btn_logout.getVisibility());
        // While offline the logout request fails. The user must stay logged in and the logout
        // button must stay visible.
        offline(() -> {
            confirmLogout(a);
            waitFor(() -> "退出失败,请重试".equals(toast()));
        });
        assertTrue(CommonTools.isLogin(app()));
        assertEquals(View.VISIBLE, a.btn_logout.getVisibility());

        confirmLogout(a);
        // Once back online, a successful logout clears the stored login and hides the button. The
        // server also drops the token captured before logout.
        waitFor(() -> !CommonTools.isLogin(app()));
        assertEquals("退出成功", toast());
        assertEquals(View.GONE, a.btn_logout.getVisibility());
        assertFalse(server.tokens.containsKey(token));
    }
}
