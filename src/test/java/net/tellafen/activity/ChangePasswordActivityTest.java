/*
 * Drives the password-reset screen under Robolectric against the test server from AppTestBase. The
 * shared submit helper enters a mobile, requests an SMS code, types the password with a wrong and
 * then a right confirmation, and clicks submit. The success test checks that the screen finishes,
 * that the stored user's token maps back to the server's user, and that the new password then logs
 * in from a fresh login screen. The failure test checks that each server error is toasted and that
 * the stored password stays as it was.
 */
package net.tellafen.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.List;

import net.tellafen.AppTestBase;
import net.tellafen.classbean.UserBean;
import net.tsz.afinal.FinalDb;

import org.junit.Test;
import org.robolectric.Robolectric;

public class ChangePasswordActivityTest extends AppTestBase {

    /**
     * Returns the activity right after the submit click, so callers wait on it themselves. A null
     * code means the helper reads the code the server recorded for this mobile, which is why the
     * request click comes before that wait.
     */
    private ChangePasswordActivity submit(String mobile, String code, String password) {
        ChangePasswordActivity a = Robolectric.setupActivity(ChangePasswordActivity.class);
        a.et_userid_changepsd.setText(mobile);
        a.btn_requestcode.performClick();
        if (code == null) {
            waitFor(() -> server.smsCodes.containsKey(mobile));
            // The read holds the server's monitor, the same lock these tests take when they touch
            // server state.
            synchronized (server) {
                code = server.smsCodes.get(mobile);
            }
        }
        a.et_code.setText(code);
        a.et_pasword_changepsd.setText(password);
        // A mismatching confirmation must keep submit disabled, and only the exact match enables
        // it. The next two asserts check this in that order.
        a.et_pasword_changepsd_confirm.setText(password + "x");
        assertFalse(a.btn_changepsd_submit.isEnabled());
        a.et_pasword_changepsd_confirm.setText(password);
        assertTrue(a.btn_changepsd_submit.isEnabled());
        a.btn_changepsd_submit.performClick();
        return a;
    }

    @Test
    public void resetLogsInAndTheNewPasswordWorksOnTheLoginScreen() {
        ChangePasswordActivity a = submit("13800000000", null, "newpass1");
        waitFor(a::isFinishing);

        assertEquals("修改成功", toast());
        started(a, IndexActivity.class);
        List<UserBean> users = FinalDb.create(app()).findAll(UserBean.class);
        // users.get(0) expects the reset to have stored a local user. Its id must be a key of
        // server.tokens that maps to the very User object found by mobile.
        assertSame(server.userByMobile("13800000000"), server.tokens.get(users.get(0).getUserId()));

        // Clearing the stored user makes the login screen start logged out, so the login below
        // really goes through the new password.
        FinalDb.create(app()).deleteAll(UserBean.class);
        LoginActivity login = Robolectric.setupActivity(LoginActivity.class);
        login.et_userid.setText("13800000000");
        login.et_pasword.setText("newpass1");
        login.btn_login_submit.performClick();
        waitFor(login::isFinishing);
        assertEquals("登录成功", toast());
    }

    @Test
    public void errorsShowTheServerMessage() {
        ChangePasswordActivity a = Robolectric.setupActivity(ChangePasswordActivity.class);
        a.btn_requestcode.performClick();
        // The toast is checked with no wait, so the missing-mobile refusal is shown at once on the
        // click.
        assertEquals("请输入手机号", toast());

        // First a wrong code on a registered number, then a code on an unregistered number. Each
        // call waits for its own server message to be toasted.
        submit("13800000000", "000000x", "other12");
        waitFor(() -> "验证码错误".equals(toast()));
        submit("13911111111", "000000", "other12");
        waitFor(() -> "该号码尚未注册".equals(toast()));
        // Neither failed attempt may have changed the registered user's password.
        assertFalse("other12".equals(server.userByMobile("13800000000").password));
    }
}
