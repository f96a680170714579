/*
 * Listens for SMS on the configured port and maps connection modes between names and codes.
 * startListening registers a push connection if no SMS one exists and opens a MessageConnection
 * with this object as listener; stopListening undoes both. setMode turns a mode name into a code
 * and stores it in the settings, starting to listen first for SMS mode, and currentMode reads the
 * stored code back as a name.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.io.Connector;
import javax.microedition.io.PushRegistry;
import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.MessageListener;

public final class SmsPushHandler implements UiCommands, MessageListener
{
	private MessageConnection

	connection;

	/**
	 * Created on the first getInstance and reused afterwards.
	 */
	private static SmsPushHandler

	instance = null;

	public static SmsPushHandler getInstance()
	{
		if (instance == null)
		{
			instance = new SmsPushHandler();
		}
		return instance;
	}

	public final void startListening()
	{
		String smsPort = AppGlobals.getSmsPort();
		// A null or empty port turns off both push registration and opening the connection.
		boolean hasPort = smsPort != null && !smsPort.equals("");
		// Built even when no port is set; the push registration and the open below check
		// hasPort.
		String url = "sms://:" + smsPort;
		try
		{
			boolean exists = false;

			// Any registered sms: entry counts as present, whatever its port, so no second one is
			// registered.
			String connections[] = PushRegistry.listConnections(false);
			for (int i = 0; i < connections.length; i++)
			{
				if (connections[i].startsWith("sms:"))
				{
					exists = true;
				}
			}

			// Does not exists, create it.
			if (!exists && hasPort)
			{
				// The filter "*" accepts messages from any sender.
				PushRegistry.registerConnection(url, "com.mivilor.jclient.JMivilorMIDlet", "*");
			}
		}
		catch (Exception e)
		{
		}

		// Opened only once and only with a port; if the open fails, connection stays null and a
		// later call tries again.
		if (connection == null && hasPort)
		{
			try
			{
				connection = (MessageConnection) Connector.open(url);
				connection.setMessageListener(this);
			}
			catch (IOException ioe)
			{
			}
		}
	}

	public final void stopListening()
	{
		String smsPort = AppGlobals.getSmsPort();
		boolean hasPort = smsPort != null && !smsPort.equals("");
		String url = "sms://:" + smsPort;
		try
		{
			if (hasPort)
			{
				// Unregistered whenever a port is set, even if this run did not register it.
				PushRegistry.unregisterConnection(url);
			}
		}
		catch (Exception e)
		{
		}

		if (connection != null)
		{
			try
			{
				connection.close();
			}
			catch (IOException ioe)
			{
			}
			finally
			{
				// Cleared even when close fails, so the next startListening opens a fresh
				// connection.
				connection = null;
			}
		}
	}

	public final void notifyIncomingMessage(MessageConnection conn)
	{
		// The message is read only on index 2 with play mode 5; its content is dropped, and only
		// event 54 with 1 is enqueued. The read uses the stored connection, not conn.
		if (AppGlobals.getCurrentIndex() == 2 && AppGlobals.getPlayMode() == 5)
		{
			try
			{
				Message msg = connection.receive();
				if (msg != null)
				{
					AppGlobals.enqueueMessage(new UiEvent(54,
							new Integer(1)));
				}
			}
			catch (IOException ioe)
			{
			}
		}
	}

	public final void setMode(String value)
	{
		int mode = modeToCode(value);
		// Listening starts before the mode is saved, and choosing another mode does not stop it.
		if (mode == 5)
		{
			startListening();
		}
		applyMode(mode);
	}

	public static int modeToCode(String value)
	{
		int mode = 0;

		// ALWAYS_ON and unknown names give 0 when isConnectionModeTwo holds and 1 otherwise;
		// HOURLY also gives 1.
		if (value.equals("ALWAYS_ON") && AppGlobals.isConnectionModeTwo())
		{
			mode = 0;
		}
		else if (value.equals("ALWAYS_ON") && !AppGlobals.isConnectionModeTwo())
		{
			mode = 1;
		}
		else if (value.equals("DAILY"))
		{
			mode = 2;
		}
		else if (value.equals("HOURLY"))
		{
			mode = 1;
		}
		else if (value.equals("MANUAL"))
		{
			mode = 3;
		}
		else if (value.equals("SMS"))
		{
			mode = 5;
		}
		else if (AppGlobals.isConnectionModeTwo())
		{
			mode = 0;
		}
		else
		{
			mode = 1;
		}
		return mode;
	}

	public static String currentMode()
	{
		int mode = AppGlobals.getPlayMode();

		// Mode 0 without connection mode two falls to the default and reads back as HOURLY, as do
		// 1 and 4.
		if (mode == 0 && AppGlobals.isConnectionModeTwo())
		{
			return "ALWAYS_ON";
		}

		String code = null;
		switch (mode)
		{
		case 1:
			code = "HOURLY";
			break;
		case 2:
			code = "DAILY";
			break;
		case 3:
			code = "MANUAL";
			break;
		case 5:
			code = "SMS";
			break;
		default:
			code = "HOURLY";
			break;
		}
		return code;
	}

	public static void applyMode(int code)
	{
		AppGlobals.getSettings().setPlayMode(code);
	}
}
