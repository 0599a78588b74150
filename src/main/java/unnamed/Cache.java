package unnamed;

import android.content.Context;

/**
 * Keeps the first non-null value its loader gives and returns it from then on.
 */
class Cache<T> {
    private T value;

    synchronized T get(Context context, InstallerLoader<T> loader) {
        if (value == null) {
            value = loader.load(context);
        }
        return value;
    }
}
