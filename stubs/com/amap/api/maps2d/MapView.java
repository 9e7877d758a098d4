// Stand-in for the AMap 2D SDK's MapView: a plain view that draws nothing of its own; it holds
// an AMap, turns its location layer on and off with the screen, and pans its camera on drags.
package com.amap.api.maps2d;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class MapView extends View {
    private final AMap map = new AMap();
    private float lastX;
    private float lastY;
    private boolean dragged;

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
    }

    public void onResume() {
        map.setActive(map.myLocationEnabled);
    }

    public void onPause() {
        map.setActive(false);
    }

    /**
     * Empty: no map state is saved into outState.
     */
    public void onSaveInstanceState(Bundle outState) {
    }

    public void onDestroy() {
        map.setActive(false);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Only one-finger drags pan the camera; pinches never zoom it, unlike the SDK's map.
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                dragged = false;
                break;
            case MotionEvent.ACTION_MOVE:
                map.drag(event.getX() - lastX, event.getY() - lastY);
                dragged = true;
                break;
            case MotionEvent.ACTION_UP:
                if (dragged) {
                    map.dragEnd();
                }
                break;
            default:
                return super.onTouchEvent(event);
        }
        lastX = event.getX();
        lastY = event.getY();
        return true;
    }
}
