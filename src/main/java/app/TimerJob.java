/*
 * Wraps a TimerCallback as a TimerTask, and each scheduled job gets a Timer of its own. run skips
 * any firing that starts less than half a period after the previous start. For periods of 400 ms
 * or more, it also skips firings within 50 ms of the previous end, which drops catch-up bursts
 * from fixed-rate scheduling. A period of 0 means a single run, after which the timer is
 * cancelled.
 */
package app;

import java.util.Timer;
import java.util.TimerTask;

public final class TimerJob extends TimerTask
{
    TimerCallback target;
    Timer timer;
    int period;
    int lastRunStart;
    Object lock = new Object();
    int lastRunEnd;

    private TimerJob(TimerCallback target, Timer timer, int period) {
        this.target = target;
        this.timer = timer;
        this.period = period;
    }

    public final void run()
    {
        synchronized (lock)
        {
            // A zero timestamp means no earlier run. Example: with a 1000 ms period, a firing 400
            // ms after the last start is skipped.
            if (lastRunStart != 0 && AppUtil.currentTimeMillisInt() - lastRunStart < period / 2)
                return;

            if (period >= 400 && lastRunEnd != 0 && AppUtil.currentTimeMillisInt() - lastRunEnd < 50)
                return;

            lastRunStart = AppUtil.currentTimeMillisInt();
            // Exceptions are printed instead of rethrown, so one failing callback does not stop
            // later runs.
            try {
                if (target != null)
                    target.attachTimer(timer);
            } catch (Throwable ex) {
                System.out.println("timer exc " + ex);
                ex.printStackTrace();
            }
            lastRunEnd = AppUtil.currentTimeMillisInt();
        }

        if (period == 0)
            timer.cancel();
    }

    public static Timer scheduleRepeating(TimerCallback callback, int delayMs, int periodMs)
    {
        Timer timer = new Timer();
        TimerJob task = new TimerJob(callback, timer, periodMs);

        if (periodMs > 0)
            timer.scheduleAtFixedRate(task, delayMs, periodMs);
        else
            timer.schedule(task, delayMs);

        return timer;
    }

    public static Timer scheduleOnce(TimerCallback callback, int delayMs) {
        return scheduleRepeating(callback, delayMs, 0);
    }
}
