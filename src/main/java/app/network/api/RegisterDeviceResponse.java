/*
 * Requires a registerDevice child with a uid attribute, and reads client settings from that same
 * element.
 */
package app.network.api;

import org.w3c.dom.Element;

import app.core.ClientSettings;
import app.xml.XmlUtils;

public class RegisterDeviceResponse extends Response {

	public String uid;
	public ClientSettings clientSettings;

	@Override
	void parseBody(Element body) throws Exception {
		Element p = XmlUtils.getRequiredChild(body, "registerDevice");
		uid = XmlUtils.getRequiredAttribute(p, "uid");
		clientSettings = ClientSettings.fromXml(p);
	}
}
