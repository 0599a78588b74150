package unnamed;

/**
 * EventBus event: asks every open screen to finish.
 */
public class CloseEvent {
}
