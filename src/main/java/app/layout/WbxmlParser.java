package app.layout;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Hashtable;

/**
 * A parser for WAP Binary XML (WBXML) documents.
 *
 */
public final class WbxmlParser extends ByteStream {
    /**
     * Set after resumeAt(); getDepth() then reports one level less.
     */
    public boolean skipped = false;

    //--------------------------------------------------------------------------------
    /**
     * Cumulative count of bytes read to process most recent token.
     */
    public int tokenBytes = 0;

    //--------------------------------------------------------------------------------
    /**
     * Current event type (0 start document, 1 end document, 2 start tag,
     * 3 end tag, 4 text).
     */
    public int eventType = 0;

    /**
     * Previous event type.
     */
    private int prevEventType = eventType;

    //--------------------------------------------------------------------------------
    /**
     * Stack of tag names used to track level.
     */
    private Object[] nameStack = new String[10];

    /**
     * A Stack of Hashtables containing position counters.
     */
    private Object[] positionTables = new Object[10];

    /**
     * Current tag name or text.
     */
    private String currentName = null;

    /**
     * Depth of nameStack.
     */
    private int stackDepth = 0;

    /**
     * A single pending end of Tag.
     */
    public boolean pendingPop = false;

    //--------------------------------------------------------------------------------
    /**
     * Attribute pair array for current Tag - (name, value)
     */
    private Object[] attrPairs = new String[10];

    /**
     * Count of attributes.
     */
    private int attrCount = 0;

    /**
     * Have encountered last END_TAG.
     */
    private boolean documentEnded = false;

    //--------------------------------------------------------------------------------
    /**
     * Table of code pages to use.
     */
    public String[][][] codePages = null;

    /**
     * Table of tag names.
     */
    public String[] tagTable = null;

    /**
     * Table of attribute names.
     */
    public String[] attrStartTable = null;

    /**
     * Table of attribute values.
     */
    public String[] attrValueTable = null;



    //********************************************************************************
    //** WBXML Parser support
    //********************************************************************************

    /**
     * Creates an instance of WbxmlParser, using the first byte array as
     * backing store.
     */
    public WbxmlParser(byte[] byteArray) throws IOException {
        // ByteStream's constructor calls the readHeader override below, so the WBXML header is
        // parsed here.
        super(byteArray);
    }

