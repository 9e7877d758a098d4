/*
 * Holds the ten car colours as two parallel arrays, where colorName[i] is shown with the swatch
 * colorID[i]. Both must keep the same length and order, or names and swatches fall out of step.
 */
package net.tellafen.utils;

import net.tellafen.R;

/**
 * 车辆颜色: colorName[i] 的色块是 colorID[i]
 */
public class CarColorUtil {
    public int[] colorID = {R.drawable.ic_white, R.drawable.ic_black, R.drawable.ic_sliver,
            R.drawable.ic_gray, R.drawable.ic_red, R.drawable.ic_blue, R.drawable.ic_yellow,
            R.drawable.ic_green, R.drawable.ic_purple, R.drawable.ic_champagne};
    public String[] colorName = {"白色", "黑色", "银色", "灰色", "红色", "蓝色", "黄色", "绿色", "紫色", "香槟色"};
}
