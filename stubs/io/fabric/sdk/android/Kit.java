// Stand-in for the Fabric SDK's Kit (io.fabric.sdk.android.Kit); the Fabric service is shut down.
package io.fabric.sdk.android;

/**
 * A component handed to Fabric.with.
 */
public abstract class Kit {
}
