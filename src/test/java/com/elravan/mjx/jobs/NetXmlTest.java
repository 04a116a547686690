/*
 * Builds one compact listing, expands it with NetKit.l and starts a single Harness that serves
 * three files, so the tests only wait for the console lines the listing prints. The listing first
 * starts eight requests for big.xml whose onLoaded handler prints that document's root name. It
 * then fetches doc.xml, reads its fields, indexes and toObject form, builds further Xml values,
 * and walks it with the cursor opcodes. Finally it calls an unknown method, which goes to the gerr
 * handler stored as onError. All tests share the harness, so their order does not matter.
 */
package com.elravan.mjx.jobs;

import static com.elravan.mjx.jobs.NetKit.l;
import static com.elravan.mjx.jobs.NetKit.open;
import static com.elravan.mjx.jobs.NetKit.print;
import static com.elravan.mjx.jobs.NetKit.send;

import com.elravan.mjx.Harness;

import org.junit.BeforeClass;
import org.junit.Test;

/** Jobs 31-32: an XML document from the origin through responseXML, new Xml() and the cursor opcodes. */
public class NetXmlTest {
    /**
     * Started once in start and read by every test.
     */
    private static Harness h;

    /**
     * Root list with attributes n and m, items with ids a and b (b holding an empty sub with
     * k="v"), then an other element; each expected line below is read off this text.
     */
    private static final String DOC = "<list n=\"x\" m=\"y\">\n <item id=\"a\">one</item>\n"
        + " <item id=\"b\">two<sub k=\"v\"/></item>\n <other>text</other>\n</list>\n";

    /**
     * A root r with 3000 i children; the big handler prints the root name three times, so each
     * load yields the line "big r r r".
     */
    private static String big() {
        StringBuilder b = new StringBuilder("<r>");
        for (int i = 0; i < 3000; i++) {
            b.append("<i a=\"").append(i).append("\">text ").append(i).append("</i>");
        }
        return b.append("</r>").toString();
    }

    /**
     * The main code runs straight through and stops at the first end; ctor, big and gerr are
     * labels reached only as functions.
     */
    private static String listing() {
        StringBuilder b = new StringBuilder("func gerr|store 'onError'|");
        // GZip: eight documents inflated at once by the request pool's threads
        for (int i = 0; i < 8; i++) {
            // Each request gets its own variable and the big handler, and is opened with a third
            // argument true, unlike the two-argument open helper.
            b.append("new 'HttpRequest' 0|store 'b" + i + "'|load 'b" + i + "'|func big|set 'onLoaded'|load 'b" + i
                + "'|str 'GET'|str 'big.xml'|true|call 'open' 3|" + send("b" + i));
        }
        // The doc.xml request has no third argument, so responseXML is read right after send and
        // kept in x for everything below.
        return b.append(open("r", "GET", "doc.xml")).append(send("r")).append("load 'r'|get 'responseXML'|store 'x'|")
            .append(print("xml", "load 'x'|get 'nodeName'", "load 'x'|get 'n'", "load 'x'|get 'other'|get 'nodeText'",
                "load 'x'|get 'item'|get 'length'", "load 'x'|get 'item'|int 1|getidx|get 'id'",
                "load 'x'|int 0|getidx|call 'text' 0", "load 'x'|get 'nothere'"))
            // xml[i] and size (Array concat reads both)
            .append("new 'Array' 0|store 'all'|load 'all'|load 'x'|call 'concat' 1|")
            .append(print("index", "load 'x'|int 1|getidx|get 'id'", "load 'x'|int 2|getidx|get 'nodeName'",
                "load 'all'|get 'length'"))
            .append("load 'x'|call 'toObject' 0|store 'o'|")
            .append(print("object", "load 'o'|get 'n'", "load 'o'|get 'other'|get 'text'", "load 'o'|get 'item'|get 'length'",
                "load 'o'|get 'item'|int 1|getidx|get 'id'", "load 'o'|get 'item'|int 0|getidx|get 'text'"))
            .append("load 'x'|call 'reset' 0|str 'Xml'|load 'r'|get 'response'|new 'Xml' 1|store 'y'|")
            .append("func ctor|store 'F'|load 'F'|load 'x'|int 1|getidx|set 'prototype'|new 'F' 0|store 'z'|")
            .append(print("made", "load 'y'|get 'nodeName'", "load 'y'|get 'm'", "load 'z'|get 'nodeName'", "load 'z'|get 'id'"))
            // 32: the cursor, with the document as this
            .append("load 'x'|setthis|")
            .append(print("c1", "xname", "xindex 1|get 'id'", "xname", "xvalue", "xinner", "xtype", "xpointer"))
            .append(print("c2", "xfull", "xdata|get 'text'"))
            .append(print("c3", "xprev|get 'id'", "xvalue", "xnext|get 'id'", "xnext|get 'nodeName'", "xnext", "xname"))
            .append(print("c4", "xpath 'item/@id'", "xtype", "xname", "xvalue", "xfull", "xdata"))
            .append(print("c5", "xpath 'item/sub'|get 'nodeName'", "xpath '*/sub/@k'", "xpath 'nope'", "xname"))
            .append("xindex 1|pop|xin|")
            .append(print("c6", "xindex 0|get 'nodeName'", "xpath '../other'|get 'nodeName'"))
            .append("xout|")
            .append(print("c7", "xname", "xclone|get 'id'"))
            .append("xindex 2|setthis|xparent|")
            .append(print("c8", "xname", "this|get 'nodeName'"))
            // toObject: an attribute and a child element of the same name
            .append(open("s", "GET", "same.xml")).append(send("s")).append("load 's'|get 'responseXML'|call 'toObject' 0|store 'p'|")
            .append(print("same", "load 'p'|get 'a'|get 'x'|int 0|getidx", "load 'p'|get 'a'|get 'x'|int 1|getidx|get 'k'",
                "load 'p'|get 'a'|get 'y'|get 'text'"))
            .append("load 'x'|call 'bogus' 0|str 'not reached'|print|end|ctor:|end|")
            .append("big:|").append(print("big", "this|get 'responseXML'|get 'nodeName'", "this|get 'responseXML'|get 'nodeName'",
                "this|get 'responseXML'|get 'nodeName'")).append("end|")
            .append("gerr:|").append(print("global", "args|int 0|getidx|get 'label'")).append("end").toString();
    }

