/*
 * Tests the car brand screen. An A–Z side index jumps the expandable brand list to a letter and
 * shows that letter in a popup. Clicking a brand row slides in a panel of its models and marks the
 * row with an arrow, and clicking the same row again hides the panel. A failed load shows a toast.
 */
package net.tellafen.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import net.tellafen.R;

import org.junit.Test;

public class CarBrandActivityTest extends CarsTestBase {

    /**
     * Touches the vertical centre of the given letter's band, taking the index as 26 equal bands.
     * Example: for a height of 260 and letter 3, y = 260 × 3.5 / 26 = 35, which lies inside band
     * 30..40, the fourth letter.
     */
    private static void touch(View v, int action, int letter) {
        float y = v.getHeight() * (letter + 0.5f) / 26;
        v.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, 5, y, 0));
    }

    @Test
    public void theIndexJumpsToALetterAndABrandSlidesItsModelsIn() {
        CarBrandActivity activity = open(CarBrandActivity.class, new Intent().putExtra("isAdd", true)).get();
        ExpandableListView list = activity.findViewById(R.id.elist);
        // The adapter is set only once the brand data has arrived.
        waitFor(() -> list.getExpandableListAdapter() != null);
        assertEquals(View.GONE, activity.findViewById(R.id.iv_cancle).getVisibility());
        // Child 0 of group 1 is built directly from the adapter, so the check does not depend on
        // what is on screen.
        View row = list.getExpandableListAdapter().getChildView(1, 0, false, null, list);
        assertEquals("B", ((TextView) row.findViewById(R.id.tv_group)).getText().toString());
        assertEquals("宝马", ((TextView) row.findViewById(R.id.tv_brand)).getText().toString());
        waitFor(() -> ((ImageView) row.findViewById(R.id.iv_icon)).getDrawable() != null);

        View index = activity.findViewById(R.id.assort);
        touch(index, MotionEvent.ACTION_DOWN, 3);
        PopupWindow popup = shadowOf(app()).getLatestPopupWindow();
        assertEquals("D", ((TextView) popup.getContentView().findViewById(R.id.content)).getText().toString());
        // Runs pending main-looper work so that the jump to the touched letter has happened before
        // the first visible group is read.
        later(0);
        int group = ExpandableListView.getPackedPositionGroup(list.getExpandableListPosition(list.getFirstVisiblePosition()));
        assertEquals(3, group);
        touch(index, MotionEvent.ACTION_UP, 3);
        // Lifting the finger at the index dismisses the letter popup.
        assertFalse(popup.isShowing());

        // Converts group 1, child 1 into the flat position that performItemClick needs.
        int honda = list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(1, 1));
        list.performItemClick(list.getExpandableListAdapter().getChildView(1, 1, false, null, list), honda, 0);
        View panel = activity.findViewById(R.id.lv_secondMenu);
        assertEquals(View.VISIBLE, panel.getVisibility());
        assertNotNull(panel.getAnimation());
        ListView models = activity.findViewById(R.id.lv_secondMenuList);
        assertEquals(2, models.getAdapter().getCount());
        assertEquals("思域", ((TextView) models.getAdapter().getView(1, null, models)).getText().toString());
        // Advances the main looper 350 ms so delayed work has run before the row's arrow is
        // checked.
        later(350);
        View picked = list.getExpandableListAdapter().getChildView(1, 1, false, null, list);
        assertEquals(View.VISIBLE, picked.findViewById(R.id.arrow).getVisibility());

        // A second click on the same brand row closes the models panel once 400 ms of delayed work
        // have run.
        list.performItemClick(picked, honda, 0);
        later(400);
        assertEquals(View.GONE, panel.getVisibility());
    }

    @Test
    public void aFailedLoadIsReported() {
        offline(() -> {
            open(CarBrandActivity.class, new Intent());
            waitFor(() -> "加载车系数据失败,请重试".equals(toast()));
        });
    }
}
