/*
 * Drives the registration form against the test server, reading the SMS codes the server records
 * for each mobile number. submit() fills the form as a user would, requesting a code first and
 * checking that mismatched passwords keep submit disabled, then sends it. The tests follow each
 * outcome: a new account logged in and stored locally, an existing number answered with a dialog,
 * and a wrong code refused. They also cover the code countdown and the terms checkbox gating
 * submit.
 */
package net.tellafen.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Looper;

import java.time.Duration;
import java.util.List;

import net.tellafen.AppTestBase;
import net.tellafen.R;
import net.tellafen.classbean.UserBean;
import net.tsz.afinal.FinalDb;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

public class RegisterActivityTest extends AppTestBase {

    /**
     * Waits until the server holds a code for the number, then reads it under the server's
     * monitor.
     */
    private static String code(String mobile) {
        waitFor(() -> server.smsCodes.containsKey(mobile));
        synchronized (server) {
            return server.smsCodes.get(mobile);
        }
    }

    /** Fills the form as a user would, the SMS code asked for first, and sends it. */
    private RegisterActivity submit(String mobile, String code) {
        RegisterActivity a = Robolectric.setupActivity(RegisterActivity.class);
        a.et_userid_register.setText(mobile);
        a.btn_request_code.performClick();
        // A null code means the one the server recorded is typed in; any other code is typed as
        // given, as in the wrong-code test.
        a.et_code.setText(code != null ? code : code(mobile));
        a.et_pasword_register.setText("secret1");
        a.et_pasword_register_confirm.setText("secret2");
        // Submit stays disabled while the two passwords differ and is enabled once they match. The
        // terms box is never touched here, so it must start ticked.
        assertFalse(a.btn_register_submit.isEnabled());
        a.et_pasword_register_confirm.setText("secret1");
        assertTrue(a.btn_register_submit.isEnabled());
        a.btn_register_submit.performClick();
        return a;
    }

    @Test
    public void registerCreatesTheAccountLogsInAndOpensIndex() {
        RegisterActivity a = submit("13900000001", null);
        waitFor(a::isFinishing);

        assertEquals("注册成功", toast());
        started(a, IndexActivity.class);
        List<UserBean> users = FinalDb.create(app()).findAll(UserBean.class);
        assertEquals(1, users.size());
        // In the server's token table, the stored user's id maps to the very user object
        // registered under the number.
        assertSame(server.userByMobile("13900000001"), server.tokens.get(users.get(0).getUserId()));
        assertEquals("secret1", server.userByMobile("13900000001").password);
    }

    @Test
    public void requestCodeNeedsAPhoneAndCountsDown() {
        RegisterActivity a = Robolectric.setupActivity(RegisterActivity.class);
        a.btn_request_code.performClick();
        assertEquals("请输入手机号", toast());
        assertEquals("获取短信验证码", a.btn_request_code.getText().toString());

        a.et_userid_register.setText("13900000002");
        a.btn_request_code.performClick();
        // The countdown starts at once at 59 and greys the button.
        assertEquals("59后重新发送", a.btn_request_code.getText().toString());
        assertEquals(a.getColor(R.color.color_gray), a.btn_request_code.getCurrentTextColor());
        String first = code("13900000002");
        // A click during the countdown leaves the server's code as the first one. Thirty seconds
        // later the label is still counting, and after 60 s in all it resets to its yellow
        // starting text.
        a.btn_request_code.performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        assertTrue(a.btn_request_code.getText().toString().endsWith("后重新发送"));
        assertEquals(first, code("13900000002"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        assertEquals("获取短信验证码", a.btn_request_code.getText().toString());
        assertEquals(a.getColor(R.color.color_common_yellow), a.btn_request_code.getCurrentTextColor());
    }

    @Test
    public void registeredPhoneOffersLoginOrPasswordReset() {
        RegisterActivity a = submit("13800000000", null);
        // The progress dialog shown while submitting is itself an AlertDialog, so the wait skips
        // past it to reach the answer dialog.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("该号码已经注册", shadowOf(dialog).getMessage().toString());

        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // AlertDialog button clicks are handled through the main looper, so it is idled before
        // checking the started screen.
        shadowOf(Looper.getMainLooper()).idle();
        started(a, ChangePasswordActivity.class);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        started(a, LoginActivity.class);
        // Either choice starts another screen but leaves the form open.
        assertFalse(a.isFinishing());
    }

    @Test
    public void wrongCodeShowsTheFormError() {
        RegisterActivity a = submit("13900000003", "000000x");
        waitFor(() -> "验证码错误".equals(toast()));
        // A wrong code creates no account and keeps the form open.
        assertNull(server.userByMobile("13900000003"));
        assertFalse(a.isFinishing());
    }

    @Test
    public void tickingOrUntickingTheTermsLastEnablesOrDisablesSubmit() {
        RegisterActivity a = Robolectric.setupActivity(RegisterActivity.class);
        // The box starts ticked, so this first click unticks it; with every field filled, submit
        // then follows the box alone.
        a.cb_TOS.performClick();
        a.et_userid_register.setText("13900000004");
        a.et_code.setText("123456");
        a.et_pasword_register.setText("secret1");
        a.et_pasword_register_confirm.setText("secret1");
        assertFalse(a.btn_register_submit.isEnabled());
        a.cb_TOS.performClick();
        assertTrue(a.btn_register_submit.isEnabled());
        a.cb_TOS.performClick();
        assertFalse(a.btn_register_submit.isEnabled());
    }

    @Test
    public void termsLinkOpensTheTermsPage() {
        RegisterActivity a = Robolectric.setupActivity(RegisterActivity.class);
        a.tv_serviceitem.performClick();
        started(a, ServiceItemActivity.class);
    }
}
