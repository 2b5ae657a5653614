/*
 * Requires a settings child. Card payment defaults to false and the tile source to "OSM", and
 * taxiList stays null when its child is absent.
 */
package app.network.api;

import java.util.List;

import org.w3c.dom.Element;

import app.core.ClientSettings;
import app.core.TaxiService;
import app.xml.XmlUtils;

public class SettingsResponse extends Response {

	public ClientSettings clientSettings;
	public boolean cardPaymentEnabled;
	public String mapTileSource;
	public List<TaxiService> taxiList;


	@Override
	void parseBody(Element body) throws Exception {
		Element p = XmlUtils.getRequiredChild(body, "settings");
		cardPaymentEnabled = XmlUtils.getBooleanAttribute(p, "enableCardPayment", false);
		mapTileSource = XmlUtils.getStringAttribute(p, "mapTileSrc", "OSM");
		clientSettings = ClientSettings.fromXml(p);
		Element node = XmlUtils.findChild(p, "taxiList");
		if (node != null) {
			taxiList = TaxiService.listFromXml(node);
		}
	}
}
