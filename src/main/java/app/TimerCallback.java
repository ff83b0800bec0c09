package app;

import java.util.Timer;

/**
 * Interface implemented by classes that accept a java.util.Timer.
 */
public interface TimerCallback {
    /**
     * Hands a Timer to the implementer.
     *
     * @param timer the Timer instance
     */
    void attachTimer(Timer timer);
}
