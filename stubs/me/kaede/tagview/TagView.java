// Stand-in for the TagView library's TagView: lays out its tags as rounded chips in wrapped
// lines and reports taps on them.
package me.kaede.tagview;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class TagView extends ViewGroup {

    private final int gap;
    private OnTagClickListener listener;
    private int usedWidth;

    public TagView(Context context, AttributeSet attrs) {
        super(context, attrs);
        gap = (int) (6 * getResources().getDisplayMetrics().density);
    }

    public void setOnTagClickListener(OnTagClickListener listener) {
        this.listener = listener;
    }

    /**
     * Tag.isDeletable is never read here, so no delete mark is drawn. The TagView library shows
     * one on deletable tags.
     */
    public void addTag(final Tag tag) {
        final int position = getChildCount();
        TextView chip = new TextView(getContext());
        chip.setText(tag.text);
        chip.setTextColor(tag.tagTextColor);
        chip.setTextSize(tag.tagTextSize);
        chip.setPadding(2 * gap, gap / 2, 2 * gap, gap / 2);
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(tag.layoutColor);
        bg.setCornerRadius(gap);
        chip.setBackground(bg);
        chip.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) listener.onTagClick(tag, position);
            }
        });
        addView(chip);
    }

    public void removeAllTags() {
        removeAllViews();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        boolean unbounded = MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED;
        int width = unbounded ? Integer.MAX_VALUE : MeasureSpec.getSize(widthMeasureSpec);
        int free = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        int childSpec = unbounded ? free
                : MeasureSpec.makeMeasureSpec(width - getPaddingLeft() - getPaddingRight(), MeasureSpec.AT_MOST);
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).measure(childSpec, free);
        }
        int height = place(width, false) + getPaddingBottom();
        setMeasuredDimension(resolveSize(usedWidth, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        place(r - l, true);
    }

    /** Flows the chips left to right, wrapping at the width; returns the bottom of the last line. */
    private int place(int width, boolean layout) {
        int x = getPaddingLeft(), y = getPaddingTop(), lineHeight = 0;
        usedWidth = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View c = getChildAt(i);
            int w = c.getMeasuredWidth(), h = c.getMeasuredHeight();
            if (x > getPaddingLeft() && x + w > width - getPaddingRight()) {
                x = getPaddingLeft();
                y += lineHeight + gap;
                lineHeight = 0;
            }
            if (layout) c.layout(x, y, x + w, y + h);
            usedWidth = Math.max(usedWidth, x + w + getPaddingRight());
            x += w + gap;
            lineHeight = Math.max(lineHeight, h);
        }
        return y + lineHeight;
    }
}
