/*
 * Hands the caller's context and one kit to Fabric.with and sets nothing else.
 */
package unnamed;

import android.content.Context;

import io.fabric.sdk.android.Fabric;
import io.fabric.sdk.android.Kit;

/**
 * Starts Fabric with one kit.
 */
public class FabricInit {

    public static void start(Context context, Kit kit) {
        Fabric.with(context, kit);
    }
}
