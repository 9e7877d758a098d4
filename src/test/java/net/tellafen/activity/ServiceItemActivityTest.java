/*
 * Checks that ServiceItemActivity titles itself as the terms page and loads the terms address into
 * its WebView.
 */
package net.tellafen.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.widget.TextView;

import net.tellafen.AppTestBase;
import net.tellafen.R;

import org.junit.Test;
import org.robolectric.Robolectric;

public class ServiceItemActivityTest extends AppTestBase {

    @Test
    public void showsTheTermsPage() {
        ServiceItemActivity a = Robolectric.setupActivity(ServiceItemActivity.class);
        assertEquals("服务条款", ((TextView) a.findViewById(R.id.tv_title_title)).getText().toString());
        assertEquals("http://terms.example/app/term-of-service", shadowOf(a.wv_serviceitem).getLastLoadedUrl());
    }
}