    /**
     * Read next event type.
     */
    public final int nextToken() throws IOException {
        // Offset at which this token starts, relative to the mark, in the form seek() and
        // resumeAt() accept.
        tokenBytes = bytesRead();
        prevEventType = eventType;

        //-----------------------------------
        // Document ended?
        //-----------------------------------
        if (documentEnded) {
            // Once set, every later call returns END_DOCUMENT; only reset() clears it.
            stackDepth = 0;
            currentName = null;
            eventType = 1; // END_DOCUMENT
        } else {
            attrCount   = 0;
            currentName = null;
            int tok = 0;
            boolean haveToken;
            if (pendingPop) {
                // The previous tag had no content: emit its END now
                tok        = 1;
                pendingPop = false;
                haveToken  = true;
            } else {
                haveToken = false;
            }

            while (true) {
                if (haveToken) {
                    if (tok == 0) {
                        // SWITCH_PAGE: the following byte selects the tag code page
                        selectCodePage(readCodePage(), true);
                        haveToken = false;
                        continue;
                    }
                    switch (tok) {
                    case 1: // END
                        {
                            eventType  = 3; // END_TAG
                            // Depth drops only when closing after an END or text; an END straight
                            // after START_TAG closes that tag at its own depth. Example
                            // <a><b/></a>: a at 1, b at 2, END b at 2, END a at 1, then
                            // END_DOCUMENT.
                            stackDepth = ((prevEventType == 3) || (prevEventType == 4))
                                ? stackDepth - 1 : stackDepth;
                            // nameStack index 0 is never written; the root tag sits at 1.
                            if (stackDepth < 0 || stackDepth >= nameStack.length) {
                                throw new IOException("Unbalanced END at depth " + stackDepth);
                            }
                            currentName = (String)nameStack[stackDepth];
                            // Closing depth 1 closes the root, so the next call returns
                            // END_DOCUMENT.
                            documentEnded = (stackDepth == 1); // Next token end document
                        } break;
                    case 2:
                    case 3:
                    case 64:
                    case 65:
                    case 66:
                    case 128:
                    case 129:
                    case 130:
                    case 131:
                    case 192:
                    case 193:
                    case 194:
                        {
                            eventType   = 4; // text
                            // Text directly inside a just-opened tag sits one level below it and
                            // gets a fresh counter table.
                            boolean created = prevEventType == 2;
                            stackDepth = created ? stackDepth+1 : stackDepth;

                            recordPosition( created );
                            currentName  = readStringRun(tok);
                        } break;
                    case 195: // OPAQUE
                        {
                            // Opaque bytes are skipped and the token after them is read.
                            readOpaque();
                            haveToken = false;
                            continue;
                        }
                    default:
                        {
                            eventType   = 2; // START_TAG
                            // Depth rises only for the first tag or a child of a START_TAG;
                            // siblings reuse the level.
                            boolean created = (prevEventType == 0) || (prevEventType == 2);
                            stackDepth  = created ? stackDepth + 1 : stackDepth;
                            // Mask 0x3f drops the attribute and content bits, and ids start at
                            // token 5. Example: 0xC7 gives index 2 with attributes and content.
                            // Low bits of 4 give -1, a literal read from the string table.
                            currentName = lookupString(tagTable, (tok&0x3f)-5);
                            // Depth rises by at most one per token, so growing when depth equals
                            // the length is enough.
                            nameStack   = growArray(nameStack, stackDepth);
                            nameStack[stackDepth] = currentName;

                            recordPosition( created );
                            // Bit 7 set: attributes follow
                            if ((tok&0x80) != 0) readAttributes();
                            // Bit 6 clear: the tag has no content
                            pendingPop = ((tok&0x40) == 0);
                        } break;
                    }
                    // One token per call; only SWITCH_PAGE and OPAQUE read on.
                    break;
                }
                tok   = readByte();
                haveToken = true;
            }
        }

        return eventType;
    }

    /*
     * Advances until the next START_TAG, or until the depth is at or below
     * the depth of the current token.
     */

    public final int nextAtDepth( ) throws IOException {

	int depth = getDepth();

	do {
	    // Stops on any START_TAG, even one deeper than the starting depth.
	    if ((nextToken() == 2) ||  getDepth() <= depth)
		break;
	} while (true);

	return eventType;
    }

    /**
     * Read the next START_TAG or END_DOCUMENT.	
     */
    public final int nextTag() throws IOException {
		int eventType;    
		do {
        	// END_TAG and text events are skipped.
        	eventType = nextToken();
       	} while ((eventType != 2) && (eventType != 1));
		
        return eventType;
    }

    /**
     * 
     * Parse until the next START_TAG at the current depth, or until the depth
     * drops below it.
     */
    public final int skipElement() throws IOException {
        int depth = getDepth();
        do {
            nextToken();
        } while(!((getDepth()==depth) && (eventType==2)) && (getDepth()>=depth));
        return eventType;
    }

    /**
     * Get the current tag name.
     */
    public final String getName() throws IOException {
        if ((eventType != 2) && (eventType != 3)) {
            throw new IOException("Invalid parser state for getName()");
        }
        return currentName;
    }

    /**
     * Get the current text or NULL if not on a text event.
     */
    public final String getText() throws IOException {
        return (eventType != 4) ? null : currentName;
    }

    /**
     * Get an attribute value.
     */
    public final String getAttributeValue(String namePattern) throws IOException {
        if (eventType != 2) {
            return null;
        }
        for (int i=0; i < attrCount; i++) {
            // First matching name wins; names are compared with equals().
            if (attrPairs[i<<1].equals(namePattern)) {
                return (String) attrPairs[(i<<1)+1];
            }
        }
        return null;
    }

    /**
     * Get an indexed an attribute value.
     */
    public final String getAttributeValueAt(int index) throws IOException {
        return (eventType != 2)                        ? null :
               ((index<attrCount) && (attrCount!=0) && (index>=0)) ? (String)attrPairs[(index<<1)+1] :
               null;
    }
    
