/*
 * Used for any command without a registered type. message stays null without a message child, and
 * when the child is present its value attribute is required.
 */
package app.network.api;

import org.w3c.dom.Element;

import app.xml.XmlUtils;

public class MessageResponse extends Response {
	
	public String message;

	@Override
	void parseBody(Element body) throws Exception {
		
		Element node = XmlUtils.findChild(body, "message");
		if (node == null) {
			return;
		}
		message = XmlUtils.getRequiredAttribute(node, "value");
	}
}
