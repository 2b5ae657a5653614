/*
 * Reads the corporate-client flag from the required clientSettings child of the given element,
 * defaulting to false when the attribute is absent.
 */
package app.core;

import app.xml.XmlUtils;

import org.w3c.dom.Element;

public class ClientSettings {
    public boolean corporateClient;

    public static ClientSettings fromXml(Element root) throws Exception {
        final Element elem = XmlUtils.getRequiredChild(root, "clientSettings");
        ClientSettings settings = new ClientSettings();
        settings.corporateClient = XmlUtils.getBooleanAttribute(elem, "isMultyOrderCorporateClient", false);
        return settings;
    }
}
