// Stand-in for the AMap 3D SDK's MapView: a plain view that draws nothing of its own; it holds
// an AMap, reports it loaded after onCreate and turns its location layer on and off with the screen.
package com.amap.api.maps;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;

public class MapView extends View {
    private final AMap map = new AMap();

    public MapView(Context context) {
        super(context);
    }

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AMap getMap() {
        return map;
    }

    public void onCreate(Bundle savedInstanceState) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                map.loaded();
            }
        });
    }

    public void onResume() {
        map.setActive(map.myLocationEnabled);
    }

    public void onPause() {
        map.setActive(false);
    }

    /**
     * Empty: nothing is saved into outState, where the SDK's MapView saves its map state there.
     */
    public void onSaveInstanceState(Bundle outState) {
    }

    public void onDestroy() {
        map.setActive(false);
    }
}
