/*
 * Exercises XmlCursor and XmlObject navigation over a small WBXML document built in setUp, and
 * also WbxmlParser on its own. The tests select children by index and by paths with wildcards,
 * parent steps and attributes. They also walk siblings, step into and out of a scope, write XML
 * back with escaping, and climb parents. Failed selections must return null and leave the cursor
 * where it was. Two parser tests set code pages and a marker directly on a WbxmlParser and call
 * nextToken by hand.
 */
package app.layout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import java.io.ByteArrayOutputStream;

import org.junit.Before;
import org.junit.Test;

/**
 * XmlCursor over <list n='x"y'><item id="a">one</item><item id="b">two &amp; x<sub/></item>
 * <other/></list>, encoded inline as WBXML with literal tag and attribute names.
 */
public class XmlCursorTest {

    /**
     * Rebuilt by setUp for each test, so cursor moves made in one test never reach another.
     */
    private XmlObject root;
    private XmlCursor cursor;

    /** Ints are single bytes, Strings their UTF-8 bytes. */
    private static byte[] bytes(Object... parts) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // ByteArrayOutputStream.write(int) keeps only the low eight bits, so integer parts above
        // 0x7F, such as 0xC4, go in as single bytes.
        for (Object part : parts) {
            if (part instanceof String) out.write(((String) part).getBytes("UTF-8"));
            else out.write(((Integer) part).intValue());
        }
        return out.toByteArray();
    }

    @Before
    public void setUp() throws Exception {
        byte[] doc = bytes(0x03, 0x01, 0x6A, 25, "list\0n\0item\0id\0other\0sub\0",
            0xC4, 0, 0x04, 5, 0x03, "x\"y\0", 0x01,              // <list n='x"y'>
            0xC4, 7, 0x04, 12, 0x03, "a\0", 0x01, 0x03, "one\0", 0x01,
            0xC4, 7, 0x04, 12, 0x03, "b\0", 0x01, 0x03, "two & x\0", 0x04, 21, 0x01,
            0x04, 15,                                          // <other/>
            0x01);                                             // </list>
        // The cursor starts on the root element, which the first test confirms by reading the name
        // list.
        root = new XmlObject(doc, -1, false);
        cursor = root.cursor;
    }

    @Test
    public void selectIndexAndFailedSelectionsLeaveTheCursor() {
        assertEquals("list", cursor.name);
        // selectIndex counts elements from zero within the current scope, so index 1 is the second
        // item, and the cursor moves onto it.
        assertEquals("item", cursor.selectIndex(1).getName());
        // The value is the element's text; the empty sub child adds nothing to it.
        assertEquals("two & x", cursor.getValue());
        assertEquals("element", cursor.getDataType());
        // The position is saved to prove that none of the failed selections below moves the
        // cursor.
        int at = cursor.getCurrentPointer();
        // The scope is the root's three children, so index 3 is past the end.
        assertNull(cursor.selectIndex(3));
        // item exists but has no child named nothing, so the whole path fails.
        assertNull(cursor.selectPath("item/nothing"));
        assertNull(cursor.selectPath("other/@id"));
        // Two parent steps climb above the root element, so the path fails.
        assertNull(cursor.selectPath("../.."));
        assertEquals(at, cursor.getCurrentPointer());
        assertEquals("item", cursor.name);
        // A second XmlObject over the same bytes at currentNode reads the selected node's id,
        // which shows it is still the second item.
        assertEquals("b", new XmlObject(cursor.document, cursor.currentNode, false).get("id"));
    }

    @Test
    public void selectPathStepsWildcardsParentsAndAttributes() {
        assertEquals("sub", ((XmlObject) cursor.selectPath("item/sub")).getName()); // 2nd item
        // The sub node's offset is kept so it can be compared with the wildcard path at the end.
        int sub = cursor.currentNode;
        // The parent step after sub lands on the item that holds it, which is the second item, as
        // the next check shows.
        assertEquals("item", ((XmlObject) cursor.selectPath("*/sub/..")).getName());
        assertEquals("b", cursor.getNode().get("id"));
        // The path resolves from the scope, not from the current item, so it returns the first
        // item's id a, as a String rather than an XmlObject.
        assertEquals("a", cursor.selectPath("item/@id"));
        // After an attribute step the cursor sits on the attribute itself, so its type, name,
        // value and full XML all describe id.
        assertEquals("attribute", cursor.getDataType());
        assertEquals("id", cursor.name);
        assertEquals("a", cursor.getValue());
        assertEquals("id=\"a\"", cursor.getFullXml());
        // A leading attribute step reads the root element's own attribute, and the quote inside
        // the value is kept as it is.
        assertEquals("x\"y", cursor.selectPath("@n"));
        assertEquals("sub", ((XmlObject) cursor.selectPath("*/*")).getName());
        assertEquals(sub, cursor.currentNode);
    }

    @Test
    public void nextAndPrevious() {
        cursor.selectIndex(0);
        // No element comes before the first item.
        assertNull(cursor.getPrevious());
        assertEquals("b", cursor.getNext().get("id"));
        assertEquals("other", cursor.getNext().getName());
        // At the last child getNext returns null, and the cursor stays on other.
        assertNull(cursor.getNext());
        assertEquals("other", cursor.name);
        // Stepping back from other reaches the second item.
        assertEquals("b", cursor.getPrevious().get("id"));
    }

    @Test
    public void stepInAndOutChangeTheScope() {
        cursor.selectIndex(1);
        // stepIn makes the selected item the scope, so indexes and attribute paths now count from
        // it.
        cursor.stepIn();
        assertEquals("sub", cursor.selectIndex(0).getName());
        // The item has a single child element, so index 1 fails.
        assertNull(cursor.selectIndex(1));
        assertEquals("b", cursor.selectPath("@id"));
        cursor.stepOut();
        // stepOut returns to the previous scope and reselects the item as an element.
        assertEquals("element", cursor.getDataType());
        assertEquals("b", cursor.getNode().get("id"));
        assertEquals("other", cursor.selectIndex(2).getName());
        cursor.stepOut();                                    // already at the first scope
        // Stepping out of the first scope changes nothing, so the cursor stays on other.
        assertEquals("other", cursor.name);
    }

    @Test
    public void writesXmlBack() {
        // The quote in the root's attribute is written as &quot; and the ampersand in text as
        // &amp;, and empty elements are written self-closed.
        assertEquals("<list n=\"x&quot;y\"><item id=\"a\">one</item>"
            + "<item id=\"b\">two &amp; x<sub/></item><other/></list>", cursor.getFullXml());
        cursor.selectIndex(1);
        // getInnerXml writes the item's text and children but not its own tags.
        assertEquals("two &amp; x<sub/>", cursor.getInnerXml());
        // The empty other element has no inner XML, and the main cursor has moved onto it as well,
        // as the next check shows.
        assertEquals("", cursor.selectIndex(2).cursor.getInnerXml());
        assertEquals("<other/>", cursor.getFullXml());
    }

    @Test
    public void parentClimbsToTheRoot() {
        XmlObject sub = (XmlObject) cursor.selectPath("item/sub");
        // parent climbs from the sub node to the second item.
        XmlObject item = sub.parent();
        assertEquals("b", item.get("id"));
        assertEquals("list", item.parent().getName());
        // The root's parent is the root itself, so climbing stops there.
        assertSame(root, root.parent());
        // Climbing with parent leaves the sub object's cursor on sub.
        assertEquals("sub", sub.cursor.name);
    }

    @Test
    public void stringTableAndOpaqueTokensInContentAndValues() throws Exception {
        // <r><a k="v OPAQUE w">STR_T(s) OPAQUE t</a><b>OPAQUE u</b></r>
        XmlObject r = new XmlObject(bytes(0x03, 0x01, 0x6A, 10, "r\0a\0b\0k\0s\0", 0x44, 0,
            0xC4, 2, 0x04, 6, 0x03, "v\0", 0xC3, 1, 0x7F, 0x03, "w\0", 0x01,
            0x83, 8, 0xC3, 1, 0x7F, 0x03, "t\0", 0x01,
            0x44, 4, 0xC3, 1, 0x7F, 0x03, "u\0", 0x01, 0x01), -1, false);
        // Opaque data adds nothing to an attribute value or to text, and a string-table reference
        // is read in the same way as inline text.
        XmlObject a = (XmlObject) r.get("a");
        assertEquals("vw", a.get("k"));
        assertEquals("st", a.get("nodeText"));
        assertEquals("u", ((XmlObject) r.get("b")).get("nodeText"));
        // The count 2 matches r's two child elements, a and b.
        assertEquals(2, r.size());
    }

    @Test
    public void switchPageInTagStateChangesTagNames() throws Exception {
        WbxmlParser p = new WbxmlParser(bytes(0x03, 0x01, 0x6A, 0, 0x45, 0x00, 0x01, 0x05, 0x01));
        // Each code page holds three tables, and index 0 is the tag table, which tagTable must
        // point at before the first token.
        p.codePages = new String[][][] {{{"r"}, {}, {}}, {{"q"}, {}, {}}};
        p.tagTable = p.codePages[0][0];
        p.nextToken();
        assertEquals("r", p.getName());
        p.nextToken();
        // After the page switch the second page's tag table is in use, so the same tag reads as q.
        assertEquals("q", p.getName());
    }

    @Test
    public void markerRestoresTheCurrentTagAndAllItsAttributes() throws Exception {
        // <r><a x="1" y="2"/><b x="3" y="4"/></r>
        WbxmlParser p = new WbxmlParser(bytes(0x03, 0x01, 0x6A, 10, "r\0a\0b\0x\0y\0", 0x44, 0,
            0x84, 2, 0x04, 6, 0x03, "1\0", 0x04, 8, 0x03, "2\0", 0x01,
            0x84, 4, 0x04, 6, 0x03, "3\0", 0x04, 8, 0x03, "4\0", 0x01, 0x01));
        // Two tokens reach the a tag, and the marker saved there is restored after two more tokens
        // have moved on to b.
        p.nextToken();
        p.nextToken();
        p.installMarker();
        p.nextToken();
        p.nextToken();
        p.restoreMarker();
        // Restoring brings back every attribute of a, not only the first one, so y reads 2 again.
        assertEquals("2", p.getAttributeValue("y"));
        // Parsing resumes right after a: the next token still names a, and the one after it
        // reaches b.
        assertEquals(3, p.nextToken());
        assertEquals("a", p.getName());
        assertEquals(2, p.nextToken());
        assertEquals("b", p.getName());
    }
}
