/*
 * Describes a taxi service and converts lists of them to and from XML. toXml writes a taxiList of
 * taxi elements whose attribute names match those fromXml reads, so TaxiConfig can store the list
 * as text and rebuild it. The two description flags default to false when absent.
 */
package app.core;

import android.text.TextUtils;

import app.xml.XmlUtils;
import app.xml.XmlWriter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;

public class TaxiService {
    public String name;
    public String phone;
    public boolean hasCashbackDescription;
    public boolean hasTariffDescription;

    /**
     * Each taxi tag is closed before the next is opened, then the final endTag closes taxiList,
     * giving a taxiList element wrapping one taxi element per service.
     */
    public static String toXml(List<TaxiService> taxiServices) throws IOException {
        XmlWriter w = new XmlWriter();
        w.startTag("taxiList");
        for (TaxiService taxi : taxiServices) {
            w.startTag("taxi");
            w.attributeString("name", taxi.name);
            w.attributeString("dispPhone", taxi.phone);
            w.attributeBoolean("hasClientTariffDescription", taxi.hasTariffDescription);
            w.attributeBoolean("hasCashbackDescription", taxi.hasCashbackDescription);
            w.endTag();
        }
        w.endTag();
        w.finish();
        return w.getXml();
    }

    public static TaxiService fromXml(Element elem) throws Exception {
        TaxiService taxi = new TaxiService();
        taxi.name = XmlUtils.getRequiredAttribute(elem, "name");
        taxi.phone = XmlUtils.getRequiredAttribute(elem, "dispPhone");
        taxi.hasTariffDescription = XmlUtils.getBooleanAttribute(elem, "hasClientTariffDescription", false);
        taxi.hasCashbackDescription = XmlUtils.getBooleanAttribute(elem, "hasCashbackDescription", false);
        return taxi;
    }

    /**
     * Catches any exception: empty input or a parse failure yields an empty list, with the failure
     * printed as a stack trace.
     */
    public static List<TaxiService> fromXmlString(String xmlValue) {
        final ArrayList<TaxiService> list = new ArrayList<TaxiService>();
        if (TextUtils.isEmpty(xmlValue)) {
            return list;
        }
        try {
            final Element root = XmlUtils.parseXml(xmlValue);
            return listFromXml(root);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return list;
    }

    /**
     * Reads the taxi child elements of root; a null root gives an empty list, and an exception
     * from any entry propagates out.
     */
    public static List<TaxiService> listFromXml(Element root) throws Exception {
        final ArrayList<TaxiService> list = new ArrayList<TaxiService>();
        if (root == null) {
            return list;
        }
        for (Element elem : XmlUtils.getChildElements(root, "taxi")) {
            list.add(fromXml(elem));
        }
        return list;
    }
}
