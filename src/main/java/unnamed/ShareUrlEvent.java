package unnamed;

/**
 * EventBus event: a link shared to the app.
 */
public class ShareUrlEvent {

    public String url;

    public ShareUrlEvent(String url) {
        this.url = url;
    }
}
