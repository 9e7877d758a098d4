// Stand-in for the com.ant.liao GifView: shows a GIF resource, animated when the platform decodes
// it as an animated drawable.
package com.ant.liao;

import android.content.Context;
import android.graphics.ImageDecoder;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import java.io.IOException;

public class GifView extends ImageView {

    public GifView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setGifImage(int resId) {
        try {
            Drawable gif = ImageDecoder.decodeDrawable(ImageDecoder.createSource(getResources(), resId));
            setImageDrawable(gif);
            if (gif instanceof Animatable) ((Animatable) gif).start();
        } catch (IOException e) {
            setImageResource(resId);
        }
    }
}
