package unnamed;

/**
 * EventBus event: the main screen came to the front.
 */
public class ResumeEvent {
}
