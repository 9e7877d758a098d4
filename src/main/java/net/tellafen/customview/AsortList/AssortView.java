/*
 * Draws 26 letters in equal-height rows and maps the touch position to a row. While a finger is
 * down or moving, the row under it is highlighted and reported once per change. Lifting or
 * cancelling clears the highlight and calls onTouchAssortUP. Returning true from onTouchEvent
 * keeps the whole gesture in this view.
 */
package net.tellafen.customview.AsortList;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * 竖排 A-Z 字母索引条: 手指按住或滑过时报告所在字母, 抬起时通知
 */
public class AssortView extends View {
    private static final int COUNT = 26;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private OnTouchAssortListener onTouchListener;
    /**
     * -1 means no row is highlighted; otherwise the value is 0 to 25.
     */
    private int selected = -1;

    public interface OnTouchAssortListener {
        void onTouchAssortListener(String str);

        void onTouchAssortUP();
    }

    public AssortView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setTextAlign(Paint.Align.CENTER);
    }

    public void setOnTouchAssortListener(OnTouchAssortListener onTouchListener) {
        this.onTouchListener = onTouchListener;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Each letter gets an equal share of the height, and the text size is 70% of the smaller
        // of row height and width, so the letter fits both ways.
        float cell = getHeight() / (float) COUNT;
        paint.setTextSize(Math.min(cell, getWidth()) * 0.7f);
        for (int i = 0; i < COUNT; i++) {
            paint.setColor(i == selected ? Color.BLUE : Color.GRAY);
            // The baseline sits three quarters down each row to centre the glyph; x is the middle
            // of the view because the paint aligns CENTER.
            canvas.drawText(letter(i), getWidth() / 2f, cell * i + cell * 0.75f, paint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE:
                // Example: height 520 and y 130 give 130/520*26 = 6.5, truncated to 6, which is
                // "G". The clamp keeps drags above or below the view on "A" or "Z".
                int index = Math.max(0, Math.min(COUNT - 1, (int) (event.getY() / getHeight() * COUNT)));
                if (index != selected) {
                    selected = index;
                    invalidate();
                    if (onTouchListener != null) {
                        onTouchListener.onTouchAssortListener(letter(index));
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                selected = -1;
                invalidate();
                if (onTouchListener != null) {
                    onTouchListener.onTouchAssortUP();
                }
                break;
        }
        return true;
    }

    private static String letter(int index) {
        return String.valueOf((char) ('A' + index));
    }
}
