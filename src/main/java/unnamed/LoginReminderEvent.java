package unnamed;

/**
 * EventBus event: a private post needs a login; the parse progress is dropped.
 */
public class LoginReminderEvent {
}
