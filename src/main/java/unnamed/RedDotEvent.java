package unnamed;

/**
 * EventBus event: show or hide the red dot on the menu.
 */
public class RedDotEvent {

    public boolean show;

    public RedDotEvent(boolean show) {
        this.show = show;
    }
}
