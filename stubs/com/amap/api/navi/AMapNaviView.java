// Stand-in for the AMap navigation SDK's AMapNaviView: a plain view that draws nothing of its own.
package com.amap.api.navi;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.View;

public class AMapNaviView extends View {
    public AMapNaviView(Context context) {
        super(context);
    }

    public AMapNaviView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Empty: the view sets nothing up and shows no route.
     */
    public void onCreate(Bundle savedInstanceState) {
    }
}
