package unnamed;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;

/**
 * InputStream that reads its data chunk by chunk from a subclass.
 */
public abstract class ResumableInputStream extends InputStream {

    public String url;

    public String contentType;

    public Boolean resumable;

    public boolean loaded;

    public Object source;

    /**
     * Total length in bytes.
     */
    public int totalBytes = 0;

    public int readBytes = 0;

    /**
     * Size of a chunk.
     */
    public int chunkSize;

    public int position = 0;

    /**
     * Indicates that no more data can be read.
     */
    public boolean closed = false;

    /**
     * Active exception. Reset in #reset.
     */
    public Exception error = null;

    /**
     * Marker exception set by #close; also used as lock.
     */
    private static final IOException EOF_ERROR = new EOFException();

    /**
     * Index of the current chunk.
     */
    public int chunkIndex = 0;

    /**
     * Read offset within the current chunk.
     */
    public int chunkOffset = 0;

    public ResumableInputStream(String url, String contentType,
            boolean resumable, int chunkSize, Object source) {

        this.url = url;
        this.contentType = contentType;
        this.resumable = new Boolean(resumable);
        this.source = source;
        this.chunkSize = chunkSize;
    }

    /**
     * Replacement for System#arrayCopy(byte[],int, byte[],int, int).
     *
     * @param src
     *      source byte array
     * @param srcPos
     *      from offset in source array
     * @param dest
     *      target byte array
     *  @param destPos
     *      target offset in dest.
     * @param count
     *      number of elements to copy
     *
     * @return number of copied bytes or -1 if srcPos >= src.length
     */
    public static int copyChunk(byte[] src, int srcPos, byte[] dest,
            int destPos, int count) throws IOException {

        if (srcPos >= src.length) return -1;

        int length = Math.min(count,  src.length - srcPos);

        System.arraycopy(src, srcPos, dest, destPos, length);

        return length;
    }

    /**
     * Resets file position.
     */
    public void reset() {

        closed = false;
        error = null;
        position = 0;
        chunkIndex = 0;
        chunkOffset = 0;
    }

    public void close() throws IOException {

        synchronized (EOF_ERROR) {

            reset();
            chunkIndex = Integer.MAX_VALUE;
            chunkOffset = 0;
            closed = true;
            error = ResumableInputStream.EOF_ERROR;
        }
    }

    public int read() throws IOException {
        /* always read with offset used */
        throw new IOException();
    }

    /**
     * Reads chunk by chunk until length bytes are read or no more
     * chunk is available. Throws InterruptedIOException when reading
     * a chunk fails.
     */
    public int read(byte[] buffer, int offset, int length)
            throws IOException {

        if (error != null) {
            return -1;
        }
        else if (buffer == null) {

            throw new NullPointerException();
        }
        else if (offset < 0 || length < 0 ||
                offset + length > buffer.length) {

            throw new IndexOutOfBoundsException();
        }
        else if (length == 0) return 0;

        if (closed) {
            return -1;
        }

        /* bytes read so far */
        int totalCount = 0;

        try {

            while (totalCount < length) {
                /* start of a chunk: fetch it first */
                if (chunkOffset == 0) {

                    if (!fetchChunk(chunkIndex)) {

                        closed = true;

                        if (totalCount == 0) {
                            totalCount = -1;
                        }
                        return totalCount;
                    }
                }

                int count = readChunk(chunkIndex,
                        chunkOffset, buffer, offset + totalCount, length - totalCount);

                synchronized (EOF_ERROR) {

                    if (!closed) {

                        if (count > 0) {
                            chunkOffset += count;
                            totalCount += count;
                        }
                        else if (count < 0) {
                            chunkIndex++;
                            chunkOffset = 0;
                        }
                    }
                    else {

                        return -1;
                    }
                }
            }

            return totalCount;
        }
        catch (Exception ex) {

            error = ex;
            closed = true;
        }

        InterruptedIOException interruptedException =
                new InterruptedIOException();
        interruptedException.bytesTransferred = totalCount;

        throw interruptedException;
    }

    public abstract boolean fetchChunk(int chunkIndex) throws Exception;

    public abstract int readChunk(int chunkIndex, int srcPos,
            byte[] buffer, int destPos, int length) throws IOException;
}
