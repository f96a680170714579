/*
 * Runnable that waits 15 seconds, then checks whether a progress form titled "Logging in..." or
 * "Connecting..." is still showing. If so it sets the owner's login state to 1, resets the
 * connection in connection mode one, and shows a retry notice. Any exception, including an
 * interrupted sleep, is swallowed without a message.
 */
package unnamed;

import core.MidletHost;

public final class LoginTimeoutTask implements Runnable {
    private final Application owner;
	private MidletHost midlet;
    
    public LoginTimeoutTask(Application owner, MidletHost midlet) {
        this.owner = owner;
		this.midlet = midlet;
    }

    public final void run() {
        try
        {
            Thread.sleep(15000);

            // displayed when the user first tries to login
            if (midlet.display.getCurrent() instanceof ImageProgressForm && 
            		(((ImageProgressForm) midlet.display.getCurrent()).getTitle().equals("Logging in...") ||
            		 ((ImageProgressForm) midlet.display.getCurrent()).getTitle().equals("Connecting..."))) {
				
            	Application.setLoginState(owner, 1);
            	if(AppGlobals.isConnectionModeOne()){
            		owner.connection.reset();
            	}
            	AppGlobals.showNotice("Ringlet has experienced a problem logging in. " +
						"Please try again in a few moments.");
            }
        }
        catch (Exception e) {}
    }
}
