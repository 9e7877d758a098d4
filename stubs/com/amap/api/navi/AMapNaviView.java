// Stand-in for the AMap navigation SDK's AMapNaviView: a plain view that draws nothing of its own
// and keeps the route being navigated.
package com.amap.api.navi;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.View;

import com.amap.api.navi.model.AMapNaviPath;

public class AMapNaviView extends View {
    private AMapNaviPath path;

    public AMapNaviView(Context context) {
        super(context);
    }

    public AMapNaviView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void onCreate(Bundle savedInstanceState) {
        path = AMapNavi.getInstance(getContext()).getNaviPath();
    }
}
