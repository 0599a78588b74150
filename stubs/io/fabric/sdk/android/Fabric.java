// Stand-in for the Fabric SDK's entry point (io.fabric.sdk.android.Fabric); the Fabric service is
// shut down, so this only logs the kits it is started with.
package io.fabric.sdk.android;

import android.content.Context;
import android.util.Log;

import java.util.Arrays;

public class Fabric {

    public static Fabric with(Context context, Kit... kits) {
        Log.i("Fabric", "with " + Arrays.toString(kits));
        return new Fabric();
    }
}
