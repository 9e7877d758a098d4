/*
 * Tests the repair-shop detail screen, which is opened with a bundle under the "dakadetail" extra.
 * The tests check that the screen shows the merchant name and loads the page URL from that bundle.
 * They also check that its album row opens a gallery of three loaded pictures, that its booking
 * button passes the mechanic id on, and that a missing album id stops the gallery from opening.
 */
package net.tellafen.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.widget.ImageView;

import java.util.stream.IntStream;

import net.tellafen.R;

import org.junit.Test;
import org.robolectric.Robolectric;

public class AntDakaDetailActivityTest extends RepairTestSupport {

    /**
     * Builds the bundle the screen reads and runs the activity through setup so its views are
     * ready; recommendId may be null.
     */
    private AntDakaDetailActivity open(String recommendId) {
        Bundle b = new Bundle();
        b.putString("recommendId", recommendId);
        b.putString("mechanicId", "m1");
        b.putString("merchantname", "车博士南山店");
        b.putString("url", "http://carservice.example/repair-page/m1");
        Intent i = new Intent(app(), AntDakaDetailActivity.class).putExtra("dakadetail", b);
        return Robolectric.buildActivity(AntDakaDetailActivity.class, i).setup().get();
    }

    @Test
    public void hisPageOpensWithHisAlbumAndTheBooking() {
        AntDakaDetailActivity a = open("r1");
        assertEquals("车博士南山店", a.tv_ofcompany.getText().toString());
        assertEquals("http://carservice.example/repair-page/m1", shadowOf(a.wv_dakaperson).getLastLoadedUrl());

        a.rl_todakagallery.performClick();
        DakaGalleryActivity album = Robolectric.buildActivity(DakaGalleryActivity.class, started(a, DakaGalleryActivity.class)).setup().get();
        // The gallery counts as loaded only when its grid has three children and each of them has
        // a decoded drawable.
        waitFor(() -> album.gridView.getChildCount() == 3
                && IntStream.range(0, 3).allMatch(i -> ((ImageView) album.gridView.getChildAt(i)).getDrawable() != null));

        a.findViewById(R.id.btn_todakadetail).performClick();
        // The mechanic id from the bundle ("m1") is passed to the detail screen under "id".
        assertEquals("m1", started(a, DakaDetailActivity.class).getStringExtra("id"));
    }

    @Test
    public void withoutAnAlbumIdTheAlbumDoesNotOpen() {
        AntDakaDetailActivity a = open(null);
        // With a null recommendId, the click starts nothing and shows a toast instead.
        a.rl_todakagallery.performClick();
        assertNull(shadowOf(a).getNextStartedActivity());
        assertEquals("相册参数出错", toast());
    }
}