    public final String getAttributeName(int index) throws IOException {
        return (eventType != 2)                        ? null :
               ((index<attrCount) && (attrCount!=0) && (index>=0)) ? (String)attrPairs[(index<<1)+0    ] :
               null;
    }
    
    public final int getAttributeCount() throws IOException {
        if (eventType != 2) {
            throw new IOException("Attribute Count only valid when event type is START_TAG");
        }
        return attrCount;
    }

    /**
     * Returns the current nesting level of XML tags.
     */
    public final int getDepth() {
        // skipped is set by resumeAt() and is not cleared by reset().
        return (skipped) ? stackDepth-1 : stackDepth;
    }

    /**
     * Returns the current occurrence of the current tag at the current depth
     */
    public final int getOccurrence() {
        // Counters start at 1 for the first occurrence; text events are counted under _TEXT_.
        Hashtable table = (Hashtable) positionTables[stackDepth];
        return (eventType == 4)
            ? Position.getCount((Position)table.get("_TEXT_"))
            : Position.getCount((Position)table.get(currentName));
    }

    /**
     * Returns the current occurrence of any tag at the current depth.
     */
    public final int getAnyOccurrence() {
        Hashtable table = (Hashtable) positionTables[stackDepth];
        return Position.getCount((Position)table.get("*"));
    }

    public final int resumeAt(int offset) throws IOException {
        // reset() here is this class's override, so parser state returns to START_DOCUMENT and pos
        // to the mark; the offset is then taken relative to that mark.
        skipped = true;
	reset();
        seek(offset);
        return nextToken();
    }
    
    
    /**
     * Returns the text following the current START_TAG without consuming it.
     */
    public final String peekText() throws IOException {
        if (eventType != 2) {
            return null;
        }
        // An element without content has no text to peek.
        if (pendingPop) {
            return null;
        }
        String text = null;
        switch (peekByte()) {
        case 2:
        case 3:
        case 64:
        case 65:
        case 66:
        case 128:
        case 129:
        case 130:
        case 131:
        case 192:
        case 193:
        case 194:
            {
                int start = pos;
                // The first token is a text token and a run never continues with 0, so no code
                // page changes; only pos moves, and it is put back.
                text = readStringRun(readByte());
                pos = start;
            } break;
        }
        return text;
    }
    

    
    /**
     * Clean up state and reset to begining.
     */
    public final void reset() {
	super.reset();
        // skipped, tokenBytes and the stack arrays keep their contents.
        attrCount     = 0;
        
        eventType     = 0;
        prevEventType = 0;
        pendingPop    = false;

        // Internal Data State
        currentName   = null;
        stackDepth    = 0;
        documentEnded = false;
    }

    // ******************************************************************
    //  Semi-Private Methods
    // ******************************************************************


    /**
     * Reads an inline opaque block.
     */
    private byte[] readOpaque() throws IOException {
        int length = readVarint();
        // The length is checked against the remaining bytes before allocating, so a bad length
        // cannot allocate more than the data left.
        if (length < 0 || length > byteArray.length - pos) {
            throw new IOException("Opaque length " + length + " exceeds data");
        }
        byte[] b = new byte[length];
        readBytes(b, 0, b.length);
        return b;
    }

    /**
     * Simple String.
     */
    private String readStringValue() throws IOException {
        return readInlineString();
    }

    /**
     * WBML inline integer.
     */
    private String readIntValue() throws IOException {
        return String.valueOf(readVarint());
    }

    /**
     * Convert ints to decimal Strings.
     */
    private static String intToString(int i) throws IOException {
        return String.valueOf(i);
    }

