/*
 * Reads the objects child: its coords attribute (default "") and each object element below it,
 * parsed through Address.fromXml. Without objects the list stays empty.
 */
package app.network.api;

import java.util.ArrayList;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import app.core.Address;
import app.xml.XmlUtils;

public class AddressesResponse extends Response {

	public ArrayList<Address> addresses = new ArrayList<>();
	public String coords = "";

	@Override
	void parseBody(Element body) throws Exception {
		Element p = XmlUtils.findChild(body, "objects");
		if (p == null) {
			return;
		}
		NodeList nodes = p.getElementsByTagName("object");
		coords = XmlUtils.getStringAttribute(p, "coords", "");
		for (int i = 0; i < nodes.getLength(); ++i) {
			Address loc = Address.fromXml((Element) nodes.item(i));
			addresses.add(loc);
		}
	}
}