    /**
     * In same.xml, element a has both an attribute x and a child x, which is the case the "same"
     * line checks.
     */
    @BeforeClass
    public static void start() throws Exception {
        h = Harness.withListing(l(listing())).file("doc.xml", DOC).file("big.xml", big())
            .file("same.xml", "<r><a x=\"1\"><x k=\"2\"/><y>u</y></a><b/></r>").start();
    }

    @Test
    public void job31FieldsAndMethods() {
        // xml[0].text() is one, and a missing member reads as Undefined rather than failing.
        h.waitFor("xml list x text 2 b one Undefined");
        // Concat of x into an empty Array gives 3 entries, one per child element (item, item,
        // other).
        h.waitFor("index b other 3");
        h.waitFor("object x text 2 b one");
        // y is parsed from the response text, and z comes from a constructor whose prototype is
        // x[1], so it reads item and b.
        h.waitFor("made list y item b");
        // toObject keeps both: a.x[0] is the attribute value 1, and a.x[1] is the child element,
        // whose k is 2.
        h.waitFor("same 1 2 u");
    }

    @Test
    public void job31UnknownMethodReachesMobletError() {
        // The onError line starts with "global [", so the error label opens with a bracket.
        h.waitFor("global [");
        h.waitFor("bogus() method not supported by then Xml Object");
    }

    @Test
    public void job32CursorOpcodes() {
        // xindex 1 moves the cursor, so the second xname already reads item, and its value, inner
        // text and type follow.
        h.waitFor("c1 list b item two two<sub k=\"v\"/> element 27");
        h.waitFor("c2 <item id=\"b\">two<sub k=\"v\"/></item> two");
        // After stepping to other, one more xnext gives Undefined, and the cursor stays on other.
        h.waitFor("c3 a one b other Undefined other");
        // The xpath to item/@id puts the cursor on attribute id of item a.
        h.waitFor("c4 a attribute id a id=\"a\" a");
        h.waitFor("c5 sub v Undefined k");
        // After xin into item b, index 0 is its sub and ../other climbs out to the sibling.
        h.waitFor("c6 sub other");
        h.waitFor("c7 item b");
        h.waitFor("c8 list list");
    }

    @Test
    public void gzipInflatesOneDocumentAtATime() {
        // Passes once eight exact "big r r r" lines are counted. The console is read under its own
        // lock, since the requests print from other threads.
        h.waitUntil("eight big documents", () -> {
            synchronized (h.console) {
                return h.console.stream().filter(s -> s.equals("big r r r")).count() == 8;
            }
        });
    }
}
