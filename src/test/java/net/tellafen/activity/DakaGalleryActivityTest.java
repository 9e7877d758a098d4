package net.tellafen.activity;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.widget.ImageView;

import org.junit.Test;
import org.robolectric.Robolectric;

public class DakaGalleryActivityTest extends RepairTestSupport {

    @Test
    public void theAlbumShowsHisPhotos() {
        Intent i = new Intent(app(), DakaGalleryActivity.class).putExtra("id", "r1");
        DakaGalleryActivity a = Robolectric.buildActivity(DakaGalleryActivity.class, i).setup().get();
        waitFor(() -> a.gridView.getChildCount() == 3 && ((ImageView) a.gridView.getChildAt(2)).getDrawable() != null);
        waitFor(() -> ((ImageView) a.gridView.getChildAt(0)).getDrawable() != null);
        assertEquals(3, a.gridView.getAdapter().getCount());
    }

    @Test
    public void anUnknownAlbumIsReported() {
        Intent i = new Intent(app(), DakaGalleryActivity.class).putExtra("id", "nope");
        Robolectric.buildActivity(DakaGalleryActivity.class, i).setup();
        waitFor(() -> "相册不存在".equals(toast()));
    }
}
