/*
 * Wraps String construction from a byte range in a named character encoding, as a static helper
 * that cannot be instantiated.
 */
package app.layout;

import java.io.UnsupportedEncodingException;

/**
 *  Byte to string conversion helper.
 */
public final class ByteDecoder {

    public static String decode(byte[] bytes, int offset, int length, String encoding) throws UnsupportedEncodingException
    {
        // An unknown encoding name throws UnsupportedEncodingException, and an offset or length
        // outside the array throws IndexOutOfBoundsException.
        return new String(bytes,offset,length,encoding);
    }

    private ByteDecoder(){}
}
