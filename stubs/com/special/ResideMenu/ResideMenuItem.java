// Stand-in for the customised ResideMenu's menu row: icon, title and an optional attach text.
package com.special.ResideMenu;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class ResideMenuItem extends LinearLayout {

    private final ImageView ivIcon;
    private final TextView tvAttach;

    public ResideMenuItem(Context context, int icon, String title) {
        super(context);
        int dp = (int) getResources().getDisplayMetrics().density;
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        setPadding(0, 12 * dp, 0, 12 * dp);
        setClickable(true);
        ivIcon = new ImageView(context);
        ivIcon.setImageResource(icon);
        addView(ivIcon, 28 * dp, 28 * dp);
        TextView tvTitle = new TextView(context);
        tvTitle.setText(title);
        tvTitle.setTextColor(Color.WHITE);
        tvTitle.setTextSize(17);
        tvTitle.setPadding(12 * dp, 0, 8 * dp, 0);
        addView(tvTitle);
        tvAttach = new TextView(context);
        tvAttach.setTextColor(Color.LTGRAY);
        tvAttach.setTextSize(12);
        addView(tvAttach);
    }

    public void setAttachText(String text) {
        tvAttach.setText(text);
    }

    public TextView getAttachTextView() {
        return tvAttach;
    }

    public ImageView getIvIcon() {
        return ivIcon;
    }
}
