// Stand-in for Google's ads SDK (not served by any registry here; ad services are not rebuilt).
// It reaches no network.
package com.google.android.gms.ads;

import android.content.Context;

public class MobileAds {
    public static void initialize(Context context, String applicationId) {
    }
}
