/*
 * Tests the index screen. It covers the banner pager and its web page, the side menu found as the
 * decor view's first child, and the menu header for logged-in and logged-out users. It also covers
 * menu rows and tiles that open their screens or the log-in screen, the add-a-car detour for
 * repair tiles, and badges raised by order and coupon broadcasts. item and badges walk the view
 * tree depth first: item finds a row by its title text, and badges collects every BadgeView.
 */
package net.tellafen.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.readystatesoftware.viewbadger.BadgeView;
import com.special.ResideMenu.ResideMenu;

import java.util.ArrayList;
import java.util.List;

import net.tellafen.AppTestBase;
import net.tellafen.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import net.tellafen.utils.ACache;

import server.Server;

public class IndexActivityTest extends AppTestBase {

    private IndexActivity open() {
        return Robolectric.buildActivity(IndexActivity.class).setup().get();
    }

    private static ResideMenu menu(Activity index) {
        // The menu is expected as the decor view's first child; any other view there makes the
        // cast fail.
        return (ResideMenu) ((ViewGroup) index.getWindow().getDecorView()).getChildAt(0);
    }

    /** The menu row, found by its title. */
    private static View item(View root, String title) {
        // A match returns the text's parent, the row the tests click, not the TextView itself.
        if (root instanceof TextView && title.equals(((TextView) root).getText().toString())) {
            return (View) root.getParent();
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = item(((ViewGroup) root).getChildAt(i), title);
                if (found != null) {
                    return found;
                }
            }
        }
        // Returns null when no text in the subtree equals the title, and a caller that clicks the
        // result then throws a NullPointerException.
        return null;
    }

    private static void badges(View root, List<BadgeView> into) {
        // A BadgeView is collected without looking inside it; any other ViewGroup is searched
        // child by child, in order.
        if (root instanceof BadgeView) {
            into.add((BadgeView) root);
        } else if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                badges(((ViewGroup) root).getChildAt(i), into);
            }
        }
    }

    @Test
    public void bannersLoadAndATapOpensTheirPage() {
        IndexActivity index = open();
        final ViewPager pager = index.findViewById(R.id.vp_pattern);
        waitFor(() -> pager.getAdapter() != null && pager.getAdapter().getCount() == 2);

        pager.getChildAt(0).performClick();

        Intent web = started(index, StartupWebActivity.class);
        // The web screen is built from the intent that was actually started, so its loaded URL
        // proves that the banner's address was passed through.
        StartupWebActivity page = Robolectric.buildActivity(StartupWebActivity.class, web).setup().get();
        WebView view = page.findViewById(R.id.wv_startup);
        assertEquals("http://carcare.example/app/banner/1", shadowOf(view).getLastLoadedUrl());
    }

    @Test
    public void theMenuHeaderShowsTheLoggedInEnterpriseUser() {
        Server.User user = loginAs("13800000000");
        // These fields are set on the server's user before the screen opens, so the header's
        // request returns an enterprise user with an avatar.
        user.isEnterprise = "true";
        user.avatar = "/assets/banner1.png";
        IndexActivity index = open();
        final ResideMenu menu = menu(index);

        index.findViewById(R.id.iv_left_button).performClick();

        assertTrue(menu.getTitle().isShown());
        // The id and the avatar come from an asynchronous reply, so they are awaited before the
        // name is checked.
        waitFor(() -> "1".contentEquals(menu.getIDTextview().getText()) && menu.getTitleImg().getDrawable() != null);
        assertEquals("演示用户", menu.getNameTextview().getText().toString());
        assertTrue(item(menu, "企业用户").isShown());
        menu.getTitle().performClick();
        started(index, AccountActivity.class);
    }

    @Test
    public void theHeaderAndTheGatedItemsAskALoggedOutUserToLogIn() {
        IndexActivity index = open();
        ResideMenu menu = menu(index);
        // Clearing the started activities drops whatever opening the screen launched, so each
        // started check sees only the click's target.
        shadowOf(index).clearNextStartedActivities();

        menu.getTitle().performClick();
        started(index, LoginActivity.class);
        for (String gated : new String[] {"我的车辆信息", "我的订单列表", "企业用户认证"}) {
            item(menu, gated).performClick();
            started(index, LoginActivity.class);
        }
    }

    @Test
    public void theMenuItemsOpenTheirScreens() {
        loginAs("13800000000");
        IndexActivity index = open();
        ResideMenu menu = menu(index);
        shadowOf(index).clearNextStartedActivities();

        // Each pair holds a row's title and the screen class its click must start.
        Object[][] items = {{"我的车辆信息", MyCarActivity.class}, {"我的订单列表", MyOrderInActivity.class},
                {"我的钱包", CouponActivity.class}, {"设置", SettingsActivity.class}, {"企业用户认证", AuthenticationActivity.class}};
        for (Object[] it : items) {
            item(menu, (String) it[0]).performClick();
            started(index, (Class<?>) it[1]);
        }
    }

    @Test
    public void theTilesOpenTheirScreensBehindTheLogin() {
        IndexActivity index = open();
        shadowOf(index).clearNextStartedActivities();
        // These four tiles need a log-in; the wash tile opens HomeActivity even when logged out.
        for (int tile : new int[] {R.id.ll_finddaka, R.id.rl_torepaircar, R.id.ll_cosmetology, R.id.ll_tozxing}) {
            index.findViewById(tile).performClick();
            started(index, LoginActivity.class);
        }
        index.findViewById(R.id.rl_towashcar).performClick();
        started(index, HomeActivity.class);

        loginAs("13800000000");
        index.findViewById(R.id.ll_finddaka).performClick();
        started(index, FindDakaWebActivity.class);
    }

    @Test
    public void theRepairTilesAddACarFirstWhileTheUserHasNone() {
        Server.User user = loginAs("13800000000");
        ActivityController<IndexActivity> controller = Robolectric.buildActivity(IndexActivity.class).setup();
        IndexActivity index = controller.get();
        // Waiting lets the car reply arrive, so the screen knows the user has no cars before the
        // repair tile is tapped.
        waitForReplies();
        index.findViewById(R.id.rl_torepaircar).performClick();
        started(index, RepairAddCarInfoActivity.class);
        assertEquals("false", ACache.get(index).getAsString("Completion"));

        addCar(user, "沪A12345", "大众", "朗逸", "白色");
        // Pausing and resuming reloads the cars, so the refit tile now goes to the car list.
        controller.pause().resume();
        waitForReplies();
        index.findViewById(R.id.ll_refit).performClick();
        started(index, RepairCarListActivity.class);
    }

    @Test
    public void aCouponOrOrderBroadcastShowsItsBadgeUntilTheItemIsOpened() {
        loginAs("13800000000");
        IndexActivity index = open();
        ResideMenu menu = menu(index);
        List<BadgeView> all = new ArrayList<>();
        badges(index.getWindow().getDecorView(), all);
        // The screen holds three badges, and all of them start hidden.
        assertEquals(3, all.size());
        for (BadgeView b : all) {
            assertFalse(b.isShown());
        }

        index.sendBroadcast(new Intent("order"));
        // Each broadcast shows two of the three badges, and opening the matching menu row hides
        // all of them.
        waitFor(() -> all.stream().filter(View::isShown).count() == 2);
        item(menu, "我的订单列表").performClick();
        for (BadgeView b : all) {
            assertFalse(b.isShown());
        }

        index.sendBroadcast(new Intent("coupon"));
        waitFor(() -> all.stream().filter(View::isShown).count() == 2);
        item(menu, "我的钱包").performClick();
        assertEquals(0, all.stream().filter(View::isShown).count());
        // The wallet click still starts a screen, so hiding the badges does not stop the row's
        // navigation.
        assertNotNull(shadowOf(index).getNextStartedActivity());
    }
}
