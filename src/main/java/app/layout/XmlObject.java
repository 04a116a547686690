package app.layout;

import com.elravan.mjx.component.Bindable;
import com.elravan.mjx.component.Indexable;
import com.elravan.mjx.component.Prototypeable;
import com.elravan.mjx.component.Scriptable;
import com.elravan.mjx.core.CoreException;
import com.elravan.mjx.core.Frame;
import com.elravan.mjx.core.types.JSArray;
import com.elravan.mjx.core.types.JSObject;
import com.elravan.mjx.util.GZip;
import com.elravan.mjx.util.List;

import java.io.IOException;
import java.util.Stack;

/**
 * A node view over a WbxmlParser. Every read first seeks to offset, so earlier reads never shift
 * the node being read.
 */
public final
class XmlObject
  implements Scriptable, Indexable, Prototypeable
{
  /** The reader associated with this xml object.
   * The reader maintains state, so this Xml object
   * should reflect that state.
   */
  public WbxmlParser reader = null;

  /** The token offset of this xml object's node.
   */
  public int offset = -1;

  /** The cursor the XML opcodes move, created by load() at this object's node.
   */
  public XmlCursor cursor = null;

  //---
  public
  XmlObject()
  {
  }

  //---
  public
  XmlObject(final byte[] xml,
            final int offset,
            final boolean zipped)
  {
    // Each instance gets its own parser, while child nodes share the same byte array.
    load(xml, offset, zipped);
  }

  //---
  private void
  load(final byte[] xml,
       final int offset,
       boolean zipped)
  {
    try {
      byte[] xmlbuf = xml;

      if (zipped) {
        xmlbuf = GZip.inflate(xml);
      }
      reader = new WbxmlParser(xmlbuf);
      // An offset of -1 means the start of the data.
      if (offset == -1) {
        this.offset = 0;
      } else {
        this.offset = offset;
      }
      cursor = new XmlCursor(reader, this.offset);
    }
    catch (IOException e) {
      throw new CoreException("Failed to initialize XMLObject", e);
    }
  }

  //---
  public final void
  initialize(final List params)
  {
    // A script argument must be a gzip-compressed byte[]. With no arguments, reader stays null.
    if (params.size() > 0) {
      load((byte[])params.get(0), -1, true);
    }
  }

  //---
  public final void
  initialize(final Prototypeable prototype)
  {
    final XmlObject proto = (XmlObject)prototype;
    // Loads the prototype's data and position into this object, without inflating again.
    load(proto.reader.byteArray, proto.offset, false);
  }

  //---
  public final Object
  get(final String field)
  {
    try {
      Object result = null;

      seek();

      switch (field.hashCode()) {

      case 1122880429: //-- "nodeName".hashCode()
        return reader.getName();

      case 1123063375: //-- "nodeText".hashCode()
        return readText();

      // This key returns null without scanning.
      case 108404047:
        //-- Undefined
        break;

      default:
        /*-------------------------------------------------------------------*
         * The basic algorithm is to store the first matching attribute,
         * and then scan all the following siblings of the depth that match.
         *-------------------------------------------------------------------*/
        result = reader.getAttributeValue(field);

        // An attribute wins over child elements of the same name. Matching children give one
        // XmlObject, or a JSArray in document order for two or more, or null for none.
        if (result == null) {
          if (reader.nextAtDepth() == 2) { //-- start tag
            do {
              if (reader.getName().equals(field)) {
                if (result == null) {
                  result = new XmlObject(reader.byteArray, reader.tokenBytes, false);
                }
                else if (result instanceof XmlObject) {
                  Object o = result;
                  result = new JSArray();
                  ((JSArray)result).push(o);
                  ((JSArray)result).push(new XmlObject(reader.byteArray, reader.tokenBytes, false));
                }
                else if (result instanceof JSArray) {
                  ((JSArray)result).push(new XmlObject(reader.byteArray, reader.tokenBytes, false));
                }
              }

            }while (reader.skipElement() == 2);
          }
        }
      }

      return result;
    }
    catch (IOException e) {
      throw new CoreException("Error reading Node", e);
    }
  }

  //---
  public final void
  set(final String field, final Object value)
  {
    //-- Setting is not supported.
  }

  //---
  public final void
  set(final int index, final Object value)
  {
    //-- Setting is not supported.
  }

  //--- Retreive an element specified by index based on child node tag counts
  // not text nodes.
  public final Object
  get(int index)
  {
    try {
      seek();

      int i=0;
      for (int ev = reader.nextAtDepth(); ev == 2; ev = reader.skipElement()) { //-- start tag
        // Only start tags are counted. A negative or too-large index returns null.
        if (i == index) {
          return new XmlObject(reader.byteArray, reader.tokenBytes, false);
        }
        i++;
      }

      return null;
    }
    catch (IOException e) {
      throw new CoreException("Error while reading Xml["+index+"]", e);
    }
  }

  //--- The size of the Wbxml contents at the seeked location.
  public final int
  size()
  {
    int s = 0;

    try {
      seek();

      // Counts child start tags by scanning them all on every call.
      for (int ev = reader.nextAtDepth(); ev == 2; ev = reader.skipElement()) { //-- start tag
        s++;
      }

      return s;
    }
    catch (IOException e) {
      throw new CoreException("method size() failed on Xml object.");
    }
  }

  //--- The enclosing element, or this object itself at the root.
  public final XmlObject
  parent()
  {
    int parent = cursor.parentOf(offset);
    return (parent < 0) ? this : new XmlObject(reader.byteArray, parent, false);
  }

  //--- Create a new Xml object sharing data, detached copy unseeked to current offset.
  public final XmlObject detach()
   { return new XmlObject(reader.byteArray, -1, false);
  }

  //---
  public final void
  invoke(final String     meth,
         final List       args,
               Frame      frame)
  {
    try {
      if (meth.equals("text")) {
        frame.push(readText());
      }
      else if (meth.equals("toObject")) {
        seek();
        frame.push(toObject());
      }
      else if ( meth.equals("reset"))
      {
        seek();
      }
      else {
        // Any method other than text, toObject or reset throws.
        throw new CoreException(meth+"() method not supported by then Xml Object");
      }
    }
    catch (IOException e) {
      throw new CoreException("Error reseting Wbxml before reading Node", e);
    }
  }

  //---Private Methods
  private String
  readText()
    throws IOException
  {
    seek();

    StringBuffer text = null;
    // Text is read only if the first token after seeking is text. Consecutive text tokens are
    // joined, and null is returned when there are none.
    if (reader.nextToken() == 4) { //-- text
      while( hasText())
      {  if (text == null)
         {  text = new StringBuffer();
         }
         text.append(reader.getText());
         reader.nextToken();
      }
    }

    if (text == null) {
      return null;
    }
    else {
      return text.toString();
    }
  }

  //--- Return true if this node has text.
  private boolean
  hasText()
    throws IOException
  { if ((reader.eventType == 4) &&
        (reader.getText() != null))
    {  return true;
    }
    else
    {  return false;
    }
  }

  //---
  private void
  seek()
    throws IOException
  {
    reader.resumeAt(offset);
  }

  //--- The the values of this Object as a nested bindable.
  private Object
  toObject()
  {
    Bindable xmlTree = null;
    Stack stack = new Stack();

    try {
      seek();

      while (reader.eventType != 1) { //-- end of document
        switch (reader.eventType) {

        case 2: { //-- start tag
          String fieldname = reader.getName();

          // The first start tag becomes the root object. Its tag name is not stored, but its
          // attributes become fields.
          if (xmlTree == null) {
            xmlTree = new JSObject();
            stack.push(xmlTree);
          }
          // This is not the first time weve seen this Tag...
          // contains...
          else if (xmlTree.get(fieldname) != null) {
            Object field = xmlTree.get(fieldname);

            // A repeated tag, or a tag named as an attribute or the text, turns the existing value
            // into an Array. For example, three b children give b as an Array of three objects.
            if (!(field instanceof List)) {
              List list = new JSArray();
              list.push(field);
              xmlTree.set(fieldname, list);

              xmlTree = new JSObject();
              list.push(xmlTree);

              stack.push(xmlTree);
            }
            else if (field instanceof List) {
              xmlTree = new JSObject();
              ((List)field).push(xmlTree);

              stack.push(xmlTree);
            }
          }
          // This is the first time we seen this tag.
          // This tag contains an object...
          else {
            JSObject next = new JSObject();
            xmlTree.set(fieldname, next);

            xmlTree = next;

            stack.push(xmlTree);
          }

          //--Set the attributes of this TAG
          for (int i=0;i< reader.getAttributeCount();i++) {
            // Attributes are set on whichever object is current for this tag.
            xmlTree.set(reader.getAttributeName(i), reader.getAttributeValueAt(i));
          }
        }
        break;

        case 4: //-- text
          String value = reader.getText();
          // Whitespace-only text is skipped. Other text is stored untrimmed under "text".
          if ((value != null) && !value.trim().equals("")) {
            xmlTree.set("text", reader.getText());
          }
          break;

        case 3: //-- end tag
          // Guarded so an end tag with no open object does not pop an empty stack.
          if (!stack.isEmpty()) {
            stack.pop();
            // The root's END leaves the root as the result.
            if (!stack.isEmpty()) {
              xmlTree = (Bindable)stack.peek();
            }
          }
          break;

        //-- Don't really care about anything else.
        }
        reader.nextToken();
      }

      return xmlTree;
    }
    catch (IOException e) {
      throw new CoreException("Failed to reset XML", e);
    }
  }

  //---
  public final String
  toString()
  {
    try {
      seek();
      StringBuffer buff = new StringBuffer();

      buff.append("{"+offset+"}");

      buff.append(reader);

      return buff.toString();
    }
    catch (IOException e) {
      e.printStackTrace();
      // Falls back to the offset alone if seeking fails.
      return "Xml<"+offset+">";
    }

  }

  //---
  public final Object
  getName()
  {
    try {
      seek();
      return reader.getName();
    }
    catch (IOException e) {
      throw new CoreException("Xml.getName() failed.", e);
    }
  }
}
