package unnamed;

/**
 * Tracks whether the app is in the foreground, and since when.
 */
class Session {
    boolean resumed;
    long changedAt;

    synchronized void onPause() {
        resumed = false;
        changedAt = System.currentTimeMillis();
    }

    synchronized void onResume() {
        resumed = true;
        changedAt = System.currentTimeMillis();
    }
}
