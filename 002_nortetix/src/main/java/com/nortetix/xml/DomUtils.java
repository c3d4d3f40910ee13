/*
 * Reads direct child elements and their text from a DOM tree, and serializes nodes to strings.
 * getChildText takes the text of the first matching direct child, found through the lazy iterator
 * from getChildElements. By default it also compares that text with the first descendant match
 * from getRecursiveChildText, and logs any mismatch with the serialized XML. dumpXml uses the
 * document's DOM Load and Save implementation.
 */
package com.nortetix.xml;

import com.nortetix.shared.Bool;

import java.util.Collections;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.jetbrains.annotations.Nullable;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.ls.DOMImplementationLS;
import org.w3c.dom.ls.LSSerializer;

public class DomUtils {
  private static final Logger log = Logger.getLogger(DomUtils.class.getName());

  /**
   * Searches all descendants in document order, so a nested grandchild can be returned; null when
   * nothing matches.
   */
  public static String getRecursiveChildText(Element xml, String childTag) {
    NodeList nodeList = xml.getElementsByTagName(childTag);
    if (nodeList.getLength() == 0) {
      return null;
    }
    return nodeList.item(0).getTextContent();
  }

  public static String getChildText(@Nullable Element xml, String childTag) {
    return getChildText(xml, childTag, true);
  }

  public static String getChildText(@Nullable Element xml, String childTag,
      boolean validateThatRecursiveCallMatches) {
    String result = null;
    // Only the first matching direct child is used; the loop stops after one pass, leaving null
    // when there are none.
    for (Element element : getChildElements(xml, childTag)) {
      result = element.getTextContent();
      break;
    }
    // For <a><b><c>x</c></b><c>y</c></a> and tag "c", the shallow result is "y" but the recursive
    // one is "x", so a message is logged at INFO; the shallow value is still returned.
    if (validateThatRecursiveCallMatches) {
      String recursiveResult = xml == null ? null : getRecursiveChildText(xml, childTag);
      if (!Bool.equals(result, recursiveResult)) {
        // The RuntimeException is never thrown; it only gives the log record the caller's stack
        // trace.
        log.log(Level.INFO, "Recursive result for child tag '" + childTag 
            + "' is not the same as shallow result. This is not generally a problem, but it could be for legacy classes that assumed that all calls are recursive." 
            + "\nShallow result: " + result + "\nRecursive result: " + recursiveResult 
            + "\nXML input: " + dumpXml(xml.getOwnerDocument(), xml), new RuntimeException("Stack trace"));
      }
    }
    return result;
  }

  public static Iterable<Element> getChildElements(@Nullable final Node parent) {
    return getChildElements(parent, null);
  }

  /**
   * Each call to iterator() starts a fresh walk over the parent's direct children, so the result
   * can be iterated more than once. A null childName matches every element.
   */
  public static Iterable<Element> getChildElements(@Nullable final Node parent, @Nullable final String childName) {
    if (parent == null) {
      return Collections.emptyList();
    }
    return new Iterable<Element>() {
      @Override
      public Iterator<Element> iterator() {
        return new Iterator<Element>() {
          // Holds the element that next() will return, or null once no match is left; hasNext
          // reads only this field.
          Node child = parent.getFirstChild();
          // Advance to the first matching element child
          {
            if (child != null && !isValidResult(child)) {
              readNextElement();
            }
          }
          @Override
          public boolean hasNext() {
            return child != null;
          }

          @Override
          public Element next() {
            Element result = (Element)child;
            // Reads ahead before returning, so the field again points at the following match.
            readNextElement();
            return result;
          }

          @Override
          public void remove() {
            throw new UnsupportedOperationException();
          }

          // The name is compared with getNodeName, which includes any namespace prefix.
          private boolean isValidResult(Node child) {
            return child != null && child instanceof Element
                && (childName == null || childName.equals(child.getNodeName()));
          }
          private void readNextElement() {
            do {
              child = child.getNextSibling();
            } while (child != null && !isValidResult(child));
          }
        };
      }
    };
  }

  public static String dumpXml(Document document, @Nullable Element element) {
    DOMImplementationLS domImplementation = (DOMImplementationLS) document.getImplementation();
    LSSerializer lsSerializer = domImplementation.createLSSerializer();
    // Serializes the element when one is given, otherwise the whole document.
    return lsSerializer.writeToString(element == null ? document : element);
  }
}
