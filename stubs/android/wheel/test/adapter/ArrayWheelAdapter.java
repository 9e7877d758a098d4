// Stand-in for the android-wheel library's ArrayWheelAdapter: the wheel's items from an array,
// with the text style its rows are drawn in.
package android.wheel.test.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.view.Gravity;
import android.widget.TextView;

public class ArrayWheelAdapter<T> {

    private final T[] items;
    private int textSize = 24;
    private int textColor = 0xFF585858;
    private Typeface typeface;

    /**
     * The context is not kept, where the library's adapter keeps it to create its row views.
     */
    public ArrayWheelAdapter(Context context, T[] items) {
        this.items = items;
    }

    public void setTextSize(int textSize) {
        this.textSize = textSize;
    }

    public void setTextColor(int textColor) {
        this.textColor = textColor;
    }

    public void setTypeface(Typeface typeface) {
        this.typeface = typeface;
    }

    public int getItemsCount() {
        return items.length;
    }

    /** Shows item index in the row (an empty row outside the array). */
    public void bindItem(TextView row, int index) {
        row.setText(index >= 0 && index < items.length ? String.valueOf(items[index]) : "");
        row.setTextSize(textSize);
        row.setTextColor(textColor);
        row.setTypeface(typeface);
        row.setGravity(Gravity.CENTER);
    }
}
