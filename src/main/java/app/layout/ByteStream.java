package app.layout;

import java.io.EOFException;
import java.io.IOException;

/**
 *
 * Stream for reading bytes and encoded values from a backing byte array.
 *
 */
public class ByteStream {

    /**
     * Current encoding which is used when parsing strings
     */
    public String   encoding;

    /**
     * Backing byte array.
     */
    public byte[]  byteArray;

    /**
     * Current position pointer within the byte array.
     */
    public int pos = 0; 

    /**
     * Alternative array from which table strings are read, if set.
     */
    public byte[]  stringTable;

    /**
     * Start of the string table; string references are relative to it.
     */
    public int base;

    /*
     * Last pos for mark and reset.
     */
    public int mark = 0;

    /**
     * Restore pointer to the mark.
     */
    public void reset() {
        pos = mark;
    }

    /**
     * Mark current location for reset.
     */
    public final void setMark() {
        mark = pos;
    }

    /**
     * Creates an instance of ByteStream, using the first byte array as
     * backing store.
     */
    public ByteStream(byte[] byteArray) throws IOException {
        this.byteArray = byteArray;
        // encoding is set before readHeader runs because a subclass readHeader may replace it.
        this.encoding  = "UTF-8";
        // readHeader dispatches to a subclass override, which runs before that subclass's field
        // initializers.
        readHeader();
    }

    /**
     * Read the length of the string table and position the stream after it.
     */
    public void readHeader() throws IOException {
	// Layout is a varint table length, then the table, then the body. Example: 03 x y 00 gives
	// length 3, base 1, and pos and mark 4, so bytesRead and seek count from the body start.
	int length = readVarint();
        base       = pos;
        pos        = mark = base + length;
    }

    /**
     * Read a string from the specified address in data.  If a string table
     * exists, read from it instead.
     */
    public final String readString() throws IOException {
        // The varint is an offset from base in whichever array is used; offset 0 is the first
        // table byte.
        int offset = readVarint() + base;
        byte[] bytes  = (stringTable == null) ? byteArray : stringTable;
        if (offset < 0 || offset >= bytes.length) {
            throw new IOException("String offset " + offset + " out of range");
        }
        int  len = 0;
        int i = offset;
        // Text ends at the first 0 byte; a missing terminator gives EOFException.
        for (; i < bytes.length && bytes[i] != 0; i++) {
            len++;
        }
        if (i >= bytes.length) {
            throw new EOFException();
        }
        return ByteDecoder.decode(bytes, offset, len, this.encoding);
    }

    public final int readByte() {
        // Returns an unsigned value 0..255, or -1 past the end without moving pos.
        return (pos < byteArray.length) ? byteArray[pos++] & 0xff : -1;
    }

    public final int readBytes(byte[] b, int off, int len) {
        if (b == null) {
            throw new NullPointerException();
        } else if (off < 0 || off > b.length || len < 0 ||
                   off + len > b.length || off + len < 0) {
            throw new IndexOutOfBoundsException();
        }

        // Returns -1 only when already at the end; otherwise len is clamped to what remains, and a
        // len of 0 returns 0.
        if (pos >= byteArray.length) {
            return -1;
        }

        if ( pos + len > byteArray.length ) {
            len = byteArray.length - pos;
        }

        if (len <= 0) {
            return 0;
        }

        System.arraycopy(byteArray, pos, b, off, len);
        pos += len;

        return len;
    }

    public final int peekByte() {
        return (pos < byteArray.length) ? byteArray[pos] & 0xff : -1;
    }

    public final int readVarint() throws IOException {
        int value, result = 0;

        do {
            value = readByte();
            if (value == -1) {
                throw new IOException("Unexpected End of Stream");
            }
            // Big-endian 7-bit groups where a set high bit means more follow: 81 01 gives (1<<7)|1
            // = 129. There is no byte limit, and bits shifted past 32 are lost.
            result = (result<<7) | (value&0x7f);
        } while ((value&0x80) != 0);

        return result;
    }

    public final int readShort() throws IOException {
        int ch1 = readByte();
        int ch2 = readByte();
        if ((ch1 | ch2) < 0) {
            throw new EOFException();
        }
        // The short cast sign-extends, so FF FE gives -2.
        return (short)((ch1 << 8) + (ch2 << 0));
    }

    public final int readInt() throws IOException {
        int ch1 = readByte();
        int ch2 = readByte();
        int ch3 = readByte();
        int ch4 = readByte();
        if ((ch1 | ch2 | ch3 | ch4) < 0) {
            throw new EOFException();
        }
        return (ch1 << 24) + (ch2 << 16) + (ch3 << 8) + (ch4 << 0);
    }


    public final int bytesRead() {
        // Position relative to the mark, which readHeader sets just after the string table.
        return this.pos - this.mark;
    }

    /**
     * Parse a header string terminated by a 0 octet.
     */
    public final String readInlineString() throws IOException {
        int offset = pos;
        int len = 0;
        int b = readByte();
        // Consumes the 0 terminator; the returned text excludes it.
        while (b != 0) {
            if (b == -1) {
                throw new EOFException();
            }
            len ++;
            b = readByte();
        }

        return ByteDecoder.decode(byteArray, offset, len, this.encoding);
    }


    /**
     * Seek to a relative offset within this stream.  Returns the position of
     * the stream relative to the start mark;
     */
    public final int seek(int ofs) throws IOException {
        // Offsets at or past the end clamp to the last byte: length 10, mark 4, ofs 8 gives pos 9
        // and returns 5.
        if (mark + ofs < byteArray.length) {
            pos = mark + ofs;
        } else {
            pos = byteArray.length - 1;
        }

        return pos - mark;
    }

    /**
     * Copy constructor.
     */
    public ByteStream(ByteStream source) {
        // The byte arrays are shared, not copied; only the cursor state is independent.
        this.byteArray   = source.byteArray;
        this.encoding    = source.encoding;
        this.pos         = source.pos;
        this.mark        = source.mark;
        this.stringTable = source.stringTable;
        this.base        = source.base;
    }

    public final ByteStream copy() throws IOException {
        return new ByteStream(this);
    }
}
