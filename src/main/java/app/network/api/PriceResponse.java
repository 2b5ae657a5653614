/*
 * Builds an ItemStore from the required prices element. Each taxiService contributes its price
 * elements as Items grouped under its taxiServiceId, and the s elements of its optional
 * additionalServices as options. A missing required attribute throws, and readResponse wraps that
 * error.
 */
package app.network.api;

import android.text.TextUtils;

import java.util.ArrayList;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import app.core.ItemStore;
import app.xml.XmlUtils;

public class PriceResponse extends Response {
	
	public ItemStore prices;
	
	@Override
	void parseBody(Element body) throws Exception {

		prices = new ItemStore();
		Element p = XmlUtils.getRequiredChild(body, "prices");
		NodeList nodes = p.getElementsByTagName("taxiService");
		
		for (int i = 0; i < nodes.getLength(); ++i) {
			
			Element svc = (Element)nodes.item(i);
			// getElementsByTagName matches descendants at any depth, not only direct children.
			NodeList priceNodes = svc.getElementsByTagName("price");
			String taxiServiceName = XmlUtils.getRequiredAttribute(svc, "taxiServiceName");
			String taxiServiceId = XmlUtils.getRequiredAttribute(svc, "taxiServiceId");

			for (int n = 0; n < priceNodes.getLength(); ++n) {
				
				Element node = (Element)priceNodes.item(n);
				ItemStore.Item item = new ItemStore.Item();
				
				item.id = XmlUtils.getRequiredAttribute(node, "tariffId");
				item.title = XmlUtils.getRequiredAttribute(node, "tariffName");
				item.unit = XmlUtils.getStringAttribute(node, "tariffDesc", "");
				// Several Item fields hold values unrelated to their names: startTime gets the
				// price, endTime the discount, flags the discount type, icon the comment, color
				// the short name, note the icon name, and code the colour with a leading #.
				item.startTime = XmlUtils.getRequiredLong(node, "price");

				long cashback = XmlUtils.getLongAttribute(node, "cashback", 0);
				item.endTime = XmlUtils.getLongAttribute(node, "discount", 0);
				item.flags = XmlUtils.getIntAttribute(node, "discountType", 0);
				item.icon = XmlUtils.getStringAttribute(node, "priceComment", "");
				item.color = XmlUtils.getStringAttribute(node, "tariffShortName", item.title);
				item.note = XmlUtils.getStringAttribute(node, "tariffIconName", "taxi");
				item.code = "#" + XmlUtils.getStringAttribute(node, "tariffIconColor", "CDCDCD");
				String tags = XmlUtils.getStringAttribute(node, "availableReqAutoTimes", "");
				// Parses a semicolon-separated list of longs with empty pieces skipped, e.g.
				// "5;;10;" gives 5 and 10. A non-numeric piece throws NumberFormatException.
				if (!TextUtils.isEmpty(tags)) {
					for (String s : tags.split(";")) {
						if (!TextUtils.isEmpty(s)) {
							long val = Long.parseLong(s);
							item.tags.add(val);
						}
					}
				}
				item.rank = XmlUtils.getIntAttribute(node, "tariffPriceType", 0);

				item.groupName = taxiServiceName;
				item.category = taxiServiceId;
				XmlUtils.getIntAttribute(svc, "paymentType", 0);

				// Creates one list per service id on first use, and items keep document order
				// within it.
				ArrayList<ItemStore.Item> items = prices.itemsByGroup.get(item.category);
				if (items == null) {
					items = new ArrayList<>();
					prices.itemsByGroup.put(item.category, items);
				}
				items.add(item);
			}
			Element addServices = XmlUtils.findChild(svc, "additionalServices");
			
			if (addServices != null) {
				NodeList serviceNodes = addServices.getElementsByTagName("s");
				for (int n = 0; n < serviceNodes.getLength(); ++n) {
					ItemStore.Option option = ItemStore.Option.fromXml(taxiServiceId, taxiServiceName, (Element) serviceNodes.item(n));
					prices.options.add(option);
				}
			}
		}
	}
}
