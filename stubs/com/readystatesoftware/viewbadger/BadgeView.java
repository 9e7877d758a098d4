// Stand-in for the android-viewbadger BadgeView: a small red badge laid over its target view,
// which is moved into a FrameLayout together with the badge. Hidden until show()/toggle().
package com.readystatesoftware.viewbadger;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

public class BadgeView extends TextView {

    public static final int POSITION_TOP_RIGHT = 2;

    public BadgeView(Context context, View target) {
        super(context);
        int dp = (int) getResources().getDisplayMetrics().density;
        GradientDrawable dot = new GradientDrawable();
        dot.setShape(GradientDrawable.OVAL);
        dot.setColor(Color.RED);
        dot.setSize(10 * dp, 10 * dp);
        setBackground(dot);
        setTextColor(Color.WHITE);
        setGravity(Gravity.CENTER);
        setPadding(3 * dp, 0, 3 * dp, 0);
        setVisibility(GONE);

        ViewGroup parent = (ViewGroup) target.getParent();
        int index = parent.indexOfChild(target);
        ViewGroup.LayoutParams lp = target.getLayoutParams();
        parent.removeViewAt(index);
        FrameLayout container = new FrameLayout(context);
        parent.addView(container, index, lp);
        container.addView(target, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        container.addView(this, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.RIGHT));
    }

    /**
     * Any position other than POSITION_TOP_RIGHT gives top-left. The library also offers the
     * bottom corners and the centre.
     */
    public void setBadgePosition(int position) {
        ((FrameLayout.LayoutParams) getLayoutParams()).gravity =
                Gravity.TOP | (position == POSITION_TOP_RIGHT ? Gravity.RIGHT : Gravity.LEFT);
        requestLayout();
    }

    public void show() {
        setVisibility(VISIBLE);
    }

    public void toggle() {
        setVisibility(isShown() ? GONE : VISIBLE);
    }

    /** Whether the badge itself is showing, whatever its target's window state. */
    @Override
    public boolean isShown() {
        return getVisibility() == VISIBLE;
    }
}
