package unnamed;

/**
 * Answers from the rate dialogs of RateManager.
 */
public interface RateCallback {
    /** A dialog was closed without rating or feedback. */
    void onClose();

    /** Five stars and the store page was opened. */
    void onRate();

    /** Feedback was sent with at least one reason checked. */
    void onFeedback();

    /** Feedback was sent with no reason checked. */
    void onEmptyFeedback();
}
