// Stand-in for afinal's BitmapDisplayConfig: the display settings of FinalBitmap, which shows
// each image at its own size.
package net.tsz.afinal.bitmap.core;

/**
 * Empty here, whereas afinal's BitmapDisplayConfig carries the display size and the loading and
 * failure images.
 */
public class BitmapDisplayConfig {
}
