/*
 * Makes a view hop up 12 dp and fall back over 400 ms by animating translationY through 0,
 * -height, 0.
 */
package net.tellafen.utils;

import android.animation.ObjectAnimator;
import android.view.View;

public class AnimationUtil {

    /** 让控件向上跳起再落回原位 */
    public static void playJumpAnimation(View view) {
        // Density turns dp into pixels: at density 3 the hop is 36 px.
        float height = 12 * view.getResources().getDisplayMetrics().density;
        ObjectAnimator jump = ObjectAnimator.ofFloat(view, View.TRANSLATION_Y, 0, -height, 0);
        jump.setDuration(400);
        jump.start();
    }
}
