/*
 * Exercises the feedback screen against the test server kept by AppTestBase. open logs in and
 * checks that the submit button enables only once text is entered. The tests then pick a picture
 * through the chooser, submit, and inspect the server's stored feedback records and uploaded
 * bytes. The cases are a stored picture, a picture refused for its size, a submit that fails while
 * offline, and one the server rejects after the session has ended.
 */
package net.tellafen.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import net.tellafen.AppTestBase;
import net.tellafen.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;


public class FeedBackActivityTest extends AppTestBase {

    private FeedBackActivity open(String text) {
        loginAs("13800000000");
        FeedBackActivity a = Robolectric.setupActivity(FeedBackActivity.class);
        assertFalse(a.btn_submitfeedback.isEnabled());
        a.et_feedback.setText(text);
        assertTrue(a.btn_submitfeedback.isEnabled());
        return a;
    }

    @Test
    public void textWithAPictureIsStored() throws IOException {
        FeedBackActivity a = open("洗得很干净");
        a.ll_addpicfeed.performClick();
        ShadowActivity.IntentForResult pick = shadowOf(a).getNextStartedActivityForResult();
        // The chooser is started for a result with request code 4, and the picture's URI is sent
        // back against that same intent.
        assertEquals(4, pick.requestCode);
        File picture = new File(app().getCacheDir(), "feedback.png");
        byte[] bytes = png();
        Files.write(picture.toPath(), bytes);
        shadowOf(a).receiveResult(pick.intent, 0, new Intent().setData(Uri.fromFile(picture)));
        assertEquals(View.VISIBLE, a.findViewById(R.id.iv_feedbackpic).getVisibility());

        a.btn_submitfeedback.performClick();
        waitFor(a::isFinishing);
        assertEquals("提交成功,谢谢您的支持~", toast());
        List<Map<String, Object>> stored = server.feedback;
        Map<String, Object> last = stored.get(stored.size() - 1);
        assertEquals("洗得很干净", last.get("description"));
        assertEquals("0", last.get("issueType"));
        assertEquals("1", last.get("userId"));
        // The uploads are read while holding the server's lock, so the read is ordered with any
        // writes the server makes under that lock.
        synchronized (server) {
            // image1 holds the key of the uploaded file, and the stored bytes must match the
            // written file byte for byte.
            assertArrayEquals(bytes, server.uploads.get(last.get("image1")));
        }
    }

    @Test
    public void aPictureOverFiveMegabytesIsRefusedAndNotUploaded() throws IOException {
        FeedBackActivity a = open("照片太大了");
        a.ll_addpicfeed.performClick();
        ShadowActivity.IntentForResult pick = shadowOf(a).getNextStartedActivityForResult();
        File picture = new File(app().getCacheDir(), "big.png");
        // Arrays.copyOf pads the picture with zero bytes up to 5 * 1024 * 1024 + 1 = 5,242,881
        // bytes, one byte past 5 MiB.
        Files.write(picture.toPath(), Arrays.copyOf(png(), 5 * 1024 * 1024 + 1));
        shadowOf(a).receiveResult(pick.intent, 0, new Intent().setData(Uri.fromFile(picture)));
        assertEquals("图片过大,你重新选择", toast());

        // The refused picture is not kept, so the submit stores the text with no image1 entry.
        a.btn_submitfeedback.performClick();
        waitFor(a::isFinishing);
        synchronized (server) {
            Map<String, Object> last = server.feedback.get(server.feedback.size() - 1);
            assertEquals("照片太大了", last.get("description"));
            assertNull(last.get("image1"));
        }
    }

    @Test
    public void textAloneIsStoredAndAFailureKeepsTheScreen() {
        FeedBackActivity a = open("希望多开几家店");
        // Only the first submit runs offline; its failure toast is awaited inside the block, and
        // the screen must stay open so the user can retry.
        offline(() -> {
            a.btn_submitfeedback.performClick();
            waitFor(() -> "提交失败,请重试~".equals(toast()));
        });
        assertFalse(a.isFinishing());

        a.btn_submitfeedback.performClick();
        waitFor(a::isFinishing);
        List<Map<String, Object>> stored = server.feedback;
        assertEquals("希望多开几家店", stored.get(stored.size() - 1).get("description"));
        assertNull(stored.get(stored.size() - 1).get("image1"));

        // a session the server has ended: its error is shown, not a success
        int count = stored.size();
        FeedBackActivity b = open("会话已过期");
        synchronized (server) {
            // Clearing the server's tokens ends every session, so this submit gets the log-in
            // error instead of a success.
            server.tokens.clear();
        }
        b.btn_submitfeedback.performClick();
        waitForReplies();
        assertEquals("请先登录", toast());
        assertFalse(b.isFinishing());
        // The feedback store keeps its earlier size, showing the rejected submit wrote nothing.
        assertEquals(count, stored.size());
    }
}
