// Stand-in for the TagView library's click callback: the tapped tag and its position.
package me.kaede.tagview;

public interface OnTagClickListener {
    void onTagClick(Tag tag, int position);
}
