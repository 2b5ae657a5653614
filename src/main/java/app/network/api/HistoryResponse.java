/*
 * Only checks that an orders child exists. The list itself is built from the whole body, and
 * without the child it stays empty.
 */
package app.network.api;

import java.util.ArrayList;

import org.w3c.dom.Element;

import app.core.Order;
import app.xml.XmlUtils;

public class HistoryResponse extends Response {

	public ArrayList<Order> orders = new ArrayList<>();

	@Override
	void parseBody(Element body) throws Exception {
		Element p = XmlUtils.findChild(body, "orders");
		if (p == null) {
			return;
		}
		orders = Order.listFromXml(body);
	}
}
