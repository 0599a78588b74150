package unnamed;

/**
 * EventBus event: delete every history row.
 */
public class DeleteRequestEvent {
}
