package unnamed;

import java.io.IOException;

/**
 * A request whose body is encoded from a payload when it is read.
 */
public class LoadableRequest extends ResumableInputStream {

    public int code;
    public byte[] data = null; // Bytes that are ready to be sent at some point.
    public Object payload;

    public void reset() {
        super.reset();
        data = null;
    }

    /**
     * Grabs a chunk of data to stage.
     */
    public boolean fetchChunk(int chunk) throws Exception {
            if (chunk == 0) {
                    data = MessageEncoder.encodeRequest(code, payload, super.contentType);
                    if (data == null)
                            throw new NullPointerException();
                    return true;
            }

            return false;
    }

    public int readChunk(int chunk, int offset, byte[] dest, int destOffset, int amount) throws IOException {
            if (chunk == 0) {
                    return copyChunk(data, offset, dest, destOffset, amount);
            }
            return -1;
    }

    /**
     * @param inCode
     *            - The code/type of this request.
     * @param inPayload
     *            - The object encoded as the request body.
     */
    public LoadableRequest(String protocol, String typeStr, boolean inCompress, int inLength, Object lockable, int inCode,
                    Object inPayload) {
            super(protocol, typeStr, inCompress, inLength, lockable);
            code = inCode;
            payload = inPayload;
    }
}
