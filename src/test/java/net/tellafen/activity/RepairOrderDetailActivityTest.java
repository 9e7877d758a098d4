/*
 * Checks the review form on the repair order detail screen against the test server's repair
 * orders. Submitting needs both a grade and a text, and a refused submission leaves the form open
 * and the stored review unchanged. The orderId extra chooses the order; 2002 and 2003 are read
 * back at indices 1 and 2 of server.repairOrders.
 */
package net.tellafen.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import net.tellafen.AppTestBase;
import net.tellafen.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;


public class RepairOrderDetailActivityTest extends AppTestBase {

    @Test
    public void aReviewNeedsBothAGradeAndText() {
        // The screen loads and submits as a logged-in user.
        loginAs("13800000000");
        Intent intent = new Intent(app(), RepairOrderDetailActivity.class).putExtra("orderId", "2002");
        RepairOrderDetailActivity activity = Robolectric.buildActivity(RepairOrderDetailActivity.class, intent)
                .setup().get();
        EditText text = activity.findViewById(R.id.et_evalution);
        text.setText("还行");
        activity.findViewById(R.id.btn_submitevalution).performClick();
        // A text without a grade is refused.
        assertEquals("请补全您的评论~", toast());

        // Tapping the low grade marks it red and greys the high grade, so exactly one grade shows
        // as chosen.
        activity.findViewById(R.id.ll_lowopinion).performClick();
        assertEquals(activity.getResources().getColor(R.color.red),
                ((TextView) activity.findViewById(R.id.tv_lowopinion)).getCurrentTextColor());
        assertEquals(activity.getResources().getColor(R.color.color_gray),
                ((TextView) activity.findViewById(R.id.tv_highopinion)).getCurrentTextColor());
        text.setText("");
        activity.findViewById(R.id.btn_submitevalution).performClick();
        // A grade with empty text is refused with a second toast. The empty evaluateTime shows
        // nothing reached the server.
        assertEquals(2, ShadowToast.shownToastCount());
        assertFalse(activity.isFinishing());
        assertEquals("", server.repairOrders.get(1).evaluateTime);
    }

    @Test
    public void aReviewTheServerRefusesKeepsTheForm() {
        loginAs("13800000000");
        Intent intent = new Intent(app(), RepairOrderDetailActivity.class).putExtra("orderId", "2003"); // reviewed already
        RepairOrderDetailActivity activity = Robolectric.buildActivity(RepairOrderDetailActivity.class, intent)
                .setup().get();
        activity.findViewById(R.id.ll_highopinion).performClick();
        ((EditText) activity.findViewById(R.id.et_evalution)).setText("很好");
        activity.findViewById(R.id.btn_submitevalution).performClick();
        // Waits for the server's refusal before reading the toast.
        waitForReplies();
        assertEquals("评论提交失败,请重试~", toast());
        assertFalse(activity.isFinishing());
        // The order keeps its earlier evaluation.
        assertEquals("师傅很专业", server.repairOrders.get(2).evaluation);
    }
}
