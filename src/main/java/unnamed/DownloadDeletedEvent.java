package unnamed;

/**
 * EventBus event: a saved item was deleted.
 */
public class DownloadDeletedEvent {

    public long date;
    public String downloadLink;

    public DownloadDeletedEvent(long date, String downloadLink) {
        this.date = date;
        this.downloadLink = downloadLink;
    }
}
