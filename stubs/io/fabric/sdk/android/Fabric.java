// Stand-in for the Fabric SDK's entry point (io.fabric.sdk.android.Fabric); the Fabric service is
// shut down, so this only records what it is given.
package io.fabric.sdk.android;

import android.content.Context;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Keeps the context and the kits it was started with.
 */
public class Fabric {
    private static Fabric instance;

    public final Context context;
    public final List<Kit> kits;

    private Fabric(Context context, Kit... kits) {
        this.context = context;
        this.kits = new ArrayList<>(Arrays.asList(kits));
    }

    public static synchronized Fabric with(Context context, Kit... kits) {
        if (instance == null) {
            instance = new Fabric(context.getApplicationContext(), kits);
        }
        return instance;
    }
}
