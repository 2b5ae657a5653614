/*
 * Requires a registerDeviceParams child and reads its integer registerType attribute.
 */
package app.network.api;

import org.w3c.dom.Element;

import app.xml.XmlUtils;

public class RegisterDeviceParamsResponse extends Response {

	public int registerType;

	@Override
	void parseBody(Element body) throws Exception {
		Element p = XmlUtils.getRequiredChild(body, "registerDeviceParams");
		registerType = XmlUtils.getRequiredInt(p, "registerType");
	}
}
