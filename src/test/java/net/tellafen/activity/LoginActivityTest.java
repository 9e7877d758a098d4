/*
 * Tests the log-in screen. open fills the mobile and password fields, and the tests check several
 * things: the submit button follows the password length; a good log-in stores one UserBean through
 * FinalDb and opens the index; a wrong password shows the error row and marks both fields; and the
 * clear icon, the eye icon and the links work. sameDrawable compares a view's background with a
 * drawable resource.
 */
package net.tellafen.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.text.method.HideReturnsTransformationMethod;
import android.view.View;

import java.util.List;

import net.tellafen.AppTestBase;
import net.tellafen.R;
import net.tellafen.classbean.UserBean;
import net.tellafen.customview.CustomTitleView;
import net.tsz.afinal.FinalDb;

import org.junit.Test;
import org.robolectric.Robolectric;

public class LoginActivityTest extends AppTestBase {

    private LoginActivity open(String mobile, String password) {
        LoginActivity a = Robolectric.setupActivity(LoginActivity.class);
        a.et_userid.setText(mobile);
        a.et_pasword.setText(password);
        return a;
    }

    static boolean sameDrawable(View v, int res) {
        // Drawables loaded from one resource share a ConstantState, so an identity check tells
        // whether the background came from that resource without comparing pixels.
        return v.getBackground().getConstantState() == v.getContext().getDrawable(res).getConstantState();
    }

    @Test
    public void logInStoresTheUserAndOpensIndex() {
        LoginActivity a = open("13800000000", "12345");
        // A 5-character password leaves the button disabled, 17 characters also leaves it
        // disabled, and 6 characters enables it.
        assertFalse(a.btn_login_submit.isEnabled());
        a.et_pasword.setText("12345678901234567");
        assertFalse(a.btn_login_submit.isEnabled());
        a.et_pasword.setText("123456");
        assertTrue(a.btn_login_submit.isEnabled());

        a.btn_login_submit.performClick();
        waitFor(a::isFinishing);

        assertEquals("登录成功", toast());
        started(a, IndexActivity.class);
        List<UserBean> users = FinalDb.create(app()).findAll(UserBean.class);
        assertEquals(1, users.size());
        assertEquals("1", users.get(0).getGlobalUserId());
        // The stored user id must be a key in the server's token map that leads to the very user
        // object for that mobile.
        assertSame(server.userByMobile("13800000000"), server.tokens.get(users.get(0).getUserId()));
    }

    @Test
    public void wrongPasswordShowsTheErrorRowAndRedFields() {
        LoginActivity a = open("13800000000", "wrong-pass");
        a.btn_login_submit.performClick();
        waitFor(() -> a.ll_psdid_erro.getVisibility() == View.VISIBLE);

        assertTrue(sameDrawable(a.et_userid, R.drawable.background_inputbox_erro));
        assertTrue(sameDrawable(a.et_pasword, R.drawable.background_inputbox_erro));
        assertFalse(a.isFinishing());
        // A failed log-in writes no user row.
        assertTrue(FinalDb.create(app()).findAll(UserBean.class).isEmpty());
    }

    @Test
    public void clearAndEyeIconsFollowTheFields() {
        LoginActivity a = open("13800000000", "123456");
        assertEquals(View.VISIBLE, a.iv_clear.getVisibility());
        assertEquals(View.VISIBLE, a.iv_psd_invisible.getVisibility());

        // shown is computed from the current state before each click, so two passes check the
        // toggle in both directions whatever the starting state.
        for (int i = 0; i < 2; i++) {
            boolean shown = !(a.et_pasword.getTransformationMethod() instanceof HideReturnsTransformationMethod);
            a.iv_psd_invisible.performClick();
            assertEquals(shown, a.et_pasword.getTransformationMethod() instanceof HideReturnsTransformationMethod);
            assertTrue(sameDrawable(a.iv_psd_invisible, shown ? R.drawable.icon_visible_psd : R.drawable.icon_invisible_psd));
        }

        a.iv_clear.performClick();
        assertEquals("", a.et_userid.getText().toString());
        assertEquals(View.INVISIBLE, a.iv_clear.getVisibility());
        // Clearing the mobile hides the clear icon as INVISIBLE rather than GONE and disables the
        // submit button again.
        assertFalse(a.btn_login_submit.isEnabled());
    }

    @Test
    public void linksOpenTheirScreens() {
        LoginActivity a = open("", "");
        a.tv_changepassword.performClick();
        started(a, ChangePasswordActivity.class);
        a.btn_toregister.performClick();
        started(a, RegisterActivity.class);
        ((CustomTitleView) a.findViewById(R.id.customTitle)).getIv_left_button().performClick();
        started(a, IndexActivity.class);
        // The back button opens the index but leaves the log-in screen running.
        assertNotEquals(true, a.isFinishing());
    }
}
