/*
 * Parses XML from strings, streams, files or input sources into DOM documents through one shared
 * factory, which is set at class load to skip external entities, DTD loading, XInclude and entity
 * expansion. It also reads elements and text back out of those documents. Child lookups follow a
 * path of tag names one level at a time and collect the matches into a list. The text helpers take
 * the first match and can compare it with a search over all descendants, logging the serialized
 * element when the two differ.
 */
package com.nortetix.xml;

import com.nortetix.shared.Bool;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.nio.charset.Charset;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXParseException;

public class DomUtils {

	private static final Logger log = Logger.getLogger(DomUtils.class.getName());

	/**
	 * Public and shared, so a caller that changes its settings changes them for every later parse
	 * in this class.
	 */
	public static final DocumentBuilderFactory DOCUMENT_BUILDER_FACTORY = DocumentBuilderFactory.newInstance();

	// Do not resolve external entities or DTDs while parsing
	static {
		// If the parser rejects one of these features, the setFeature calls after it in this block
		// are skipped. The XInclude and entity-expansion settings below still apply because they
		// sit outside the try.
		try {
			DOCUMENT_BUILDER_FACTORY.setFeature("http://xml.org/sax/features/external-general-entities", false);
			DOCUMENT_BUILDER_FACTORY.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			DOCUMENT_BUILDER_FACTORY.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		}
		catch (ParserConfigurationException e) { log.log(Level.WARNING, "Could not disable external entities", e); }
		DOCUMENT_BUILDER_FACTORY.setXIncludeAware(false);
		DOCUMENT_BUILDER_FACTORY.setExpandEntityReferences(false);
	}

	public static String getRecursiveChildText(Element xml, String childTag) {
		// getElementsByTagName searches every descendant in document order, so a matching
		// grandchild is found even when no direct child has the tag.
		NodeList nodeList = xml.getElementsByTagName(childTag);
		if (nodeList.getLength() == 0) { return null; }
		return nodeList.item(0).getTextContent();
	}

	public static String getChildText(@NotNull Element xml) { return xml.getFirstChild().getTextContent(); }

	// Within-node methods
	public static String getChildText(@Nullable Element xml, String childTag) { return getChildText(xml, childTag, true); }

	// Optionally logs when the shallow result differs from the recursive lookup
	public static String getChildText(@Nullable Element xml, String childTag, boolean validateThatRecursiveCallMatches) {
		String result;
		// Only direct children whose node name equals childTag are considered, and a null xml
		// gives an empty list and so a null result. For example, with <a><b><c>x</c></b></a> and
		// childTag "c", the shallow result is null but the recursive one is "x", which triggers
		// the log below.
		Iterator<Element> childElements = getChildElements(xml, childTag).iterator();
		if (childElements.hasNext()) {
			Element next = childElements.next();
			result = next.getTextContent();
		}
		else {
			result = null;
		}
		if (validateThatRecursiveCallMatches) {
			String recursiveResult = xml == null ? null : getRecursiveChildText(xml, childTag);
			if (!Bool.equals(result, recursiveResult)) {
				// The RuntimeException is built only to carry a stack trace into the log and is
				// never thrown.
				log.log(Level.INFO, "Recursive result for child tag '" + childTag + "' is not the same as shallow result. This is not generally a problem, but it could be for legacy classes that assumed that all calls are recursive.\nShallow result: " + result + "\nRecursive result: " + recursiveResult + "\nXML input: " + dumpXml(xml.getOwnerDocument(), xml), new RuntimeException("Stack trace"));
			}
		}
		return result;
	}

	public static Iterable<Element> getChildElements(@Nullable Node parent, @Nullable String... childNames) {
		if (parent == null) { return Collections.emptyList(); }
		List<Element> result = new LinkedList<Element>();
		getChildElements(parent, result, childNames);
		return result;
	}

	// Inner method to allow iterating over the entire structure
	private static void getChildElements(@NotNull Node parent, List<Element> result, @Nullable String... childName) {
		// Holds the rest of the path for elements that match the first name; for ("a","b") it
		// becomes {"b"}.
		String[] descendents = null;
		if (childName != null && childName.length > 1) {
			descendents = new String[childName.length - 1];
			System.arraycopy(childName, 1, descendents, 0, descendents.length);
		}
		NodeList nodeList = parent.getChildNodes();
		// Only Element nodes count, so text and comment nodes are skipped. With null names every
		// child element is collected. Otherwise an element matching the first name is either
		// collected, if it is the last name, or searched for the remaining names. So ("a","b")
		// yields every b under every a child, in document order.
		for (int n = 0; n < nodeList.getLength(); n++) {
			Node item = nodeList.item(n);
			if (item instanceof Element) {
				if (childName == null) { result.add((Element) item); }
				else if (item.getNodeName().equals(childName[0])) {
					if (childName.length == 1) { result.add((Element) item); }
					else { getChildElements(item, result, descendents); }
				}
			}
		}
	}

	// Returns all child elements
	public static Iterable<Element> getChildElements(@Nullable Node parent) { return getChildElements(parent, (String[]) null); }

	public static String dumpXml(@NotNull Element element) {
		try {
			// Each call creates a new identity transformer, which copies the element subtree
			// unchanged into the string.
			Transformer transformer = TransformerFactory.newInstance().newTransformer();
			transformer.setOutputProperty("encoding", "UTF-8");
			try (StringWriter sw = new StringWriter()) {
				transformer.transform(new DOMSource(element), new StreamResult(sw));
				return sw.toString();
			}
		}
		catch (IOException | TransformerException e) { throw new RuntimeException(e); }
	}

	// The document argument is ignored
	public static String dumpXml(Document document, @Nullable Element element) { return dumpXml(element); }

	public static Document parse(InputStream xml, Charset charset) throws SAXParseException {
		// The stream is not closed here; the caller still owns it.
		return parse(new InputSource(new InputStreamReader(xml, charset)));
	}

	public static Document parse(File xml, Charset charset) throws SAXParseException, IOException {
		// try-with-resources closes the file reader even when parsing throws.
		try (Reader reader = new InputStreamReader(new FileInputStream(xml), charset)) {
			return parse(new InputSource(reader));
		}
	}

	public static Document parse(String xml) throws SAXParseException { return parse(new InputSource(new StringReader(xml))); }

	public static Document parse(InputSource xml) throws SAXParseException {
		try {
			// Each call gets a fresh DocumentBuilder, so no builder is shared between callers;
			// only the factory is shared.
			DocumentBuilder documentBuilder = DOCUMENT_BUILDER_FACTORY.newDocumentBuilder();
			return documentBuilder.parse(xml);
		}
		catch (SAXParseException e) { throw e; }
		catch (Exception e) { throw new RuntimeException(e); }
	}

}
