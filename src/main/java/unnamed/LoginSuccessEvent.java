package unnamed;

/**
 * EventBus event: a login finished; text is the link to fetch again (may be empty).
 */
public class LoginSuccessEvent {

    public String text;

    public LoginSuccessEvent(String text) {
        this.text = text;
    }
}
