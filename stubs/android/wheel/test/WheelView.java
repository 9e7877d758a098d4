// Stand-in for the android-wheel library's WheelView: a vertical picker showing the visible rows
// around the current item; dragging moves the current item and notifies the changing listeners.
package android.wheel.test;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.wheel.test.adapter.ArrayWheelAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Unlike the android-wheel WheelView, which extends View and draws its items itself, this stub
 * keeps the visible rows as TextView children that tests read with getChildAt. A drag also changes
 * the current item at once, with no scroll animation and no scrolling listeners.
 */
public class WheelView extends LinearLayout {

    private final List<OnWheelChangedListener> changingListeners = new ArrayList<>();
    private final Paint linePaint = new Paint();
    private ArrayWheelAdapter<?> adapter;
    private int currentItem, visibleItems = 5;
    private boolean cyclic;
    private float lastY, offset;

    public WheelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        linePaint.setColor(0xFFCCCCCC);
        linePaint.setStrokeWidth(getResources().getDisplayMetrics().density);
    }

    public void setViewAdapter(ArrayWheelAdapter<?> adapter) {
        this.adapter = adapter;
        currentItem = 0;
        updateRows();
    }

    public void setCyclic(boolean cyclic) {
        this.cyclic = cyclic;
        updateRows();
    }

    public void setVisibleItems(int count) {
        visibleItems = count;
        updateRows();
    }

    public int getCurrentItem() {
        return currentItem;
    }

    /** Cyclic wheels wrap the index; others ignore an index outside the items. */
    public void setCurrentItem(int index) {
        int count = adapter == null ? 0 : adapter.getItemsCount();
        if (count == 0) return;
        if (cyclic) index = (index % count + count) % count;
        else if (index < 0 || index >= count) return;
        if (index == currentItem) return;
        int old = currentItem;
        currentItem = index;
        updateRows();
        for (OnWheelChangedListener l : changingListeners) l.onChanged(this, old, currentItem);
    }

    public void addChangingListener(OnWheelChangedListener listener) {
        changingListeners.add(listener);
    }

    private void updateRows() {
        if (adapter == null) return;
        while (getChildCount() > visibleItems) removeViewAt(getChildCount() - 1);
        while (getChildCount() < visibleItems) addView(new TextView(getContext()), new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f));
        int count = adapter.getItemsCount();
        for (int i = 0; i < visibleItems; i++) {
            TextView row = (TextView) getChildAt(i);
            int index = currentItem + i - visibleItems / 2;
            if (cyclic && count > 0) index = (index % count + count) % count;
            adapter.bindItem(row, index);
            row.setAlpha(i == visibleItems / 2 ? 1f : 0.4f);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (getChildCount() == 0) return false;
        float rowHeight = getChildAt(0).getHeight();
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastY = ev.getY();
                if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(true);
                return true;
            case MotionEvent.ACTION_MOVE:
                offset += ev.getY() - lastY;
                lastY = ev.getY();
                while (rowHeight > 0 && offset > rowHeight / 2) {
                    offset -= rowHeight;
                    setCurrentItem(currentItem - 1);
                }
                while (rowHeight > 0 && offset < -rowHeight / 2) {
                    offset += rowHeight;
                    setCurrentItem(currentItem + 1);
                }
                break;
            default:
                offset = 0;
        }
        for (int i = 0; i < getChildCount(); i++) getChildAt(i).setTranslationY(offset);
        return true;
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (getChildCount() == 0) return;
        TextView center = (TextView) getChildAt(visibleItems / 2);
        canvas.drawLine(0, center.getTop(), getWidth(), center.getTop(), linePaint);
        canvas.drawLine(0, center.getBottom(), getWidth(), center.getBottom(), linePaint);
    }
}
