// Stand-in for the TagView library's Tag: the text and look of one chip.
package me.kaede.tagview;

import android.graphics.Color;

public class Tag {
    public String text;
    public int tagTextColor = Color.WHITE;
    public int layoutColor = Color.GRAY;
    public float tagTextSize = 14f;
    public boolean isDeletable;

    public Tag(String text) {
        this.text = text;
    }
}
