/*
 * Static helpers that read attributes and child elements from a DOM tree, and parse an XML string
 * into its root element. Optional readers return a default when the attribute is absent, while
 * required readers throw; both throw the parser's number exception for a malformed value. Booleans
 * accept true or false in any case, or an integer, where only 1 means true. Child lookups compare
 * node names exactly and scan direct children only.
 */
package app.xml;

import android.text.TextUtils;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class XmlUtils {

    public static double getRequiredDouble(Element e, String name) throws Exception {
        // Throws if the attribute is missing or is not a valid double.
        return Double.parseDouble(getRequiredAttribute(e, name));
    }

    // ------------------------------------------------------------------------
    public static boolean getRequiredBoolean(Element e, String name) throws Exception
    {
        return parseBoolean(getRequiredAttribute(e, name));
    }

    public static Element getRequiredChild(Element e, String name) throws Exception {
        // Uses the first matching direct child; for example, <a><b/><b/></a> yields the first b.
        Element child = findChild(e, name);
        if (child == null)
            throw new Exception(String.format("Element %s not found", name));
        return child;
    }

    // make search case sensitive
    public static List<Element> getChildElements(Element e, String name) {
        ArrayList<Element> list = new ArrayList<Element>();
        NodeList nodes = e.getChildNodes();
        // Only direct children are scanned, in document order; text nodes are named #text, so they
        // never match an ordinary element name.
        for (int i = 0; i < nodes.getLength(); i++) {
            Node child = nodes.item(i);
            if (!TextUtils.equals(child.getNodeName(), name))
                continue;
            list.add((Element) nodes.item(i));
        }

        return list;
    }

    // ------------------------------------------------------------------------
    // returns the element of matching name
    public static Element findChild(Element e, String name) {
        NodeList nodes = e.getChildNodes();
        for (int i = 0; i < nodes.getLength(); i++) {
            Node child = nodes.item(i);
            if (!TextUtils.equals(child.getNodeName(), name))
                continue;
            return (Element) nodes.item(i);
        }
        // null when no direct child matches; getRequiredChild turns this into an exception.
        return null;
    }

    // ------------------------------------------------------------------------
    public static int getIntAttribute(Element node, String attribute, int defaultValue) throws Exception {
        // An absent attribute gives the default, but a present value that is empty or non-numeric
        // throws NumberFormatException rather than falling back.
        String value = getAttribute(node, attribute, false);
        if (value == null)
            return defaultValue;
        return Integer.parseInt(value);
    }

    // ------------------------------------------------------------------------
    public static long getLongAttribute(Element node, String attribute, long defaultValue) throws Exception {

        String value = getAttribute(node, attribute, false);
        if (value == null)
            return defaultValue;
        return Long.parseLong(value);
    }

    // ------------------------------------------------------------------------
    public static String getStringAttribute(Element node, String attribute, String defaultValue) throws Exception {
        // An attribute present with an empty value returns the empty string, not the default.
        String value = getAttribute(node, attribute, false);
        if (value == null)
            return defaultValue;
        return value;
    }

    // ------------------------------------------------------------------------
    public static boolean getBooleanAttribute(Element node, String attribute, boolean defaultValue) throws Exception {
        String value = getAttribute(node, attribute, false);
        if (value == null)
            return defaultValue;
        return parseBoolean(value);
    }

    // ------------------------------------------------------------------------
    public static String getAttribute(Element node, String attribute, boolean required) throws Exception {
        // getAttributeNode returns null for an absent attribute, which separates it from an empty
        // one; getAttribute would return an empty string for both.
        Attr attr = node.getAttributeNode(attribute);
        if (attr == null) {
            if (required)
                throw new Exception(String.format("Attribute %s not found", attribute));
            else
                return null;
        }
        return attr.getValue();
    }

    // ------------------------------------------------------------------------
    private static boolean parseBoolean(String value) {
        // For example, TRUE gives true, 0 gives false, 2 gives false, and yes throws
        // NumberFormatException.
        if ("true".equalsIgnoreCase(value))
            return true;

        if ("false".equalsIgnoreCase(value))
            return false;

        return Integer.parseInt(value) == 1;
    }

    // ------------------------------------------------------------------------
    public static String getRequiredAttribute(Element node, String attribute) throws Exception
    {
        return getAttribute(node, attribute, true);
    }

    public static int getRequiredInt(Element element, String attributeName) throws Exception {
        return Integer.parseInt(getRequiredAttribute(element, attributeName));
    }

    public static long getRequiredLong(Element element, String attributeName) throws Exception {
        return Long.parseLong(getRequiredAttribute(element, attributeName));
    }

    public static Element parseXml(String xml) throws Exception {
        try {
            // The factory uses default settings, so the parse is not namespace aware.
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            DocumentBuilder builder = factory.newDocumentBuilder();
            Document doc = builder.parse(new InputSource(new StringReader(xml)));
            return doc.getDocumentElement();
        } catch (Exception e) {
            // Any configuration or parse failure is rethrown as a plain Exception with this
            // message, so the original exception type is lost.
            throw new Exception("Root element not found: " + e.getMessage());
        }
    }
}
