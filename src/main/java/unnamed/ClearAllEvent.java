package unnamed;

/**
 * EventBus event: the user confirmed "clear all" on the main screen.
 */
public class ClearAllEvent {
}
