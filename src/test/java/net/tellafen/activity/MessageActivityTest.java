/*
 * Checks that the message screen shows its title text and that the title bar's left button
 * finishes it.
 */
package net.tellafen.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import net.tellafen.AppTestBase;
import net.tellafen.R;

import org.junit.Test;
import org.robolectric.Robolectric;

public class MessageActivityTest extends AppTestBase {

    @Test
    public void opensWithItsTitleAndGoesBack() {
        MessageActivity a = Robolectric.setupActivity(MessageActivity.class);
        assertEquals("消息提醒", ((TextView) a.findViewById(R.id.tv_title_title)).getText().toString());
        a.findViewById(R.id.iv_left_button).performClick();
        assertTrue(a.isFinishing());
    }
}
