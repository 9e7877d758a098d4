/*
 * Tests the account screen against the in-process server. It covers editing nickname and gender,
 * choosing an avatar from the album or camera, the 5 MB picture limit, and the messages for no
 * login, no network and a token the server no longer knows. Most tests log in the seed user
 * 13800000000, open the screen, and wait until its phone field is filled. They then drive the
 * views directly and check the server's user record and uploads while holding the server's
 * monitor.
 */
package net.tellafen.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

import net.tellafen.AppTestBase;
import net.tellafen.R;
import net.tellafen.customview.CustomTitleView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import server.Server;

public class AccountActivityTest extends AppTestBase {

    private AccountActivity open() {
        AccountActivity a = Robolectric.setupActivity(AccountActivity.class);
        // Waiting for the phone number means the profile reply has been applied before the test
        // starts editing.
        waitFor(() -> "13800000000".equals(a.tv_userPhone.getText().toString()));
        return a;
    }

    /**
     * Saving is done with the title bar's right button.
     */
    private static void save(AccountActivity a) {
        ((CustomTitleView) a.findViewById(R.id.customTitle)).getIv_right_button().performClick();
    }

    private static boolean hasPicture(AccountActivity a) {
        // Only a BitmapDrawable counts as a loaded picture.
        return a.iv_useravatar.getDrawable() instanceof BitmapDrawable;
    }

    @Test
    public void changedNicknameGenderAndAlbumPictureAreSaved() throws IOException {
        Server.User u = loginAs("13800000000");
        AccountActivity a = open();
        a.rl_changeaccount.performClick();
        assertEquals(View.VISIBLE, a.et_nickname.getVisibility());
        assertEquals(View.INVISIBLE, a.tv_dianjishezhinicheng.getVisibility());
        a.et_nickname.setText("小明");
        a.rl_dianjishezhixingbie.performClick();
        AlertDialog genders = ShadowAlertDialog.getLatestAlertDialog();
        // Item 1 of the gender list is 女, which the server then stores as "2".
        shadowOf(genders).clickOnItem(1);
        assertEquals("女", a.tv_sex.getText().toString());

        a.iv_useravatar.performClick();
        assertEquals(View.VISIBLE, a.rl_photo_chooser.getVisibility());
        a.findViewById(R.id.btn_album).performClick();
        assertEquals(View.GONE, a.rl_photo_chooser.getVisibility());
        ShadowActivity.IntentForResult pick = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(2, pick.requestCode);
        assertEquals("image/*", ((Intent) pick.intent.getParcelableExtra(Intent.EXTRA_INTENT)).getType());
        File picture = new File(app().getCacheDir(), "album.png");
        byte[] bytes = png();
        Files.write(picture.toPath(), bytes);
        // The picked picture is handed back as a file Uri pointing at the cache file.
        shadowOf(a).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        assertTrue(hasPicture(a));

        save(a);
        waitFor(() -> "保存成功".equals(toast()));
        assertEquals("小明", a.tv_dianjishezhinicheng.getText().toString());
        assertEquals(View.INVISIBLE, a.et_nickname.getVisibility());
        synchronized (server) {
            assertEquals("小明", u.nickname);
            assertEquals("2", u.gender);
            // The upload must equal the picked bytes exactly, so the picture is sent unchanged.
            assertArrayEquals(bytes, server.uploads.get(u.avatar));
        }

        // current-user, which the side menu also reads, now gives them back
        AccountActivity again = open();
        // The avatar loads after the screen opens, so the test waits for it rather than checking
        // at once.
        waitFor(() -> hasPicture(again));
        assertEquals("小明", again.tv_dianjishezhinicheng.getText().toString());
        assertEquals("女", again.tv_sex.getText().toString());
    }

    @Test
    public void cameraPictureIsSavedAsTheAvatar() throws IOException {
        Server.User u = loginAs("13800000000");
        AccountActivity a = open();
        a.iv_useravatar.performClick();
        a.findViewById(R.id.btn_camera).performClick();
        assertEquals(View.GONE, a.rl_photo_chooser.getVisibility());
        ShadowActivity.IntentForResult shot = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(1, shot.requestCode);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shot.intent.getAction());
        // The test plays the camera by writing the PNG to the output Uri the intent names; the
        // result then comes back with no data intent.
        Uri output = shot.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        byte[] bytes = png();
        Files.write(Paths.get(output.getPath()), bytes);
        shadowOf(a).receiveResult(shot.intent, Activity.RESULT_OK, null);
        assertTrue(hasPicture(a));

        save(a);
        waitFor(() -> "保存成功".equals(toast()));
        synchronized (server) {
            assertArrayEquals(bytes, server.uploads.get(u.avatar));
        }
    }

    @Test
    public void anAlbumPictureOverFiveMegabytesIsRefusedAndNotSaved() throws IOException {
        Server.User u = loginAs("13800000000");
        String avatar = u.avatar;
        AccountActivity a = open();
        a.iv_useravatar.performClick();
        a.findViewById(R.id.btn_album).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(a).getNextStartedActivityForResult();
        File picture = new File(app().getCacheDir(), "big.png");
        // copyOf pads the PNG with zeros to 5 * 1024 * 1024 + 1 = 5,242,881 bytes, one byte over
        // the limit.
        Files.write(picture.toPath(), Arrays.copyOf(png(), 5 * 1024 * 1024 + 1));
        shadowOf(a).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        assertEquals("图片过大,请重新选择", toast());

        a.et_nickname.setText("小明");
        save(a);
        waitFor(() -> "保存成功".equals(toast()));
        synchronized (server) {
            assertEquals("小明", u.nickname);
            // The avatar stays the one the user had before, while the nickname still saves.
            assertEquals(avatar, u.avatar);
        }
    }

    @Test
    public void loggedOutOpensLoginAndSavingNeedsANickname() {
        // No user is logged in here.
        AccountActivity a = Robolectric.setupActivity(AccountActivity.class);
        save(a);
        assertEquals("请填写你的昵称", toast());
        // The nickname toast appears at once, while finishing and starting login follow, so the
        // test waits for the finish.
        waitFor(a::isFinishing);
        started(a, LoginActivity.class);
    }

    @Test
    public void saveErrorsAreShown() {
        Server.User u = loginAs("13800000000");
        AccountActivity a = open();
        a.et_nickname.setText("迟到");
        // Inside offline, requests go to a closed port, so the network message is shown.
        offline(() -> {
            save(a);
            waitFor(() -> "请检查网络连接".equals(toast()));
        });

        synchronized (server) {
            // Removing every token that maps to this user makes the stored token unknown to the
            // server.
            server.tokens.values().removeIf(x -> x == u);
        }
        save(a);
        waitFor(() -> "请先登录".equals(toast()));
        started(a, LoginActivity.class);
        // A rejected token starts login but keeps this screen open, and the nickname never reaches
        // the server.
        assertFalse(a.isFinishing());
        assertFalse("迟到".equals(u.nickname));
    }
}
