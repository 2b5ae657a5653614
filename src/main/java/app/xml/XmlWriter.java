/*
 * Builds an XML document in memory. Tags opened with startTag are pushed on a stack, so endTag and
 * finish can close them without names, and attributes go to the tag opened most recently. Call
 * startTag, then its attributes, then its children; finish closes every open tag and ends the
 * document, after which getXml returns the text.
 */
package app.xml;

import android.util.Xml;

import app.util.AppUtils;

import java.io.IOException;
import java.io.StringWriter;
import java.util.Stack;

import org.xmlpull.v1.XmlSerializer;

public class XmlWriter {

	XmlSerializer serializer = Xml.newSerializer();
	StringWriter buffer = new StringWriter();
	/**
	 * Names of the open tags, with the innermost on top.
	 */
	Stack<String> tagStack = new Stack<String>();

	// ------------------------------------------------------------------------
	public XmlWriter() {
		try {
			serializer.setOutput(buffer);
			// Writes the declaration as UTF-8 with standalone=yes; a failure is only logged.
			serializer.startDocument("UTF-8", true);
		} catch (Exception e) {
			AppUtils.logDebug(e.getMessage());
		}
	}

	// ------------------------------------------------------------------------
	public void attributeInt(String name, int value) throws IOException {
		// Attributes are accepted only right after startTag, before any child tag, text or end
		// tag.
		serializer.attribute("", name, String.valueOf(value));
	}

	// ------------------------------------------------------------------------
	public void attributeLong(String name, long value) throws IOException {
		serializer.attribute("", name, String.valueOf(value));
	}

	// ------------------------------------------------------------------------
	public void attributeString(String name, String value) throws IOException {
		serializer.attribute("", name, value);
	}

	// ------------------------------------------------------------------------
	public void attributeBoolean(String name, boolean value) throws IOException {
		// Booleans are written as 1 or 0, which XmlUtils reads back through its integer rule.
		attributeInt(name, value ? 1 : 0);
	}

	// ------------------------------------------------------------------------
	public void finish() throws IOException {
		while (tagStack.size() > 0) {
			// Closes the innermost tag first, so nesting is kept.
			serializer.endTag("", tagStack.pop());
		}

		tagStack.clear();
		serializer.endDocument();
	}

	// ------------------------------------------------------------------------
	public void endTag() throws IOException {
		// With no tag open, Stack.pop throws EmptyStackException.
		serializer.endTag("", tagStack.pop());
	}

	// ------------------------------------------------------------------------
	public void startTag(String name) throws IOException {
		serializer.startTag("", name);
		tagStack.add(name);
	}

	// ------------------------------------------------------------------------
	public String getXml() {
		// Call after finish; before then the text lacks its closing tags.
		return buffer.toString();
	}	
}
