/*
 * Reads cashback balances from the cashbackList child of the given element, one entry per cashback
 * child.
 */
package app.core;

import app.xml.XmlUtils;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;

public class Cashback {
    public long balance;

    public static List<Cashback> parseList(Element listRoot) throws Exception {
        listRoot = XmlUtils.findChild(listRoot, "cashbackList");
        if (listRoot == null) {
            // A missing cashbackList yields null, while a present but empty list yields an empty
            // list.
            return null;
        }
        List<Cashback> list = new ArrayList<Cashback>();
        for (Element cbElem : XmlUtils.getChildElements(listRoot, "cashback")) {
            Cashback cb = new Cashback();
            XmlUtils.getRequiredAttribute(cbElem, "taxies");
            cb.balance = XmlUtils.getRequiredInt(cbElem, "balance");
            list.add(cb);
        }
        return list;
    }
}
