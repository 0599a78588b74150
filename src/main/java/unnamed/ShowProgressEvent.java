package unnamed;

/**
 * EventBus event: show (1) or hide (0) the parse progress.
 */
public class ShowProgressEvent {

    public int type;

    public ShowProgressEvent(int type) {
        this.type = type;
    }
}
