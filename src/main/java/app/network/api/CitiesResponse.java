/*
 * Collects every city element under the cities child through City.fromXml. Without that child the
 * list stays empty.
 */
package app.network.api;

import java.util.ArrayList;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import app.core.City;
import app.xml.XmlUtils;

public class CitiesResponse extends Response {

	public ArrayList<City> cities = new ArrayList<>();

	@Override
	void parseBody(Element body) throws Exception {
		Element p = XmlUtils.findChild(body, "cities");
		if (p == null) {
			return;
		}
		NodeList nodes = p.getElementsByTagName("city");
		for (int i = 0; i < nodes.getLength(); ++i) {
			City city = City.fromXml((Element) nodes.item(i));
			cities.add(city);
		}
	}
}
