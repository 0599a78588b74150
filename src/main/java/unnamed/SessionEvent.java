package unnamed;

/**
 * Names the activity lifecycle steps that are sent to Analytics.
 */
class SessionEvent {

    enum ActivityState {
        START, RESUME, PAUSE, STOP
    }
}
