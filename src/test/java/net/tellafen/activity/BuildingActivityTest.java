/*
 * Checks that the placeholder screen shows its fixed title and that its image view has a drawable.
 */
package net.tellafen.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.widget.TextView;

import net.tellafen.R;

import org.junit.Test;
import org.robolectric.Robolectric;

public class BuildingActivityTest extends RepairTestSupport {

    @Test
    public void itShowsItsPictureUnderItsTitle() {
        BuildingActivity a = Robolectric.buildActivity(BuildingActivity.class).setup().get();
        assertEquals("建设中~", ((TextView) a.findViewById(R.id.tv_title_title)).getText().toString());
        assertNotNull(a.gifimg.getDrawable());
    }
}
