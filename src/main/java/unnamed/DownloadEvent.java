package unnamed;

/**
 * EventBus event: a login finished; the main screen takes the copied link again.
 */
public class DownloadEvent {
}
