package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Timer;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.io.Connector;
import javax.microedition.io.SocketConnection;

/**
 * TCP service for establishing API communication.
 */
public final class TcpService extends QueueWorker
{
    /**
     * Socket connection.
     */
    private SocketConnection

	socket;

    /**
     * Input stream from socket.
     */
    private InputStream

	input = null;

	/**
	 * Output stream to socket.
	 */
	public OutputStream

	output = null;

	/**
	 * Set when connect starts; cleared at shutdown so that the error paths request no
	 * reconnect.
	 */
	private boolean

	closing;

	/**
	 * Reading thread.
	 */
	private Thread

	readerThread;

	/**
	 * Timeout timer.
	 */
	public Timer

	timeoutTimer;

    /**
     * Buffer to read data from input stream.
     */
    private final byte[]

	buffer = new byte[4096];

    /**
     * Creates socket connection.
     * 
     * @param app Owning application
     */
    public TcpService(Storage app)
    {
        super(app);
        // connected takes connect's success flag.
        connected = connect();
    }

    /**
     * Establishes socket connection, creates inputs/outputs for it, and starts reading thread.
     * 
     * @return Success flag
     */
    private boolean connect()
    {
        final String host = AppContext.getServerAddress();
        final String port = AppContext.getAppProperty2("MivilorServerPort");

        try
        {
            // The timeout is armed only in screen state 0; after 15 s TcpTimeoutTask flushes
            // pending work unless cancelled.
            if (AppContext.getCurrentIndex() == 0)
            {
            	timeoutTimer = new Timer();
            	timeoutTimer.schedule(new TcpTimeoutTask(this), 15000L);
            }
            // Current index is 0 while connecting, 1 once streams are open and 2 after a failure
            // or shutdown.
            app.setState(0);
            closing = true;

            // The third argument asks Connector to raise timeout exceptions.
            socket = (SocketConnection) Connector.open("socket://" + host + ":" + port, Connector.READ_WRITE, true);
            // DELAY 0 turns off write coalescing so small requests go out at once.
            socket.setSocketOption(SocketConnection.DELAY, 0);
            input = socket.openInputStream();
            output = socket.openOutputStream();
            // Cancelled only after both streams are open, so a slow stream open still counts
            // toward the timeout.
            cancelTimeout();
            app.setState(1);

            readerThread = new Thread()
            {
                public void run()
                {
                    byte[] readBuf;
                    // Starts at 500 bytes; grown when a frame needs more and never shrunk.
                    int max = 500;

                    try
                    {
                        readBuf = new byte[max];
                    }
                    catch (OutOfMemoryError e)
                    {
                        app.setConnected(false);
                        AppContext.showLog("Out of memory, can't start network");
                        return;
                    }

                    try
                    {
                        // Each frame is an ASCII decimal length, one non-digit byte, then that
                        // many UTF-8 bytes; "42 " is followed by 42 bytes.
                        while (true)
                        {
                            // Each message is a decimal length followed by that many bytes.
                            int b, len = 0;
                            for (; ; )
                            {
                                if ((b = input.read()) == -1)
                                {
                                    throw new IOException("Read failed, no connection");
                                }
                                char ch = (char) b;

                                if ('0' <= ch && ch <= '9')
                                {
                                    // Refuses a digit that would pass Integer.MAX_VALUE: len
                                    // 214748364 with digit 8 is refused, with digit 7 it gives
                                    // 2147483647.
                                    if (len > (Integer.MAX_VALUE - (ch - '0')) / 10)
                                    {
                                        throw new IOException("TCPService.connect: Protocol error, length too large");
                                    }
                                    len = len * 10 + (ch - '0');
                                }
                                else
                                {
                                    // The first non-digit ends the length and is consumed. If no
                                    // digits come first, len stays 0 and is refused below.
                                    break;
                                }
                            }

                            // Frames shorter than 30 bytes are protocol errors and end the reader
                            // thread.
                            if (len < 30)
                            {
                                throw new IOException("TCPService.connect: Protocol error, len=" + len);
                            }
                            else if (len > readBuf.length)
                            {
                                // Grow array to accommodate bigger messages.
                                try
                                {
                                    readBuf = new byte[len];
                                }
                                catch (OutOfMemoryError e)
                                {
                                    // Turned into an IOException so the reader's single error path
                                    // handles it.
                                    throw new IOException("TCPService.connect: Message too large, len=" + len);
                                }
                            }

                            int i = 0;
                            // read may return fewer bytes than asked, so this loops until the
                            // whole frame has arrived.
                            for (; i < len; )
                            {
                                int count = input.read(readBuf, i, len - i);
                                if (count != -1)
                                {
                                    i += count;
                                }
                                else
                                {
                                    throw new IOException("TCPService.connect: Premature EOF");
                                }
                            }

                            onMessage(new String(readBuf, 0, len, "UTF-8"));
                        }
                    }
                    catch (Exception e)
                    {
                        // Any read error, such as the server dropping the connection, ends the
                        // thread; reconnecting happens only while closing is set, not after
                        // onShutdown.
                        if (closing)
                        {   
                            app.setState(2);
                            reconnectIfNeeded(TcpService.this);
                        }
                    }
                }
            };
            readerThread.start();  
        }
        catch (ConnectionNotFoundException e)
        {
        	// No connection: in screen state 0 pending work is flushed, otherwise a reconnect is
        	// requested unless the app has stopped.
        	cancelTimeout();
        	app.setState(2);
        	if (AppContext.getCurrentIndex() == 0)
            {
            	AppContext.refreshScreen();
            }
        	else
            {
	            if (!app.stopped)
	            {
	            	reconnect();
	            }
            }
            return false;
        }
        catch (IOException e)
        {
        	cancelTimeout();
        	// Other I/O errors, such as a refused connection or a timeout, are handled here unless
        	// onShutdown has cleared closing.
        	if (closing)
            {
    			app.setState(2);
                if (!app.stopped)
                {
                	reconnect();
                }
                return false;
            }
        }
        return true;
    }

