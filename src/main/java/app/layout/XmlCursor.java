package app.layout;

import com.elravan.mjx.core.CoreException;
import com.elravan.mjx.core.Frame;

import java.io.IOException;

/**
 * A movable position inside the WBXML document of an XmlObject, used by the XML opcodes.
 * Nodes are token offsets in the form WbxmlParser.resumeAt() takes. Selections are made
 * relative to the scope (stepIn/stepOut); moves are relative to the current node. A selection
 * that finds nothing returns null and leaves the cursor unchanged.
 */
public final class XmlCursor {

    /** The inflated document bytes, shared with the XmlObject's reader. */
    public byte[] document;
    /** Offset of the current element; with an attribute selected, of the element owning it. */
    public int currentNode;
    /** Name of the current element, or of the selected attribute. */
    public String name;

    /** Parser shared with the owning XmlObject; every read starts with resumeAt(). */
    private final WbxmlParser reader;
    /** Selected attribute name, or null when an element is selected. */
    private String attribute = null;
    /** Element that selections are relative to, and the scopes stepIn() saved. */
    private int scope;
    private int[] scopes = new int[4];
    private int scopeCount = 0;

    /** Creates a cursor at the given node, which is also its scope. */
    public XmlCursor(WbxmlParser reader, int node) {
        this.reader   = reader;
        this.document = reader.byteArray;
        this.scope    = this.currentNode = node;
        // Read now because opcode 132 reads the field directly. An unreadable body leaves it
        // null; the reads that follow report the error.
        try {
            name = read(node, null);
        } catch (CoreException e) {
            name = null;
        }
    }

    /** Selects the index-th child element of the scope. */
    public XmlObject selectIndex(int index) {
        int[] kids = children(scope);
        return (index >= 0 && index < kids.length) ? select(kids[index]) : null;
    }

    /**
     * Selects by a path relative to the scope: steps are names, * (any element), .. (parent) or
     * ., separated by /; a final @name selects an attribute and returns its value.
     */
    public Object selectPath(String path) {
        String attr = null;
        int at = path.lastIndexOf('/') + 1;
        if (path.startsWith("@", at)) {
            attr = path.substring(at + 1);
            path = path.substring(0, at);
        }
        int node = find(scope, path);
        if (node < 0) return null;
        if (attr == null) return select(node);
        String value = read(node, attr);
        if (value != null) {
            currentNode = node;
            attribute   = name = attr;
        }
        return value;
    }

    /** Moves to the previous sibling element of the current node. */
    public XmlObject getPrevious() {
        return sibling(-1);
    }

    /** Moves to the next sibling element of the current node. */
    public XmlObject getNext() {
        return sibling(1);
    }

    /** Makes the current element the scope; stepOut() returns to the previous one. */
    public void stepIn() {
        scopes = grow(scopes, scopeCount);
        scopes[scopeCount++] = scope;
        scope = currentNode;
        select(currentNode);
    }

    /** Restores the previous scope, selecting the element left; nothing at the first scope. */
    public void stepOut() {
        if (scopeCount > 0) {
            int left = scope;
            scope = scopes[--scopeCount];
            select(left);
        }
    }

    public XmlObject getNode() {
        return new XmlObject(document, currentNode, false);
    }

    /** The selected attribute's value, or the text directly inside the element ("" if none). */
    public String getValue() {
        if (attribute != null) return read(currentNode, attribute);
        StringBuffer text = new StringBuffer();
        try {
            reader.resumeAt(currentNode);
            // The element is at depth 0 and its own text at 1; the parser reports END_DOCUMENT
            // once the element closes.
            while (reader.nextToken() != 1) {
                if (reader.eventType == 4 && reader.getDepth() == 1 && reader.getText() != null) {
                    text.append(reader.getText());
                }
            }
        } catch (IOException e) { throw fail(e); }
        return text.toString();
    }

    public String getInnerXml() {
        return xml(false);
    }

    public String getFullXml() {
        return xml(true);
    }

    /** Offset of the current node; the frame wraps the int in a JSNumber. */
    public int getCurrentPointer() {
        return currentNode;
    }

    /** The attribute value, or the element as the object XmlObject's toObject() builds. */
    public Object getData() {
        if (attribute != null) return getValue();
        Frame scratch = new Frame(null, null, null);
        getNode().invoke("toObject", null, scratch);
        return scratch.pop();
    }

    public String getDataType() {
        return (attribute != null) ? "attribute" : "element";
    }

    /** Offset of the element enclosing node, or -1 for the root (or an unknown offset). */
    int parentOf(int node) {
        int[] open = new int[8];
        try {
            reader.resumeAt(0);
            // Scans from the document start, keeping the open start tag at each depth.
            for (; reader.eventType != 1; reader.nextToken()) {
                if (reader.eventType == 2) {
                    int d = reader.getDepth();
                    if (reader.tokenBytes == node) return (d > 0) ? open[d - 1] : -1;
                    open = grow(open, d);
                    open[d] = reader.tokenBytes;
                }
            }
        } catch (IOException e) { throw fail(e); }
        return -1;
    }

