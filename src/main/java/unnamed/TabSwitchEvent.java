package unnamed;

/**
 * EventBus event: a tab of the main screen was selected.
 */
public class TabSwitchEvent {

    public int index;
    public int type;
}