    public final void onShutdown() 
    {
    	// Cleared before the reader is interrupted, so its error path does not request a
    	// reconnect.
    	closing = false;
        try
        {
        	if (readerThread != null && readerThread.isAlive())
        	{
                readerThread.interrupt();
        	}
            if (socket != null)
            {
            	socket.close();
            }
            if (input != null)
            {
                input.close();
            }
            if (output != null)
            {
            	output.close();
            }
        }
        catch (Exception e)
        {
        }
        finally
        {
        	// References are cleared and the index set to 2 even when a close throws.
        	socket = null;
        	input = null;
        	output = null;
        	readerThread = null;
			app.setState(2);
        }
    }

    public final void process(SecureDataStream data)
    {
        try
        {
            int size = 0;
            int offset = 0;

            try
            {
	        	// A socket that failed to open (connected is connect's success flag) fails like a
	        	// write, so the request is dropped and the service replaced below.
	        	if (!connected)
	        	{
	        		throw new IOException("TCPService.process: Not connected");
	        	}
	        	// offset stays 0, so every chunk goes to the start of the buffer. Copying ends
	        	// when read returns a negative value.
	        	while ((size = data.read(buffer, offset, buffer.length)) >= 0) 
                {
                	output.write(buffer, offset, size);
                }
                // Flushed once, after the whole request has been written.
                output.flush();
            }
            catch (IOException e)
            {
            	// A failed upload (code 22) is reported to the user instead of triggering a
            	// reconnect, unless the socket never opened.
            	if (22 == data.requestCode)
	            {
            		app.post(new ServerEvent(
            				19, 
            				new String[] {null, "Upload failed. Please try again."}));
	            }
	            if (22 != data.requestCode || !connected)
	            {
            		reconnect();
	            }
                return;
            }
        }
        finally
        {
        	try
            {
        		// The request is closed on every path, including the early return after a write
        		// error.
        		data.close();
            }
            catch (IOException e)
            {
            }
        }
    }

    private void reconnect()
    {
        // While shutting down, the online state is left as it is.
        if (!app.shuttingDown)
        {
            app.setConnected(false);
        }
    }
    /**
     * Cancels timeout timer when connection succeeds, or fails.
     */
    private void cancelTimeout()
    {
	    // Can be reached from both the success and failure paths. Clearing the field makes a
	    // second call do nothing.
	    try
	    {
		    if (timeoutTimer != null)
		    {
			    timeoutTimer.cancel();
			    timeoutTimer = null;
		    }
	    }
	    catch (Exception e)
	    {
	    }
    }
    public static InputStream getInputStream(TcpService service)
	{
		return service.input;
	}
	public static boolean isClosing(TcpService service)
	{
		return service.closing;
	}
	/**
	 * Static entry to the private reconnect, used by the reader thread.
	 */
	public static void reconnectIfNeeded(TcpService service)
	{
		service.reconnect();
	}

}
