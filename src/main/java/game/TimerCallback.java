/*
 * Callback that is handed a java.util.Timer to schedule its work on.
 */
package game;

import java.util.Timer;

public interface TimerCallback {
    void schedule(Timer timer);
}
