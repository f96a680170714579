package unnamed;

import java.io.IOException;

/**
 * A chunked stream with a single chunk, whose data is produced from a request code, the request
 * argument and the request context when the chunk is opened.
 */
public class SecureDataStream extends ChunkedInputStream
{
	/** Code of the request encoded as the data */
	public int requestCode;
	/** Argument of the request encoded as the data */
	public Object requestArg;
	/** Data of the single chunk, loaded when the chunk is opened */
	public byte[] requestData = null;

	/**
	 * Constructor.
	 *
	 * @param label the stream label
	 * @param context the request context
	 * @param asyncMode the mode flag passed to the base stream
	 * @param chunkSize the chunk size passed to the base stream
	 * @param attachment the attachment passed to the base stream
	 * @param requestCode the request code
	 * @param requestArg the request argument
	 */
	public SecureDataStream( String label, String context, boolean asyncMode, int chunkSize, Object attachment, int requestCode, Object requestArg )
	{
		super( label, context, asyncMode, chunkSize, attachment );
		this.requestCode = requestCode;
		this.requestArg = requestArg;
	}

	/**
	 * Resets the stream to streaming the first chunk.
	 */
	public void reset()
	{
		super.reset();
		// Dropping the data makes the next openChunk(0) load it again.
		requestData = null;
	}

	/**
	 * Opens the specified chunk, loading its data.
	 *
	 * @return true if the specified chunk can be opened for reading
	 */
	public boolean openChunk( int chunkIndex ) throws Exception
	{
		if (chunkIndex == 0)
		{
			// The data is produced each time chunk 0 is opened, from requestCode, requestArg and
			// context.
			requestData = RequestEncoder.buildRequest( requestCode, requestArg, context );
			if (requestData == null)
			{
				// A null result becomes an exception, so openChunk never reports success without
				// data.
				throw new NullPointerException();
			}
			return true;
		}
		else
		{
			// Only chunk 0 exists.
			return false;
		}
	}

	/**
	 * Reads from the current chunk.
	 *
	 * @param chunkIndex the index of the chunk to read from
	 * @param byteOffset the offset within the chunk data to read from
	 * @param buffer the buffer to read the chunk data into
	 * @param offset the offset within the buffer to write to
	 * @param count the maximum number of bytes to read from the stream
	 * @return the number of bytes read, or -1 if there is no such chunk
	 */
	public int readChunk( int chunkIndex, int byteOffset, byte[] buffer, int offset, int count ) throws IOException
	{
		if (chunkIndex == 0)
		{
			// openChunk(0) must have succeeded first; after reset() the data is null again.
			return copyChunk( requestData, byteOffset, buffer, offset, count );
		}
		else
		{
			return -1;
		}
	}

}
