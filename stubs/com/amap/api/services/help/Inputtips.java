// Stand-in for the AMap search SDK's Inputtips: suggestions for typed text from Android's Geocoder
// (through GeocodeSearch.lookup), answered on the main thread (rCode 0 = success, 27 = failure).
package com.amap.api.services.help;

import android.content.Context;
import android.location.Address;

import com.amap.api.services.core.AMapException;
import com.amap.api.services.geocoder.GeocodeSearch;

import java.util.ArrayList;
import java.util.List;

public class Inputtips {
    public interface InputtipsListener {
        void onGetInputtips(List<Tip> tips, int rCode);
    }

    private final Context context;
    private final InputtipsListener listener;

    public Inputtips(Context context, InputtipsListener listener) {
        this.context = context;
        this.listener = listener;
    }

    /** city is AMap's city code (e.g. "0755"); Geocoder has no use for it. */
    public void requestInputtips(final String keyword, String city) throws AMapException {
        GeocodeSearch.lookup(context, keyword, null, 10, new GeocodeSearch.Lookup() {
            @Override
            public void done(List<Address> found) {
                if (found == null) {
                    listener.onGetInputtips(null, 27);
                    return;
                }
                List<Tip> tips = new ArrayList<Tip>();
                for (Address a : found) {
                    String name = a.getFeatureName() != null ? a.getFeatureName()
                            : a.getMaxAddressLineIndex() >= 0 ? a.getAddressLine(0) : keyword;
                    tips.add(new Tip(name, a.getSubLocality() == null ? "" : a.getSubLocality()));
                }
                listener.onGetInputtips(tips, 0);
            }
        });
    }
}
