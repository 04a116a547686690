package com.elravan.mjx.util;

import java.io.IOException;

/**
 * GZip utility class for inflating simple data (non-image data).
 * <p>
 * This class implements a subset of the gzip specification sufficient to decompress data
 * compressed with the gzip utility.
 */
public class GZip
{
    // inflation members
    private static byte[] input;
    /**
     * Decoder state is static, so only one inflate may run at a time. The finally block resets it
     * after every call.
     */
    private static int inPos;
    private static int bitBuf;
    private static int bitCount;
    private static byte[] output;
    private static int outPos;

    /**
     * Extra bit lengths for given length code.
     */
    private static final byte[] lengthExtraBits =
    {
        0, 0, 0, 0, 0, 0, 0, 0, 1, 1, 1, 1, 2, 2, 2, 2, 3, 3, 3, 3, 4, 4, 4, 4, 5, 5, 5, 5, 0, 99, 99
    };

    /**
     * Base lengths for given length code.
     */
    private static final short[] lengthBase =
    {
        3, 4, 5, 6, 7, 8, 9, 10, 11, 13, 15, 17, 19, 23, 27, 31, 35, 43, 51, 59, 67, 83, 99, 115, 131, 163, 195, 227, 258, 0, 0
    };

    /**
     * Extra bit lengths for given distance code.
     */
    private static final byte[] distExtraBits =
    {
        0, 0, 0, 0, 1, 1, 2, 2, 3, 3, 4, 4, 5, 5, 6, 6, 7, 7, 8, 8, 9, 9, 10, 10, 11, 11, 12, 12, 13, 13
    };

    /**
     * Base distances for given distance code.
     */
    private static final short[] distBase =
    {
        1, 2, 3, 4, 5, 7, 9, 13, 17, 25, 33, 49, 65, 97, 129, 193,
        257, 385, 513, 769, 1025, 1537, 2049, 3073, 4097, 6145, 8193, 12289, 16385, 24577
    };

    /**
     * Order in which the bit lengths of the code length codes are stored
     */
    private static final byte[] codeLengthOrder =
    {
        16, 17, 18, 0, 8, 7, 9, 6, 10, 5, 11, 4, 12, 3, 13, 2, 14, 1, 15
    };

    /**
     * Largest expansion ratio that deflate can achieve.
     */
    private static final int MAX_DEFLATE_RATIO = 1032;

    /**
     * Inflates gzip-compressed data.
     * @param input  the gzip data
     * @return the inflated data
     * @throws IOException if the input is null or not in gzip format
     */
    public static synchronized byte[] inflate(byte[] input) throws IOException
    {
        if ( input == null )
            throw new IOException("Cannot inflate null");
        // 18 bytes is the 10-byte gzip header plus the 8-byte footer (CRC32 and size).
        if ( input.length < 18 )
            throw new IOException("Invalid GZIP format bytes["+input.length+"]");

       try
       {
           // Verify the gzip identifier (it better match)
           GZip.input = input;
           // readBits is little-endian, so 0x8b1f matches the ID bytes 0x1f, 0x8b; 8 is the
           // deflate method.
           if ((readBits( 16 ) != 0x8b1f) || (readBits( 8 ) != 0x8))
              throw new IOException("Invalid GZIP format bytes["+input.length+"]");

           // The following bytes are the flags and timestamps for the start of the file,
           // although we ignore them
           int ibuf = readBits( 8 );
           // Skips the 4-byte modification time, the extra-flags byte and the OS byte.
           inPos += 6;

           // Extra header data
           if ( (ibuf & 4) != 0 )
               inPos += readBits( 16 );

           // Original file name
           if ( (ibuf & 8) != 0 )
           {
               // Consumes bytes up to and including the terminating zero.
               do
               {
               } while ( input[inPos++] != 0 );
           }

           // File comment
           if ( (ibuf & 16) != 0 )
           {
               do
               {
               } while ( input[inPos++] != 0 );
           }

           // CRC for the header
           if ( (ibuf & 2) != 0 )
               inPos += 2;

           // Allocate an output buffer using the total size read from the footer
           ibuf = inPos;
           // The last 4 bytes hold the uncompressed size, little-endian, read as two 16-bit
           // halves. bitCount is 0 here because every header read was whole bytes.
           inPos = input.length - 4;
           int obufLen = readBits( 16 ) | (readBits( 16 ) << 16);
           inPos = ibuf;
           // A size of 2^31 or more reads as negative. The cap is the input length times 1032,
           // e.g. a 100-byte input allows at most 103200 bytes. The buffer is exactly this size,
           // and writing past it throws.
           if ( obufLen < 0 || (long)obufLen > (long)input.length * MAX_DEFLATE_RATIO )
               throw new IOException("Invalid GZIP size "+obufLen);
           output = new byte[obufLen];

           // Inflate the blocks one by one (using 3 different encodings)
           int btyp, bfin;
           do
           {
              // Block header: final-block flag and block type
              bfin = readBits( 1 );
              // Block type 3 is reserved and rejected.
              btyp = readBits( 2 );
              if ( btyp == 0 )
                 copyStoredBlock();
              else if ( btyp == 1 )
                 inflateFixedBlock();
              else if ( btyp == 2 )
                 inflateDynamicBlock();
              else
                 throw new IOException("Invalid GZIP block");

           } while ( bfin == 0 );


           // Return the inflated data
           return output;
       }
       catch ( RuntimeException e )
       {
            // Truncated input (index out of bounds) and the IllegalStateExceptions thrown while
            // decoding all surface as IOException.
            throw new IOException("Invalid GZIP data");
       }
       finally
       {
            // Reset all members
            outPos = 0;
            bitCount = 0;
            bitBuf = 0;
            inPos = 0;

            output = null;
            GZip.input = null;
       }
    }

