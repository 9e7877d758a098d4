/*
 * Checks that the about screen shows the fixed version label and its title text.
 */
package net.tellafen.activity;

import static org.junit.Assert.assertEquals;

import android.widget.TextView;

import net.tellafen.AppTestBase;
import net.tellafen.R;

import org.junit.Test;
import org.robolectric.Robolectric;

public class AboutMeActivityTest extends AppTestBase {

    @Test
    public void showsTheAppsVersion() {
        // setupActivity runs create, start and resume before the fields are read.
        AboutMeActivity a = Robolectric.setupActivity(AboutMeActivity.class);
        assertEquals("当前版本: 18", a.about_version_code.getText().toString());
        assertEquals("关于我们", ((TextView) a.findViewById(R.id.tv_title_title)).getText().toString());
    }
}
