// Stand-in for the customised ResideMenu: takes the activity's content into itself, and opens a
// left menu (header with avatar, user id, name and enterprise mark, then the items) behind it by
// shrinking the content to the right. A rightward swipe opens it; a tap on the content closes it.
package com.special.ResideMenu;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class ResideMenu extends FrameLayout {

    public static final int DIRECTION_LEFT = 0;
    public static final int DIRECTION_RIGHT = 1;

    public interface OnMenuListener {
        void openMenu();
        void closeMenu();
    }

    private final FrameLayout panel;
    private final LinearLayout header, itemsLayout;
    private final CircleImageView ivAvatar;
    private final TextView tvUserId, tvUserName, tvAuthentication;
    private final List<View> ignoredViews = new ArrayList<>();
    private final int slop;
    private View content;
    private OnMenuListener menuListener;
    private float scaleValue = 0.5f;
    private int disabledDirection = -1;
    private boolean opened, swipeAllowed, tracking, closeOnUp;
    private float downX, downY;

    public ResideMenu(Context context) {
        super(context);
        slop = ViewConfiguration.get(context).getScaledTouchSlop();
        int dp = (int) getResources().getDisplayMetrics().density;
        panel = new FrameLayout(context);
        panel.setVisibility(GONE);
        addView(panel, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        ScrollView scroll = new ScrollView(context);
        panel.addView(scroll, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
                Gravity.LEFT | Gravity.CENTER_VERTICAL));
        LinearLayout column = new LinearLayout(context);
        column.setOrientation(LinearLayout.VERTICAL);
        column.setPadding(24 * dp, 24 * dp, 24 * dp, 24 * dp);
        scroll.addView(column);

        header = new LinearLayout(context);
        header.setOrientation(LinearLayout.VERTICAL);
        header.setClickable(true);
        header.setPadding(0, 0, 0, 24 * dp);
        column.addView(header);
        ivAvatar = new CircleImageView(context);
        ivAvatar.setBackgroundColor(Color.LTGRAY);
        header.addView(ivAvatar, 64 * dp, 64 * dp);
        tvUserName = text(context, 18);
        header.addView(tvUserName);
        tvUserId = text(context, 13);
        header.addView(tvUserId);
        tvAuthentication = text(context, 12);
        tvAuthentication.setText("企业用户");
        tvAuthentication.setBackgroundColor(0xFFFF9800);
        tvAuthentication.setPadding(4 * dp, 0, 4 * dp, 0);
        tvAuthentication.setVisibility(GONE);
        header.addView(tvAuthentication, LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);

        itemsLayout = new LinearLayout(context);
        itemsLayout.setOrientation(LinearLayout.VERTICAL);
        column.addView(itemsLayout);
    }

    private static TextView text(Context context, int sp) {
        TextView v = new TextView(context);
        v.setTextColor(Color.WHITE);
        v.setTextSize(sp);
        return v;
    }

    /** The menu's background picture, shown behind the shrunk content while the menu is open. */
    public void setBackground(int resId) {
        panel.setBackgroundResource(resId);
    }

    /** Moves the activity's content view into this layout, and this layout into the window. */
    public void attachToActivity(Activity activity) {
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        content = decor.getChildAt(0);
        decor.removeViewAt(0);
        addView(content, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        decor.addView(this, 0, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void setMenuListener(OnMenuListener listener) {
        menuListener = listener;
    }

    public void setSwipeDirectionDisable(int direction) {
        // Keeps only the last direction given, so a later call re-enables an earlier one. The
        // library collects every disabled direction.
        disabledDirection = direction;
    }

    public void setScaleValue(float scale) {
        scaleValue = scale;
    }

    /** Touches starting inside this view never begin a menu swipe. */
    public void addIgnoredView(View v) {
        ignoredViews.add(v);
    }

    public void addMenuItem(ResideMenuItem item) {
        itemsLayout.addView(item);
    }

    public View getTitle() {
        return header;
    }

    public TextView getIDTextview() {
        return tvUserId;
    }

    public TextView getNameTextview() {
        return tvUserName;
    }

    public CircleImageView getTitleImg() {
        return ivAvatar;
    }

    /** 1 shows the enterprise mark, anything else hides it. */
    public void setAuthenticationVisbility(int visibility) {
        tvAuthentication.setVisibility(visibility == 1 ? VISIBLE : GONE);
    }

    /** Opens the menu; only the left menu exists, so the content always moves to the right. */
    public void openMenu(int direction) {
        opened = true;
        panel.setVisibility(VISIBLE);
        content.setPivotX(0);
        content.setPivotY(content.getHeight() / 2f);
        content.animate().scaleX(scaleValue).scaleY(scaleValue).translationX(getWidth() * 0.6f).setDuration(250);
        if (menuListener != null) menuListener.openMenu();
    }

    /**
     * Private here, unlike the library, where closeMenu() is public.
     */
    private void closeMenu() {
        opened = false;
        content.animate().scaleX(1f).scaleY(1f).translationX(0).setDuration(250).withEndAction(new Runnable() {
            @Override
            public void run() {
                if (!opened) panel.setVisibility(GONE);
            }
        });
        if (menuListener != null) menuListener.closeMenu();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            downX = ev.getX();
            downY = ev.getY();
            tracking = false;
            Rect r = new Rect();
            content.getHitRect(r);
            closeOnUp = opened && r.contains((int) downX, (int) downY);
            swipeAllowed = !opened && disabledDirection != DIRECTION_LEFT && !inIgnoredView(ev);
            return closeOnUp;
        }
        return ev.getActionMasked() == MotionEvent.ACTION_MOVE && isSwipe(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                return closeOnUp || swipeAllowed;
            case MotionEvent.ACTION_MOVE:
                isSwipe(ev);
                return true;
            case MotionEvent.ACTION_UP:
                if (closeOnUp) closeMenu();
                else if (tracking && ev.getX() - downX > getWidth() / 5f) openMenu(DIRECTION_LEFT);
                return true;
        }
        return true;
    }

    private boolean isSwipe(MotionEvent ev) {
        float dx = ev.getX() - downX;
        if (!tracking) tracking = swipeAllowed && dx > slop && dx > Math.abs(ev.getY() - downY);
        return tracking;
    }

    private boolean inIgnoredView(MotionEvent ev) {
        int[] loc = new int[2];
        for (View v : ignoredViews) {
            v.getLocationOnScreen(loc);
            if (v.isShown() && ev.getRawX() >= loc[0] && ev.getRawX() < loc[0] + v.getWidth()
                    && ev.getRawY() >= loc[1] && ev.getRawY() < loc[1] + v.getHeight()) return true;
        }
        return false;
    }
}