    /**
     * Copies an unencoded block from the input data into the output buffer.
     */
    private static void copyStoredBlock()
    {
        // Stored blocks start on a byte boundary. Its byte is already consumed, so zeroing
        // bitCount drops its remaining bits and the next read starts a fresh byte.
        bitCount = 0;

        // Read the stored data block header
        int len  = readBits( 16 );
        // Read only to move past it.
        int nlen = readBits( 16 );

        // Checks both buffers before arraycopy so an oversized length cannot overrun either one.
        if ( len > input.length - inPos || len > output.length - outPos )
            throw new IllegalStateException("Invalid GZIP stored block");

        // Copy the raw data to the output buffer
        System.arraycopy( input, inPos, output, outPos, len );
        inPos += len; // Update our position in the input buffer
        outPos += len; // and the ouptut buffer
    }

    /**
     * Inflates the contents of a block compressed with a fixed code table (btyp==1).
     */
    private static void inflateFixedBlock()
    {
         byte len[];
         int[] ltbl;
         int[] dtbl;

        // Construct the table of lengths required to build the fixed table
        len = new byte[288];
        // Fixed code lengths from the deflate format: symbols 0-143 use 8 bits, 144-255 use 9,
        // 256-279 use 7, and 280-287 use 8.
        for ( int i = 0; i < 144; i++ ) len[i] = 8;
        for ( int i = 144; i < 256; i++ ) len[i] = 9;
        for ( int i = 256; i < 280; i++ ) len[i] = 7;
        for ( int i = 280; i < 288; i++ ) len[i] = 8;

        // Build the table of literal/length codes, and the table of distance codes
        ltbl = buildHuffmanTable( len, 287 );
        // All 32 fixed distance codes are 5 bits. Codes 30 and 31 are rejected in decodeBlock by
        // the distBase length check.
        len = new byte[32];
        for ( int i = 0; i < len.length; i++ ) len[i] = 5;
        dtbl = buildHuffmanTable( len, 31 );

        // Decode the block
        decodeBlock( ltbl, dtbl );
    }

