/*
 * Shows a transition overlay for three seconds: run calls onBegin of the owner's current task and
 * repaints, sleeps, then calls this task's onEnd and repaints, even when interrupted.
 */
package unnamed;

import java.util.TimerTask;

public abstract class TransitionTask extends TimerTask
{
    private final MainCanvas owner;

    public TransitionTask(MainCanvas owner) {
        this.owner = owner;
    }

    public abstract void onBegin();
    public abstract void onEnd();
    public abstract long getDelay();

    public void run() {

        MainCanvas.getTransitionTask(this.owner).onBegin();
        this.owner.repaint();

        try {
            Thread.sleep(3000);

        } catch (InterruptedException e) {
            return;
        } finally {

            onEnd();
            this.owner.repaint();

        }
    }

}
