/*
 * Read-only photo entry that pairs a tag string with a photo string.
 */
package net.tellafen.classbean;

public class PhotoBean {
    private String tag, photo;

    public String getTag() {
        return tag;
    }

    public String getPhoto() {
        return photo;
    }
}