    /**
     * Inflates the contents of a block compressed with a custom code table (btyp==2).
     */
    private static void inflateDynamicBlock()
    {
        byte len[], lensizes[];
        int[] codeLenTbl;
        int[] ltbl;
        int[] dtbl;

        // Extract the number of length/distance/bit-length codes
        int nlens = readBits( 5 ) + 257;
        int ndist = readBits( 5 ) + 1;
        int nblens = readBits( 4 ) + 4;

        // Compute the bit lengths
        lensizes = new byte[19];
        // Code-length code lengths arrive in codeLengthOrder order. Entries not sent stay 0,
        // meaning unused.
        for ( int i = 0; i < nblens; i++ )
            lensizes[codeLengthOrder[i]] = (byte)readBits( 3 );

        // Build the table used to read the original lengths
        codeLenTbl = buildHuffmanTable( lensizes, 18 );

        // Compute the length and distance code lengths.
        len = readCodeLengths( codeLenTbl, nlens );
        ltbl = buildHuffmanTable( len, nlens - 1 );
        len = readCodeLengths( codeLenTbl, ndist );
        dtbl = buildHuffmanTable( len, ndist - 1 );

        // Decode the block
        decodeBlock( ltbl, dtbl );
    }

    /**
     * Decode a block with the given literal/length and distance tables.
     * @param ltbl  literal/length table
     * @param dtbl  distance table
     */
    private static void decodeBlock( int[] ltbl, int[] dtbl )
    {
        int sym;
        int len, dist;

        // Continue reading from the input until we encounter the end-of-block code
        for ( ; ; )
        {
            sym = decodeSymbol( ltbl );

            // Stop at the end-of-block code; literal bytes are stored directly
            if ( sym == 256 )
                break;
            else if ( sym > 256 )
            {
                // Extract the sequence length
                sym -= 257;
                // Symbols 257-285 map to 0-28. 286 and 287 are rejected here, so the trailing
                // entries of lengthExtraBits and lengthBase are never read.
                if ( sym >= 29 )
                    throw new IllegalStateException("Invalid GZIP length code");
                len = lengthBase[sym];
                if ( (sym = lengthExtraBits[sym]) > 0 )
                    len += readBits( sym );

                // Determine the distance to seek backwards
                sym = decodeSymbol( dtbl );
                if ( sym >= distBase.length )
                    throw new IllegalStateException("Invalid GZIP distance code");
                dist = distBase[sym];
                if ( (sym = distExtraBits[sym]) > 0 )
                    dist += readBits( sym );
                // The distance must not reach before the start of the output, and the copy must
                // fit in the remaining output.
                if ( dist > outPos || len > output.length - outPos )
                    throw new IllegalStateException("Invalid GZIP back-reference");
                // dist becomes an absolute start. The copy goes byte by byte so overlapping runs
                // repeat freshly written bytes, e.g. distance 1 and length 5 repeat one byte five
                // times.
                dist = outPos - dist;

                // Repeat the sequence
                for ( int ii = 0; ii < len; ii++ )
                    output[outPos++] = output[dist + ii];
            } else
            {
                if ( outPos >= output.length )
                    throw new IllegalStateException("Invalid GZIP output size");
                output[outPos++] = (byte)sym;
            }
        }
    }

    /**
     * Reads the specified number of bits from the input data.  They are assumed to be in LSB order.
     * @param nbits the number of bits to read
     * @return the requested value
     */
    private static int readBits( int nbits )
    {
        // Read in a byte if we don't have enough bits available
        int sym;
        // bitCount is the number of bits already used from the current byte in bitBuf; 0 means a
        // new byte is needed. Example: bitCount 3 and nbits 8 take 5 bits from bitBuf, load the
        // next byte shifted left by 5, and leave bitCount at 3.
        if ( bitCount == 0 )
            sym = (bitBuf = input[inPos++] & 0xFF);
        else
            sym = bitBuf >> bitCount;
        for ( int ibit = 8 - bitCount; ibit < nbits; ibit += 8 )
        {
            bitBuf = input[inPos++] & 0xFF;
            sym |= bitBuf << ibit;
        }

        // Update the position in the input buffer, and return the requested value
        bitCount = (bitCount + nbits) & 7;
        // Masks off the bits beyond nbits that came with the last loaded byte.
        return (sym & ((1 << nbits) - 1));
    }

    /**
     * Read a single symbol from the input, given a code table for
     * decoding. Branch entries hold the index of the 0-branch in the
     * high 16 bits and of the 1-branch in the low 16; symbol entries
     * have the sign bit set and the symbol in the low 16 bits.
     */
    private static int decodeSymbol( int[] tbl )
    {
        // Read the first symbol from the input
        int sym = tbl[0];

        // While we need another table lookup:
        while ( sym >= 0 )
        {
            // Read the next bit
            if ( bitCount == 0 )
                bitBuf = input[inPos++] & 0xFF;

            // Determine which way to turn
            if ( (bitBuf & (1 << bitCount)) == 0 )
                sym = tbl[sym >> 16]; // Take 0-branch
            else
                sym = tbl[sym & 0xFFFF]; // Take 1-branch

            // Advance to the next bit
            bitCount = (bitCount + 1) & 7;
        }

        // Otherwise, return the next symbol
        return sym & 0xFFFF;
    }

