/*
 * Sends each queued request body to the server as an HTTP POST and hands the text after the first
 * newline of a successful reply to onMessage. process makes up to three attempts; between attempts
 * the finally block closes the connection and streams and rewinds the request with reset. The
 * connection and stream fields are shared with onShutdown, which sets cancelled and closes
 * whatever is open so that process stops instead of retrying. Only when all three attempts run out
 * is the app marked disconnected.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

/**
 * Uploads requests to the server over HTTP POST, trying at most three times.
 */
public final class HttpUploader extends QueueWorker {

	public HttpConnection connection = null;
	public InputStream inputStream = null;
	public DataInputStream dataInput = null;
	public OutputStream outputStream = null;
	public boolean cancelled;
	public String url;
	private final byte[] buffer = new byte[4096]; // Buffer for data being sent to the server.
    private final byte[] chunk = new byte[4096]; // The most we read from the response at any one time.

    /**
     * The url is fixed here, so a later change to the server address is not seen by this instance.
     */
    public HttpUploader(Storage app) {
            super(app);
            connected = true;
            url = new StringBuffer().append("http://").append(AppContext.getServerAddress()).append("/AppServer/WebApi").toString();
    }

    public final void process(SecureDataStream req) {
            boolean ok = false;
            int retries = 0;

            try {
                    // Send a HTTP POST message
                    for ( ; !ok && ++retries <= 3;) {
                        try {
                            // A fresh connection is opened on every attempt because the finally
                            // block closes and clears the previous one.
                            connection = (HttpConnection) Connector.open(url, Connector.READ_WRITE, true);
                            connection.setRequestMethod(HttpConnection.POST);
                            connection.setRequestProperty("Content-Type", "application/x-mivilor-text");
                            // Attaching the session cookie only when an id exists means that after
                            // onShutdown clears it, requests go out without one.
                            final String token=app.httpSessionId;
                            if (token!=null){
                                connection.setRequestProperty("Cookie","JSESSIONID="+token);
                            }
                            outputStream = connection.openOutputStream();
                            // The body is streamed in buffer-sized pieces until req.read returns
                            // zero or less.
                            for ( int read = req.read(buffer, 0, buffer.length); read > 0;
                                    read = req.read(buffer, 0, buffer.length)) {
                                    outputStream.write(buffer, 0, read);
                            }
                            final int responseCode = connection.getResponseCode();
                            if ( responseCode == HttpConnection.HTTP_OK) {
                                dataInput = connection.openDataInputStream();
                                int length;
                                final String response;
                                // A length of -1 means the server sent no Content-Length, so the
                                // else branch reads until end of stream instead.
                                if ( (length = (int) connection.getLength()) != -1) {
                                        // We know the length of the response.
                                        if ( length == 0) {
                                                // An empty reply counts as handled: the break stops
                                                // retrying, and because retries is still at most 3,
                                                // no failure is reported.
                                                super.app.onEmptyResponse(req.context);
                                                break;
                                        }
                                        final ByteArrayOutputStream tempbuf = new ByteArrayOutputStream();

                                        // For example, a length of 10000 is read as 4096, 4096 and
                                        // then 1808 bytes, since each round takes the smaller of
                                        // the remaining count and the chunk size.
                                        for ( int bytesRead = 0, roundRead; bytesRead < length; bytesRead += roundRead) {
                                                roundRead = Math.min(length - bytesRead, chunk.length);
                                                dataInput.readFully(chunk, 0, roundRead);
                                                tempbuf.write(chunk, 0, roundRead);
                                        }
                                        // Decoded once, so a character split across chunks stays whole.
                                        response = new String(tempbuf.toByteArray(), "UTF-8");
                                } else {
                                        // Length unknown: read until the end of the stream.
                                        int byteIn;

                                        final ByteArrayOutputStream tempbuf = new ByteArrayOutputStream();
                                        while ( (byteIn = dataInput.read()) != -1) {
                                                tempbuf.write(byteIn);
                                        }
                                        response = new String(tempbuf.toByteArray(), "UTF-8");
                                }
                                // A blank body ends the attempts without setting ok and without a
                                // failure report.
                                if ( response == null || response.equals("")) {
                                        break;
                                }
                                // A reply with no newline leaves ok false, so the loop sends the
                                // request again.
                                if (response.indexOf("\n") != -1) {
                                        onMessage(response.substring(response.indexOf("\n") + 1));
                                        ok = true;
                                }
                            } else {
                                    // A 502 or 404 for request code 1 while screen index 1 is
                                    // current refreshes the screen and stops; any other non-200
                                    // code is retried.
                                    if ((responseCode == HttpConnection.HTTP_BAD_GATEWAY
                                            || responseCode == HttpConnection.HTTP_NOT_FOUND)
                                            && AppContext.getCurrentIndex() == 1
                                            && req.requestCode == 1)
                                    {
                                            AppContext.refreshScreen();
                                            break ;
                                    }
                            }
                        } catch (ConnectionNotFoundException e) {
                                // The same screen-refresh rule applies when no connection can be
                                // made, and otherwise the attempt is retried.
                                if (AppContext.getCurrentIndex() == 1
                                        && req.requestCode == 1)
                                {
                                        AppContext.refreshScreen();
                                        break ;
                                }
                        } catch (Exception e) {
                                // Other errors are retried unless onShutdown has set cancelled in
                                // the meantime.
                                if (cancelled) {
                                        break;
                                }
                        } finally {
                                try { if ( connection != null) connection.close(); if ( dataInput != null) dataInput.close(); if ( outputStream != null) outputStream.close(); if ( inputStream != null) inputStream.close(); } catch (Exception ex) { }
                                // Rewinding the request lets the next attempt send the body again
                                // from its start.
                                req.reset();
                                // Clearing the fields stops onShutdown from closing streams that
                                // are already closed.
                                connection = null;
                                dataInput = null;
                                outputStream = null;
                                inputStream = null;
                        }

                    }

                    // Only report a failure once every attempt has been used up.
                    if (!cancelled && retries > 3) {
                            super.app.setConnected(false);
                            // Only request code 22 gets a user-visible failure event; other codes
                            // just mark the app disconnected.
                            if (22 == req.requestCode) {
                                super.app.post(new ServerEvent(19, new String[] { null,
                                                "Upload failed. Please try again." }));
                            }
                    }
            }
            finally {
                // The request is closed whatever the outcome, so it cannot be sent again after
                // process returns.
                try { req.close(); } catch (Exception ex) { }
            }
    }

    public final void onShutdown() {
            // cancelled is set before the streams are closed, so an exception caught in process
            // after this point ends its loop instead of retrying.
            cancelled = true;
            try {

                    if (connection != null)
                            connection.close();
                    if (inputStream != null)
                            inputStream.close();
                    if (dataInput != null)
                            dataInput.close();
                    if (outputStream != null)
                            outputStream.close();
            } catch (Exception ignored) {
            } finally {
                    connection = null;
                    inputStream = null;
                    dataInput = null;
                    outputStream = null;
            }
            // Pending requests are dropped and the session id is cleared, so later uploads start
            // without the old session.
            clearQueue();
            super.app.httpSessionId = null;

            super.app.onUploadStopped();
    }
}
