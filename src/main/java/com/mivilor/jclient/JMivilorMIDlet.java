/*
 * Entry point for the MIDlet lifecycle. The first startApp builds the AppFrame.Navigator
 * controller, and later startApp calls resume it. destroyApp logs an exit entry and then disposes
 * of the controller.
 */
package com.mivilor.jclient;

import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

import unnamed.AppFrame;
import unnamed.UsageLogger;

public class JMivilorMIDlet extends MIDlet
{
	
    /** for global access */
	
    private static UsageLogger usage = UsageLogger.getInstance();

    /** run singleton flag */

    private boolean started = false;
    
    /** global ref to application controller */
    
    private AppFrame.Navigator controller;
    
    public void destroyApp(boolean unconditional) throws MIDletStateChangeException
    {
    	usage.log("EXIT_REQUESTED", 
    			new String[] {"PLATFORM"}, null, null);

    	controller.dispose(); 
    }
    
    public void pauseApp() {}
    
    public void startApp() throws MIDletStateChangeException {
    	// startApp can run again after a pause, so the started flag keeps a second controller from
    	// being built.
    	if (!started)
    	{
		    started = true;
	    
		    controller = new AppFrame.Navigator(this);
    	}
    	else
    	{
    		controller.resume();
    	} 
    }
}
