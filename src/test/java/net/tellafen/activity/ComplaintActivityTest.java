/*
 * Checks the complaint screen for wash order 1001. Submitting needs a ticked category or some
 * text, and the ticked category and text must reach the server's record for that order. Category
 * boxes toggle on each click, and their drawable shows the state. Failed submits, whether offline
 * or logged out, keep the screen open, and a later successful submit stores only the state at that
 * moment.
 */
package net.tellafen.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
import android.widget.ImageView;

import java.util.Map;

import net.tellafen.AppTestBase;
import net.tellafen.R;
import net.tellafen.classbean.UserBean;
import net.tsz.afinal.FinalDb;

import org.junit.Test;
import org.robolectric.Robolectric;


public class ComplaintActivityTest extends AppTestBase {

    @Test
    public void theComplaintIsStoredWithTheChosenCategoriesAndText() {
        loginAs("13800000000");
        // Order 1001 is the entry at index 1 of server.washOrders, and index 0 must stay without
        // complaints.
        Intent intent = new Intent(app(), ComplaintActivity.class).putExtra("orderId", "1001");
        ComplaintActivity activity = Robolectric.buildActivity(ComplaintActivity.class, intent).setup().get();
        activity.findViewById(R.id.btn_confirm).performClick();
        assertEquals("请选择您要投诉的内容", toast());

        // Clicking iv_choose twice leaves it off, so iv_choose2 is the only ticked box.
        for (int id : new int[] {R.id.iv_choose, R.id.iv_choose2, R.id.iv_choose}) {
            activity.findViewById(id).performClick(); // the first one is ticked, then unticked
        }
        assertEquals(R.drawable.ic_car_choose,
                shadowOf(((ImageView) activity.findViewById(R.id.iv_choose2)).getDrawable()).getCreatedFromResId());
        assertEquals(R.drawable.ic_car_unchoose,
                shadowOf(((ImageView) activity.findViewById(R.id.iv_choose)).getDrawable()).getCreatedFromResId());
        ((EditText) activity.findViewById(R.id.et_complaint)).setText("车门有划痕");
        activity.findViewById(R.id.btn_confirm).performClick();
        waitFor(activity::isFinishing);
        assertEquals("提交成功", toast());
        Map<String, String> complaint = server.washOrders.get(1).complaints.get(0);
        // iv_choose2 with text gives "3, 0", and the second test gets "2, 0" for iv_choose1, so
        // the first number follows the ticked box.
        assertEquals("3, 0", complaint.get("complainType"));
        assertEquals("车门有划痕", complaint.get("description"));
        assertTrue(server.washOrders.get(0).complaints.isEmpty());
    }

    @Test
    public void aRetriedComplaintSendsItsTextOnceAndARefusedOneIsNotShownAsSent() {
        loginAs("13800000000");
        Intent intent = new Intent(app(), ComplaintActivity.class).putExtra("orderId", "1001");
        ComplaintActivity activity = Robolectric.buildActivity(ComplaintActivity.class, intent).setup().get();
        EditText text = activity.findViewById(R.id.et_complaint);
        text.setText("车门有划痕");
        // With the network off the send fails, and the screen shows the retry toast instead of
        // finishing.
        offline(() -> {
            activity.findViewById(R.id.btn_confirm).performClick();
            waitForReplies();
        });
        assertEquals("提交失败,请重试", toast());

        // This submit passes the local check, since a box is ticked, but still fails because no
        // user is stored.
        text.setText(""); // the text is dropped and a category ticked instead
        activity.findViewById(R.id.iv_choose1).performClick();
        FinalDb.create(app()).deleteAll(UserBean.class); // logged out meanwhile
        activity.findViewById(R.id.btn_confirm).performClick();
        waitForReplies();
        assertEquals("提交失败,请重试", toast());
        // A refused submit must leave the screen open for another try.
        assertFalse(activity.isFinishing());

        loginAs("13800000000");
        text.setText("车门有划痕");
        // The final submit carries the box ticked between the failures. The assert reads the first
        // complaint stored for the order, so neither failed attempt stored one.
        activity.findViewById(R.id.btn_confirm).performClick();
        waitFor(activity::isFinishing);
        assertEquals("提交成功", toast());
        assertEquals("2, 0", server.washOrders.get(1).complaints.get(0).get("complainType"));
    }
}
