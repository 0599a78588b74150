package unnamed;

/**
 * EventBus event: the settings changed; menus are rebuilt.
 */
public class SettingsChangedEvent {
}
