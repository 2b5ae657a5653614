/*
 * Requires a profile child with phone and name attributes; if either is missing, parsing fails.
 */
package app.network.api;

import org.w3c.dom.Element;

import app.xml.XmlUtils;

public class ProfileResponse extends Response {
	
	public String phone, name;

	@Override
	void parseBody(Element body) throws Exception {
		Element p = XmlUtils.getRequiredChild(body, "profile");
		phone = XmlUtils.getRequiredAttribute(p, "phone");
		name = XmlUtils.getRequiredAttribute(p, "name");
	}
}
