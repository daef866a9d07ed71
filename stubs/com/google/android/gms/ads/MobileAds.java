// Stand-in for the ads SDK's entry point: it only logs that it was initialised.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.Log;

public class MobileAds {

    public static void initialize(Context context, String appId) {
        Log.i("MobileAds", "initialised for " + appId);
    }
}
