// Stand-in for Fabric's start-up: it logs each kit it is given; there is no server to report to.
package io.fabric.sdk.android;

import android.content.Context;
import android.util.Log;

public class Fabric {

    public static void with(Context context, Kit... kits) {
        for (Kit kit : kits) {
            Log.i("Fabric", "started " + kit.getIdentifier());
        }
    }
}
