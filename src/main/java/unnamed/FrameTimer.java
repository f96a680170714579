/*
 * Drives a frame counter that cycles through 0 to 11 from a java.util.Timer. start() schedules a
 * task that runs at once and then every 166 ms; the task advances the frame and calls the
 * subclass's tick() on the timer thread. stop() cancels the timer and drops it, so start() can
 * build a new one.
 */
package unnamed;

import java.util.Timer;
import java.util.TimerTask;

public abstract class FrameTimer
{
    public int frame;
    public boolean running;
    public Timer timer;

    public final void start()
    {
        // Does nothing while a timer exists, so repeated calls never stack tasks.
        if (this.timer == null)
        {
            this.running = true;
            this.timer = new Timer();
            this.timer.schedule( new TimerTask()
            {
                private final FrameTimer owner;

                {
                    this.owner = FrameTimer.this;
                }

                public final void run()
                {
                    // One full cycle takes 12 × 166 = 1992 ms.
                    this.owner.frame = (this.owner.frame + 1) % 12;
                    this.owner.tick();
                }
            }
            , 0L, 166L);
        }
    }

    public final void stop()
    {
        this.running = false;
        if (this.timer != null)
        {
            this.timer.cancel();
            this.timer = null;
        }
    }

    public abstract void tick();
}
