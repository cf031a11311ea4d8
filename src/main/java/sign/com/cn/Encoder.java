/*
 * Declares a codec that encodes or decodes a byte range, or decodes a string, writing to a stream
 * and returning an int.
 */
package sign.com.cn;

import java.io.IOException;
import java.io.OutputStream;

public interface Encoder
{
    public int encode(byte[] in, int inOff, int length, OutputStream out)
        throws IOException;

    public int decode(byte[] in, int inOff, int length, OutputStream out)
        throws IOException;

    public int decode(String in, OutputStream out)
        throws IOException;
}
