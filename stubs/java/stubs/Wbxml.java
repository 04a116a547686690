// Stand-in for the gateway's XML compiler: XML text -> WBXML in the dialect app.layout.WbxmlParser reads.
// Header 03 01 6A (version 1.3, public id 1, UTF-8), varint string-table length, the table (tag and
// attribute names, UTF-8, NUL-terminated), then the body: a tag is LITERAL 0x04 | 0x80 (has attributes)
// | 0x40 (has content) + varint name offset; an attribute is LITERAL 0x04 + varint name offset + inline
// string value (0x03 text 00); the attribute list and every tag with content end with END 0x01;
// text is an inline string 0x03 text 00. Whitespace-only text is dropped; comments and PIs too.
package stubs;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.xml.sax.helpers.DefaultHandler;

public final class Wbxml {
    private final Map<String, Integer> names = new LinkedHashMap<>();
    private final ByteArrayOutputStream table = new ByteArrayOutputStream();
    private final ByteArrayOutputStream body = new ByteArrayOutputStream();

    private Wbxml() {}

    public static byte[] encode(String xml) {
        return encode(xml.getBytes(StandardCharsets.UTF_8));
    }

    /** Encodes an XML document; throws IllegalArgumentException if it does not parse. */
    public static byte[] encode(byte[] xml) {
        Document doc;
        try {
            DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
            f.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
            f.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            f.setCoalescing(true);
            f.setIgnoringComments(true);
            DocumentBuilder b = f.newDocumentBuilder();
            b.setErrorHandler(new DefaultHandler()); // throw on fatal errors without printing them
            doc = b.parse(new ByteArrayInputStream(xml));
        } catch (Exception e) {
            throw new IllegalArgumentException("XML does not parse: " + e.getMessage(), e);
        }
        doc.getDocumentElement().normalize();
        Wbxml w = new Wbxml();
        w.element(doc.getDocumentElement());
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(0x03);
        out.write(0x01);
        out.write(0x6A);
        Assembler.varint(out, w.table.size());
        out.write(w.table.toByteArray(), 0, w.table.size());
        out.write(w.body.toByteArray(), 0, w.body.size());
        return out.toByteArray();
    }

    private void element(Element e) {
        List<Node> content = new ArrayList<>();
        for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n.getNodeType() == Node.ELEMENT_NODE) content.add(n);
            else if ((n.getNodeType() == Node.TEXT_NODE || n.getNodeType() == Node.CDATA_SECTION_NODE)
                    && !n.getNodeValue().trim().isEmpty()) content.add(n);
        }
        NamedNodeMap attrs = e.getAttributes();
        body.write(0x04 | (attrs.getLength() > 0 ? 0x80 : 0) | (content.isEmpty() ? 0 : 0x40));
        Assembler.varint(body, name(e.getTagName()));
        if (attrs.getLength() > 0) {
            for (int i = 0; i < attrs.getLength(); i++) {
                body.write(0x04);
                Assembler.varint(body, name(attrs.item(i).getNodeName()));
                inline(attrs.item(i).getNodeValue());
            }
            body.write(0x01);
        }
        for (Node n : content) {
            if (n instanceof Element) element((Element) n);
            else inline(n.getNodeValue());
        }
        if (!content.isEmpty()) body.write(0x01);
    }

    private void inline(String text) {
        byte[] b = text.getBytes(StandardCharsets.UTF_8);
        body.write(0x03);
        body.write(b, 0, b.length);
        body.write(0);
    }

    private int name(String name) {
        Integer off = names.get(name);
        if (off == null) {
            names.put(name, off = table.size());
            byte[] b = name.getBytes(StandardCharsets.UTF_8);
            table.write(b, 0, b.length);
            table.write(0);
        }
        return off;
    }
}
