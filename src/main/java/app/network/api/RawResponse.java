/*
 * Keeps the root element as is, for callers to read themselves.
 */
package app.network.api;

import org.w3c.dom.Element;

public class RawResponse extends Response {

	Element element;

	@Override
	void parseBody(Element body) {
		element = body;
	}

	public Element getElement() {
		return element;
	}
}