        /**
         * Builds a table for decoding prefix codes.  There must be
         * stop symbols to decode properly (as occurs in gzip).
         * @param len    an array of the bit lengths of the symbols,
         *               len[n] is the bit length or symbol n, and a length
         *                of zero indicates no symbol
         * @param nsyms  the highest symbol index to include.
         * @return the generated table
         */
    private static int[] buildHuffmanTable( byte[] len, int nsyms )
    {
        int[] table;
        int[] nextCode, nbits;

        // Count the number of codes for each code length
        nbits = new int[17];
        for ( int ii = 0; ii < len.length; ii++ )
            nbits[len[ii]]++;
        int code = 0;
        // Length 0 means no symbol, so it must not take part in code assignment.
        nbits[0] = 0;
        nextCode = new int[17];
        for ( int i = 1; i <= 16; i++ )
        {
            // Canonical codes: the first code of length i is (first code of i-1 + count of i-1) <<
            // 1. With lengths {2,1,3,3}, symbol 1 gets 0, symbol 0 gets 10, and symbols 2 and 3
            // get 110 and 111.
            nextCode[i] = code = (code + nbits[i - 1]) << 1;
        }

        // Construct a branch list from the given code lengths so we can
        // decode a sequence of codes from the input buffer
        table = new int[(nsyms << 1) + 16];
        // Slot 0 is the root. A child link of 0 means "not yet created", which works because the
        // root is never a child.
        int next = 1;
        for ( int sym = 0; sym <= nsyms; sym++ )
        {
            int l;
            if ( (l=len[sym]) != 0 )
            {
                code = nextCode[l]++;
                int nd;
                int mask;
                int ndi = 0;
                // Walks the code from its most significant bit, creating branch nodes as needed.
                // The last node reached becomes the leaf.
                for ( int ibit = l - 1; ibit >= 0; ibit-- )
                {
                    nd = ndi;
                    mask = code & (1 << ibit);
                    if ( mask == 0 )
                    {
                        if ( ((ndi = table[nd] >> 16) == 0) )
                        {
                            table[nd] |= (next << 16);
                            ndi = next++;
                        }
                    }
                    else
                    {
                        if ( ((ndi = table[nd] & 0xFFFF) == 0) )
                        {
                            table[nd] |= next;
                            ndi = next++;
                        }
                    }
                }
                // The sign bit marks a leaf, which ends the loop in decodeSymbol.
                table[ndi] = sym | (1 << 31);
            }
        }
        return table;
    }

    /**
     * Read nlen code lengths using the provided table of codes.
     * @param tbl    a code table that can be used to extract symbols from the input buffer
     * @param nlens  the number of lengths to read
     * @return the decoded bit lengths
     */
    private static byte[] readCodeLengths( int[] tbl, int nlens )
    {
        byte[] len = new byte[nlens];
        int sym, rep;
        int n = 0, c = 0;
        while ( n < nlens )
        {
            sym = decodeSymbol( tbl );
            if ( sym >= 16 )
            {
                if ( sym == 16 )
                {
                    // Code 16 repeats the previous length 3-6 times, code 17 writes 3-10 zeros,
                    // and code 18 writes 11-138 zeros.
                    rep = 3 + readBits( 2 );
                    sym = c;
                }
                else if ( sym == 17 )
                {
                    rep = 3 + readBits( 3 );
                    sym = 0;
                }
                else
                {
                    rep = 11 + readBits( 7 );
                    sym = 0;
                }
                while ( rep-- > 0 )
                    len[n++] = (byte)sym;
            }
            else if ( sym != 0 )
                len[n++] = (byte)sym;
            else
                n++;
            // Keeps the last length written for code 16. After codes 17 and 18 it is 0.
            c = sym;
        }

        return len;
    }
}
