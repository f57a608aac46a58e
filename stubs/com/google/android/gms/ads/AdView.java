// Stand-in for Google's ads SDK (not served by any registry here; ad services are not rebuilt).
// An empty view that a layout can hold; loadAd only logs the request.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

public class AdView extends View {
    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void loadAd(AdRequest request) {
        Log.i("AdView", "banner request loaded");
    }
}
