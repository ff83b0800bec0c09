/*
 * Wraps a TimerCallback in a TimerTask that drops runs fired too close together and stops
 * exceptions from reaching the Timer thread. The static helpers schedule it either once or at a
 * fixed rate.
 */
package game;

import java.util.Timer;
import java.util.TimerTask;

public final class ScheduledTask extends TimerTask {
    int lastStartMs;
    int lastEndMs;
    TimerCallback task;
    Object lock = new Object();
    int period;
    Timer timer;

    private ScheduledTask(TimerCallback task, Timer timer, int period) {
        this.task = task;
        this.timer = timer;
        this.period = period;
    }

    public final void run() {
        synchronized (lock) {
            // Skips a run that starts less than half a period after the last start, since
            // fixed-rate timers fire back to back to catch up. With period 1000, a run 300 ms
            // after the previous start is dropped. A value of zero means no run has happened yet.
            if (lastStartMs != 0 && GameUtils.currentTimeMillisInt() - lastStartMs < period / 2) {
                return;
            }
            // Periods of 400 ms or more also require 50 ms to have passed since the last run
            // ended.
            if (period >= 400 && lastEndMs != 0 && GameUtils.currentTimeMillisInt() - lastEndMs < 50) {
                return;
            }
            lastStartMs = GameUtils.currentTimeMillisInt();
            try {
                if (task != null) {
                    task.schedule(timer);
                }
            } catch (Throwable t) {
                t.printStackTrace();
            }
            lastEndMs = GameUtils.currentTimeMillisInt();
        }
    }

    private static Timer scheduleTask(Timer timer, TimerCallback task, int delay, int period) {
        ScheduledTask scheduled = new ScheduledTask(task, timer, period);
        if (period > 0) {
            timer.scheduleAtFixedRate(scheduled, delay, period);
        } else {
            timer.schedule(scheduled, delay);
        }
        return timer;
    }

    public static Timer scheduleOnce(Timer timer, TimerCallback task, int delay) {
        return scheduleTask(timer, task, delay, 0);
    }

    public static Timer startRepeating(TimerCallback task, int delay, int period) {
        // Each call creates a new Timer, which runs its own thread.
        return scheduleTask(new Timer(), task, delay, period);
    }

    public static Timer startDelayed(TimerCallback task, int delay) {
        return scheduleTask(new Timer(), task, delay, 0);
    }
}