    /**
     * Read the Attribute pairs.  Adds them to parser stacks.
     */
    private void readAttributes() throws IOException {

        int token = readByte();

        // Each attribute starts with a token below 128; the list ends at END (1).
        while (token != 1) {

            while (token == 0) {
                selectCodePage(readCodePage(), false);
                token = readByte();
            }

            int    index;
            // The token-5 offset matches tag ids, so 4 gives -1, a literal name from the string
            // table. If data ends here, -1 gives id -6 and an IOException.
            String name = lookupString(attrStartTable, token-5);
            StringBuffer value;
            // A name of the form "name=prefix" carries the start of the value
            if ((index=name.indexOf('=')) == -1) {
                value = new StringBuffer();
            } else {
                value = new StringBuffer( name.substring(index+1) );
                name  = name.substring( 0, index );
            }

            token = readByte();
            // Collect value tokens until the next attribute start or END
            while( (token > 128) || (token == 0) || (token == 2) || (token == 3) ||
                    (token == 131) ||
                    ((token >= 64) && (token <= 66)) ||
                    ((token >= 128) && (token <= 130))) {
                // Tokens 132-191 and 196-255 fall to default and index attrValueTable from 128: 0x85
                // gives entry 5.
                switch (token) {
                case 0:        selectCodePage( readCodePage(), false );  break;
                // The varint becomes one char; the char cast keeps only its low 16 bits.
                case 2:        value.append((char)readVarint());   break;
                case 3:        value.append(readInlineString());   break;
                case 64:
                case 65:
                case 66:
                    value.append(readStringValue());           break;

                case 128:
                case 129:
                case 130:
                    value.append(readIntValue());      break;

                // The opaque bytes are dropped.
                case 195:      readOpaque(); break;
                case 131:      value.append(readString()); break;

                case 192:
                case 193:
                case 194:
                    // Appends the token number itself, e.g. 192 adds the text 192.
                    value.append(intToString(token)); break;
                default:       value.append(lookupString(attrValueTable, token-128));
                }
                token = readByte();
            }
            // attrPairs starts at 10 and grows by 10, so its length stays even and equals exactly
            // 2*attrCount when full.
            attrPairs = growArray(attrPairs, attrCount*2);
            attrPairs[(attrCount  )<<1] = name;
            attrPairs[((attrCount++)<<1)+1] = value.toString();
        }
    }

    /**
     * String read.
     */

    private String readStringRun(int token) throws IOException {
        StringBuffer value = new StringBuffer();

        while (true) {
            switch (token) {
            case 0:        selectCodePage( readCodePage(), false );  break;
            // Same handling as in readAttributes.
            case 2:        value.append((char)readVarint());   break;
            case 3:        value.append(readInlineString());   break;
            case 64:
            case 65:
            case 66:
                value.append(readStringValue());           break;

            case 128:
            case 129:
            case 130:
                value.append(readIntValue());      break;

            case 195:      readOpaque(); break;
            case 131:      value.append( readString() ); break;

            case 192:
            case 193:
            case 194:
                value.append(intToString(token)); break;
            // Other tokens add nothing.
            default:       break;
            }
            // Continue while the next token belongs to the same text run
            switch (peekByte()) {
            case 2:
            case 3:
            case 64:
            case 65:
            case 66:
            case 128:
            case 129:
            case 130:
            case 131:
            case 192:
            case 193:
            case 194:
            case 195:
                token = readByte();
                continue;
            // The byte that ends the run is only peeked, so nextToken reads it next.
            default:
                return value.toString();
            }
        }
    }

    /**
     * Read a code page index and check it against the code page table.
     */
    private int readCodePage() throws IOException {
        int codePage = readByte();
        // An empty code page table accepts page 0, and selectCodePage then does nothing.
        if ((codePages != null) && (codePages.length == 0) && (codePage == 0)) {
            return codePage;
        }
        // A null table rejects every page, so selectCodePage never receives one.
        if ((codePage < 0) || (codePages == null) || (codePage >= codePages.length)) {
            throw new IOException("code page " + codePage + " undef.");
        }
        return codePage;
    }

    /**
     * Callback to change code page.
     */
    private void selectCodePage(int codePage, boolean forTags) {
        if ((codePages.length == 0) && (codePage == 0)) {
            return;
        }
        // Each page holds three tables: 0 goes to tagTable, 1 to attrStartTable, 2 to
        // attrValueTable. false leaves tagTable unchanged.
        if (forTags) {
            tagTable = codePages[codePage][0];
        } else {
            attrStartTable = codePages[codePage][1];
            attrValueTable = codePages[codePage][2];
        }
    }

