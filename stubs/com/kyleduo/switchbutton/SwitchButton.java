// Stand-in for kyleduo's SwitchButton: a CompoundButton drawn as an iOS-style track and thumb;
// a tap toggles it and reports the change to its OnCheckedChangeListener.
package com.kyleduo.switchbutton;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.CompoundButton;

public class SwitchButton extends CompoundButton {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float dp;

    public SwitchButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        dp = getResources().getDisplayMetrics().density;
        setClickable(true);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(resolveSize((int) (52 * dp), widthMeasureSpec), resolveSize((int) (30 * dp), heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float w = getWidth(), h = getHeight(), r = h / 2f;
        paint.setColor(isChecked() ? 0xFF4CD964 : 0xFFDDDDDD);
        canvas.drawRoundRect(0, 0, w, h, r, r, paint);
        paint.setColor(0xFFFFFFFF);
        // The thumb is drawn straight at its end, with no slide and no drag. The library animates
        // the thumb and lets it be dragged.
        canvas.drawCircle(isChecked() ? w - r : r, r, r - 2 * dp, paint);
    }
}
