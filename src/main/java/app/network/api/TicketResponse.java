/*
 * Requires a ticket child and reads its integer ticketId attribute.
 */
package app.network.api;

import org.w3c.dom.Element;

import app.xml.XmlUtils;

public class TicketResponse extends Response {

	public int ticketId;

	@Override
	void parseBody(Element body) throws Exception {
		Element p = XmlUtils.getRequiredChild(body, "ticket");
		ticketId = XmlUtils.getRequiredInt(p, "ticketId");
	}
}