    /**
     * Lookup a table entry.
     */
    private String lookupString(String[] table, int id) throws IOException {
        // Literal: the entry is read from the string table
        if (id==-1) {
            return readString();
        }
        // Check for failure to resolve...
        if ((id < 0) || (table == null) ||
            (id >= table.length) || (table[id] == null)) {
            throw new IOException("id " + id + " undef.");
        }
        return table[id];
    }

    /**
     * Specialized growth function.
     */
    private static Object[] growArray(Object[] in, int n) {
        // Grows only when n equals the length, by 10, copying the first n entries; callers pass
        // the index about to be written, which must never jump past the length.
        if (in.length == n) {
            Object[] tmp = new Object[n + 10];
            System.arraycopy(in, 0, tmp, 0, n);
            in = tmp;
        }
        return in;
    }


    /**
     * Read in the WBXML header and init necessary data fields.
     */
    public final void readHeader() throws IOException {
        //------------------------------------
        // Init working state
        eventType   = 0;
        // This runs from the ByteStream constructor before this class's field initializers, which
        // then reset these fields; encoding, base, pos and mark belong to ByteStream and keep what
        // is set here.
        stackDepth  = 0;
        attrCount   = 0;
        currentName = null;
        tokenBytes  = 0;

        //------------------------------------
        // Process header
        readByte();	 // Skip	preamble...

        // Public id 0 means the id is a string table index, which follows.
        if (readVarint() == 0) { // Skip public ID
            readVarint();	 // Skip string table index
        }

        int charSet;
        // Charset is an IANA MIBenum; only 4 and 106 are accepted. Example header 03 01 6A 00:
        // version, public id 1, UTF-8, empty table, so base, pos and mark all become 4.
        switch (charSet=readVarint()) {
        case 0x04: encoding = "ISO-8859-1"; break;
        case 0x6A: encoding = "UTF-8"; break;
        default:   throw new UnsupportedEncodingException("Encoding: " + charSet);
        }

        int     len = readVarint();	// Read in length of string table
        base        = pos;		// The string table starts at base.
        pos         = mark = base + len;
    }

    /**
     * Record entry into the WBXML stack.  Instantiates a Hashtable and pushes
     * it onto a stack.  Entries are than keyed by the tag name.
     */
    private void recordPosition( boolean created ) {
        Hashtable table = null;

        positionTables = growArray(positionTables, stackDepth);
        // A new level always starts a fresh table; otherwise the table for this depth is reused,
        // so siblings keep counting.
        if (((table = (Hashtable) positionTables[stackDepth]) == null) ||
            (created)) {
            table = new Hashtable/*<String, Position>*/();
            positionTables[stackDepth] = table;
        }

        String name;
        Position count;

        if( eventType == 2 ) {
            name  = currentName;
            count = (Position)table.get(name);
            // A new Position counts 1, so the first occurrence is 1.
            if( count == null ) {
                table.put( name, new Position() );

            } else {
                count.increment();
            }

            // * counts every START_TAG at this depth, whatever its name.
            name  = "*";
            count = (Position)table.get(name);
            if( count == null ) {
                table.put( name, new Position() );

            } else {
                count.increment();
            }

        } else {
            name  = "_TEXT_";
            count = (Position)table.get(name);
            if( count == null ) {
                table.put( name, new Position() );

            } else {
                count.increment();
            }
        }
    }

