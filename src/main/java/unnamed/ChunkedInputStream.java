/*
 * Serves bytes from a numbered sequence of chunks, starting at chunk 0, which a subclass opens and
 * copies from. The array read loops until the request is filled or openChunk reports no further
 * chunk. On each pass it opens the chunk when the in-chunk offset is 0, copies through readChunk,
 * then advances the offset on a positive count or moves to the next index on a negative one. close
 * and the bookkeeping step in read share one static lock, so a close during a read makes that read
 * return -1.
 */
package unnamed;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;

public abstract class ChunkedInputStream extends InputStream {
	public int chunkSize;
	public int totalBytes = 0;
	public int readCount = 0;

	public ChunkedInputStream(final String label, String context,
			boolean asyncMode, int chunkSize, Object attachment) {
		this.label = label;
		this.context = context;
		this.asyncModeEnabled = asyncMode ? java.lang.Boolean.TRUE : java.lang.Boolean.FALSE;
		this.attachment = attachment;

		this.chunkSize = chunkSize;
	}

	/**
	 * Returns -1 once chunkOffset reaches the chunk end, which read takes as the signal to move
	 * on; otherwise copies min(len, remaining), e.g. length 10, offset 7, len 5 copies 3 and
	 * returns 3.
	 */
	public static int copyChunk(byte[] chunk, int chunkOffset, byte[] data,
			int offset, int len) throws IOException {
		if (chunkOffset >= chunk.length)
			return -1;

		len = Math.min(len, chunk.length - chunkOffset);
		System.arraycopy(chunk, chunkOffset, data, offset, len);
		return len;
	}

	public int pendingBytes = 0;
	public boolean closed = false;
	public String label;
	public String context;
	public Boolean asyncModeEnabled;
	public boolean started;
	public Object attachment;
	public Exception lastError = null;
	public int chunkIndex = 0;
	public int chunkOffset = 0;

	/**
	 * Single-byte reads always fail; only the array form returns data.
	 */
	public int read() throws IOException {
		throw new IOException();
	}

	public void reset() {
		closed = false;
		lastError = null;
		pendingBytes = 0;
		chunkIndex = 0;
		chunkOffset = 0;
	}

	private static final IOException eofError = new EOFException();

	/**
	 * Setting lastError makes every later read return -1 at once, until reset clears it.
	 */
	public void close() throws IOException {
		synchronized (eofError) {
			reset();
			chunkIndex = Integer.MAX_VALUE;
			chunkOffset = 0;
			closed = true;
			lastError = eofError;
		}
	}

	/**
	 * A positive return is the count copied and a negative one means the chunk is exhausted; zero
	 * changes no state, so the loop simply calls again.
	 */
	public abstract int readChunk(int index, int chunkOffset, byte[] data,
			int offset, int len) throws IOException;

	public abstract boolean openChunk(int index) throws Exception;

	public int read(byte[] data, int offset, int len) throws IOException {
		if (lastError != null)
			return -1;

		if (data == null)
			throw new NullPointerException();
		else if (offset < 0 || len < 0 || offset + len > data.length)
			throw new IndexOutOfBoundsException();
		else if (len == 0)
			return 0;

		if (closed)
			return -1;

		int totalCount = 0;

		try {
			while (totalCount < len) {
				// Offset 0 marks a chunk not yet read, so openChunk runs once before its first
				// copy.
				if (chunkOffset == 0)
					if (!openChunk(chunkIndex)) {
						closed = true;
						// Bytes already copied in this call are returned; -1 only when none were.
						if (totalCount == 0)
							totalCount = -1;

						return totalCount;
					}

				int partialCount = readChunk(chunkIndex, chunkOffset, data,
						offset + totalCount, len - totalCount);
				synchronized (eofError) {
					if (closed)
						return -1;

					if (partialCount > 0) {
						chunkOffset += partialCount;
						totalCount += partialCount;
					} else if (partialCount < 0) {
						chunkIndex++;
						chunkOffset = 0;
					}
				}
			}

			return totalCount;
		} catch (Exception e) {
			this.lastError = e;
			closed = true;

			InterruptedIOException err = new InterruptedIOException();
			err.bytesTransferred = totalCount;
			throw err;
		}
	}
}
