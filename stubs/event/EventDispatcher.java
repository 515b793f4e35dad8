package event;

/**
 * Replacement for the OkSocket library (not served by Maven Central): receives a connection's
 * events by action name.
 */
public interface EventDispatcher {
    void dispatch(String action, Object argument);
}
