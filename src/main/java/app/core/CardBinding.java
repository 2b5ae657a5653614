/*
 * Maps a saved payment card between XML and an object. fromXml reads one BindingInfo element, and
 * listFromXml walks a BindingInfoList. fromString parses stored text, and writeXml emits the same
 * element and attribute names, so its output can be read back by fromString. Bindings are compared
 * by ID only.
 */
package app.core;

import android.text.TextUtils;

import app.util.AppUtils;
import app.xml.XmlUtils;
import app.xml.XmlWriter;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;

import org.w3c.dom.Element;

public class CardBinding implements Serializable {
    public String bindingId;
    public String maskedPan;
    public String expiryDate;

    public static CardBinding fromXml(Element root) throws Exception {
        CardBinding binding = new CardBinding();
        binding.bindingId = XmlUtils.getRequiredAttribute(root, "BindingId");
        // Every 'X' in the incoming masked number becomes '*', so writeXml later stores the '*'
        // form; e.g. 1234XXXX5678 is kept as 1234****5678.
        binding.maskedPan = XmlUtils.getRequiredAttribute(root, "MaskedPan").replace('X', '*');
        binding.expiryDate = XmlUtils.getRequiredAttribute(root, "ExpiryDate");
        return binding;
    }

    public static ArrayList<CardBinding> listFromXml(Element root) throws Exception {
        ArrayList<CardBinding> list = new ArrayList<CardBinding>();
        Element listRoot = XmlUtils.getRequiredChild(root, "BindingInfoList");
        for (Element child : XmlUtils.getChildElements(listRoot, "BindingInfo")) {
            list.add(fromXml(child));
        }
        return list;
    }

    public static CardBinding fromString(String value) {
        try {
            return fromXml(XmlUtils.parseXml(value));
        } catch (Exception e) {
            AppUtils.logException(e);
            return null;
        }
    }

    public void writeXml(XmlWriter w) throws IOException {
        w.startTag("BindingInfo");
        w.attributeString("BindingId", bindingId);
        w.attributeString("MaskedPan", maskedPan);
        w.attributeString("ExpiryDate", expiryDate);
        w.endTag();
    }

    public boolean isSameBinding(CardBinding binding) {
        // TextUtils.equals counts two null IDs as equal; a null argument gives false.
        return binding != null && TextUtils.equals(binding.bindingId, bindingId);
    }
}
