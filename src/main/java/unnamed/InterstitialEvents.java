package unnamed;

/**
 * Callbacks of an {@link InterstitialAd}.
 */
public interface InterstitialEvents {

    interface OnCloseListener {
        /** showed is false when the ad could not be shown. */
        void onClose(boolean showed);
    }
}
