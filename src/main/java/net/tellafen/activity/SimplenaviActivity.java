/*
 * Reads one boolean extra, forwards the saved state to the map view, and starts guidance on the
 * process-wide AMapNavi instance, which works on whatever route that instance already holds.
 */
package net.tellafen.activity;

import android.app.Activity;
import android.os.Bundle;

import com.amap.api.navi.AMapNavi;
import com.amap.api.navi.AMapNaviView;

import net.tellafen.R;

/**
 * Navigation screen for the route RouteActivity calculated: shows the navigation view and starts
 * guidance (emulated when the "isemulator" extra is true). Back finishes it.
 */
public class SimplenaviActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_simplenavi);
        AMapNaviView naviView = (AMapNaviView) findViewById(R.id.simplenavimap);
        // The navigation view's lifecycle is driven by its host, so onCreate is forwarded along
        // with the saved state.
        naviView.onCreate(savedInstanceState);
        boolean emulator = getIntent().getBooleanExtra("isemulator", false);
        AMapNavi.getInstance(this).startNavi(emulator ? AMapNavi.EmulatorNaviMode : AMapNavi.GPSNaviMode);
    }
}