    /** Offsets of the child elements of node, in document order. */
    private int[] children(int node) {
        int[] kids = new int[8];
        int n = 0;
        try {
            reader.resumeAt(node);
            // nextAtDepth finds the first child; skipElement then steps from sibling to sibling.
            for (int ev = reader.nextAtDepth(); ev == 2; ev = reader.skipElement()) {
                kids = grow(kids, n);
                kids[n++] = reader.tokenBytes;
            }
        } catch (IOException e) { throw fail(e); }
        int[] out = new int[n];
        System.arraycopy(kids, 0, out, 0, n);
        return out;
    }

    /** First element matching path from node, trying every matching child in turn; -1 if none. */
    private int find(int node, String path) {
        if (path.length() == 0) return node;
        int slash = path.indexOf('/');
        String step = (slash < 0) ? path : path.substring(0, slash);
        String rest = (slash < 0) ? "" : path.substring(slash + 1);
        if (step.equals("..")) {
            int parent = parentOf(node);
            return (parent < 0) ? -1 : find(parent, rest);
        }
        if (step.length() == 0 || step.equals(".")) return find(node, rest);
        int[] kids = children(node);
        for (int i = 0; i < kids.length; i++) {
            if (step.equals("*") || step.equals(read(kids[i], null))) {
                int found = find(kids[i], rest);
                if (found >= 0) return found;
            }
        }
        return -1;
    }

    private XmlObject sibling(int delta) {
        int parent = parentOf(currentNode);
        int[] kids = (parent < 0) ? new int[0] : children(parent);
        for (int i = 0; i < kids.length; i++) {
            if (kids[i] == currentNode) {
                i += delta;
                return (i >= 0 && i < kids.length) ? select(kids[i]) : null;
            }
        }
        return null;
    }

    private XmlObject select(int node) {
        name        = read(node, null);
        currentNode = node;
        attribute   = null;
        return new XmlObject(document, node, false);
    }

    /** The element's name, or with attr given that attribute's value (null if absent). */
    private String read(int node, String attr) {
        try {
            reader.resumeAt(node);
            return (attr == null) ? reader.getName() : reader.getAttributeValue(attr);
        } catch (IOException e) { throw fail(e); }
    }

    /**
     * Writes the current element back as XML, with (full) or without its own tags. An attribute
     * gives name="value", or just its value.
     */
    private String xml(boolean full) {
        StringBuffer out = new StringBuffer();
        if (attribute != null) {
            if (full) out.append(attribute).append("=\"");
            escape(out, getValue(), full);
            if (full) out.append('"');
            return out.toString();
        }
        try {
            reader.resumeAt(currentNode);
            // A start tag stays open until the next token shows whether it is empty (<a/>).
            boolean open = false;
            for (; reader.eventType != 1; reader.nextToken()) {
                int ev = reader.eventType;
                // Depth 0 holds the element's own tags; an event without a name or text is skipped.
                if ((!full && reader.getDepth() == 0) || WbxmlParser.getCurrentName(reader) == null) {
                    continue;
                }
                if (open) out.append((ev == 3) ? "/>" : ">");
                if (ev == 2) {
                    out.append('<').append(reader.getName());
                    for (int i = 0; i < reader.getAttributeCount(); i++) {
                        out.append(' ').append(reader.getAttributeName(i)).append("=\"");
                        escape(out, reader.getAttributeValueAt(i), true);
                        out.append('"');
                    }
                } else if (ev == 3 && !open) {
                    out.append("</").append(reader.getName()).append('>');
                } else if (ev == 4) {
                    escape(out, reader.getText(), false);
                }
                open = (ev == 2);
            }
        } catch (IOException e) { throw fail(e); }
        return out.toString();
    }

    private static void escape(StringBuffer out, String text, boolean quotes) {
        for (int i = 0; text != null && i < text.length(); i++) {
            char c = text.charAt(i);
            switch (c) {
            case '&': out.append("&amp;"); break;
            case '<': out.append("&lt;"); break;
            case '>': out.append("&gt;"); break;
            case '"': out.append(quotes ? "&quot;" : "\""); break;
            default:  out.append(c);
            }
        }
    }

    /** Returns a copy twice as long when index would fall outside the array. */
    private static int[] grow(int[] in, int index) {
        if (index < in.length) return in;
        int[] out = new int[index * 2];
        System.arraycopy(in, 0, out, 0, in.length);
        return out;
    }

    private CoreException fail(IOException e) {
        return new CoreException("Xml cursor failed reading the document", e);
    }
}
