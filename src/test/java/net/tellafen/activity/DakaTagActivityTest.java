/*
 * Drives the mechanic-label screen: open logs in, starts the screen for one mechanic id and waits
 * until the given number of labels has loaded. One test supports an existing label and adds a new
 * one; the other checks that an empty label is refused with a toast.
 */
package net.tellafen.activity;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;

public class DakaTagActivityTest extends RepairTestSupport {

    private DakaTagActivity open(String mechanic, int labels) {
        loginAs("13800000000");
        Intent i = new Intent(app(), DakaTagActivity.class).putExtra("dakaId", mechanic);
        DakaTagActivity a = Robolectric.buildActivity(DakaTagActivity.class, i).setup().get();
        waitFor(() -> a.tg_group.getChildCount() == labels);
        return a;
    }

    @Test
    public void labelsAreSupportedAndAdded() {
        DakaTagActivity a = open("m1", 2);
        assertEquals(Arrays.asList("技术好  5", "态度好"), column(a.tg_group, 0));

        a.tg_group.getChildAt(1).performClick();
        // Supporting a label adds a count of 1 to its text, while the number of children stays at
        // two, so the wait watches the text and not the child count.
        waitFor(() -> column(a.tg_group, 0).contains("态度好  1"));

        a.et_tag.setText("手艺精");
        a.btn_submittag.performClick();
        // The new label shows without a count, and the input is cleared after the success toast.
        waitFor(() -> a.tg_group.getChildCount() == 3);
        assertEquals(Arrays.asList("技术好  5", "态度好  1", "手艺精"), column(a.tg_group, 0));
        assertEquals("提交成功", toast());
        assertEquals("", a.et_tag.getText().toString());
    }

    @Test
    public void anEmptyLabelIsNotSent() {
        DakaTagActivity a = open("m3", 1);
        a.btn_submittag.performClick();
        assertEquals("请填写标签~", toast());
    }
}
