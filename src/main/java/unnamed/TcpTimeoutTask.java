/*
 * On firing, refreshes the screen if the current index is 0.
 */
package unnamed;

import java.util.TimerTask;

public final class TcpTimeoutTask extends TimerTask
{
    TcpTimeoutTask(final TcpService service)
    {
    }

	public final void run()
	{
		if (AppContext.getCurrentIndex() == 0)
		{
			AppContext.refreshScreen();
		}
	}
}
