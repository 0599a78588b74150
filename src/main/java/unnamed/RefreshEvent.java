package unnamed;

/**
 * EventBus event: history rows changed their download state.
 */
public class RefreshEvent {
}
