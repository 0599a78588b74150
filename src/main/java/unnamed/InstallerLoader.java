package unnamed;

import android.content.Context;

/**
 * Loads a value once for Cache.
 */
interface InstallerLoader<T> {

    T load(Context context);
}
