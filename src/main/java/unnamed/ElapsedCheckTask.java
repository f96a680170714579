/*
 * Timer task measuring how long the owner has been idle since lastActivityTime. For the select
 * event type it refreshes the owner first. Once timeoutSeconds have passed it posts event 70 with
 * TRUE unless the owner is busy or suspended; before that it reschedules. running turns false
 * after each run.
 */
package unnamed;

import java.util.TimerTask;

public final class ElapsedCheckTask extends TimerTask {
    private final Application owner;
    public boolean running;
    public long timeoutSeconds;
    public Integer eventType;
    
    public ElapsedCheckTask(Application owner, Integer eventType, long timeoutSeconds) {
        this.owner = owner;
        
        running = true;
        this.timeoutSeconds = timeoutSeconds;
        this.eventType = eventType;
    }

    public final void run() {
        if (eventType == UiCommands.typeSelect) {
			owner.refresh();
		}
        
        final long elapsedSeconds = (System.currentTimeMillis() - owner.lastActivityTime) / 1000;
        
        if (elapsedSeconds >= timeoutSeconds) {
            if (!owner.isBusy() && !Application.isSuspended()) {
                Application.postEvent(owner, new UiEvent(70, Boolean.TRUE));
            }
        } else {
			Application.reschedule(owner);
		}
        
        running = false;
    }
}
