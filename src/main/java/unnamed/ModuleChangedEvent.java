package unnamed;

/**
 * EventBus event: a shared link arrived while the main screen shows another module.
 */
public class ModuleChangedEvent {
}