    // *******************************************
    // *******************************************
    // *******************************************
    /**
     * Provide easy access to XML contents.
     */
    public final String toString() {
        StringBuffer out = new StringBuffer();
        // IOExceptions are printed and the text built so far is returned.
        try {
            switch (eventType) {
            case 0: out.append("Start Document"); break;
            case 1: out.append("End Document");   break;

            case 2:
                out.append("<").append(getName());
                for (int i = 0; i < getAttributeCount(); i++) {
                    out.append(" ").append(getAttributeName(i)).append("='").append(getAttributeValueAt(i)).append("'");
		}
                out.append(">"); break;

            case 3: out.append("</").append(getName()).append(">"); break;
            case 4: out.append(getText());
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return out.toString();
    }


    //********************************************************************************
    //** Marker Support
    //********************************************************************************
    private Marker marker;

    /**
     * Capture parser state
     */
    public final void installMarker() {
        marker = new Marker(this);
    }

    /**
     * Restore parser state
     */
    public final void restoreMarker() throws IOException {
        // Without a prior installMarker() this does nothing.
        if (marker!=null) marker.restore(this);
    }

    //********************************************************************************
    //** Inner Classes
    //********************************************************************************

    /**
     * Class for counting items at a position
     */
    public final static class Position {
    /**
     * Position "occurrence" counter.
     */
    	private int  count = 1;

	/**
         * Method for increment count.
         */
    	public final void increment() {
    		count++;
    	}

	public static int getCount(Position pos){return pos.count;}
    }

    /**
     * Parser context marker. Used for parser reset operations.
     */
    private final class Marker {

        /**
         * Fields copied from the enclosing parser
         */
        private int position;

        private int tokenBytes;
        private int eventType;
        private int prevEventType;

        private String currentName;
        private boolean documentEnded;

        private int stackDepth;
        private int attrCount;
        private boolean pendingPop;

        /**
         * Arrays copied from the enclosing parser
         */
        private Object[] nameStack;
        private Object[] positionTables;
        private Object[] attrPairs;


        /**
         * Mark state of parser
         */
        public Marker(WbxmlParser parent) {

            // Stream position relative to the mark; restore() puts it back through seek(), which
            // clamps.
            this.position        = parent.bytesRead();

            this.tokenBytes      = parent.tokenBytes;
            this.eventType       = parent.eventType;
            this.prevEventType   = parent.prevEventType;

            this.currentName     = parent.currentName;
            this.documentEnded   = parent.documentEnded;

            this.stackDepth      = parent.stackDepth;
            this.attrCount       = parent.attrCount;
            this.pendingPop      = parent.pendingPop;

            /**
             * Stack and attribute arrays: depths 0 to stackDepth, and a name and a value per
             * attribute. Text one level below a tag may sit where nameStack has no entry yet.
             */
            parent.nameStack    = growArray(parent.nameStack, stackDepth);
            this.nameStack      = new Object[stackDepth + 1];
            // System.arraycopy copies references, so the counter tables are shared and counts
            // changed after the marker stay changed on restore.
            System.arraycopy(parent.nameStack, 0, this.nameStack, 0, stackDepth + 1);

            this.positionTables = new Object[stackDepth + 1];
            System.arraycopy(parent.positionTables, 0, this.positionTables, 0, stackDepth + 1);

            this.attrPairs      = new Object[attrCount * 2];
            System.arraycopy(parent.attrPairs, 0, this.attrPairs, 0, attrCount * 2);
        }

        /**
         * Restore state of parser
         */
        public final void restore(WbxmlParser parent) throws IOException {
            parent.tokenBytes = this.tokenBytes;
            parent.eventType = this.eventType;
            parent.prevEventType = this.prevEventType;
            parent.currentName = this.currentName;
            parent.documentEnded = this.documentEnded;
            parent.stackDepth = this.stackDepth;
            parent.attrCount = this.attrCount;
            parent.pendingPop = this.pendingPop;

            /**
             * Stack and attribute arrays
             */
            System.arraycopy(this.nameStack,
                             0,
                             parent.nameStack,
                             0,
                             this.stackDepth + 1);

            // The parser's arrays only grow, so they are at least as long as the saved copies.
            System.arraycopy(this.positionTables,
                             0,
                             parent.positionTables,
                             0,
                             this.stackDepth + 1);

            System.arraycopy(this.attrPairs,
                             0,
                             parent.attrPairs,
                             0,
                             this.attrCount * 2);


            // The position is restored last; seek() is relative to the parser's current mark.
            parent.seek(position);
        }

    }




    //********************************************************************************
    //** Outer Class Accessors
    //********************************************************************************
    public static String getCurrentName(WbxmlParser parent){return parent.currentName;}
    //********************************************************************************

}
