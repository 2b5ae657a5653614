// Stand-in for the dispatch server that can't be had: the data file (stubs/server/data.xml)
// with taxi services, tariffs, wishes, drivers, cities and places, and the geometry helpers.
package dispatch;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

final class Data {

    static final class Taxi {
        String id, name, phone;
        boolean tariffDescription, cashback;
        int preorderSlots;
        List<Tariff> tariffs = new ArrayList<>();
        List<Wish> wishes = new ArrayList<>();
    }

    static final class Tariff {
        Taxi taxi;
        String id, name, shortName, desc, iconName, iconColor;
        long base, perKm, minimum;
        int priceType;
    }

    static final class Wish {
        int id, maxAmount;
        String name;
        long cost;
    }

    static final class City {
        String id;
        long timeZone;
        double[] centre;
        double radius;
        List<Map<String, String>> places = new ArrayList<>();
    }

    boolean cardPayment, corporate;
    String mapTileSrc, currency;
    int registerType, cashbackPercent, cashbackMaxPayPercent;
    List<Taxi> taxis = new ArrayList<>();
    List<Map<String, String>> drivers = new ArrayList<>();
    List<City> cities = new ArrayList<>();

    static Data load(File file) throws Exception {
        Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file).getDocumentElement();
        Data data = new Data();
        Element settings = child(root, "settings");
        data.cardPayment = "1".equals(settings.getAttribute("enableCardPayment"));
        data.mapTileSrc = settings.getAttribute("mapTileSrc");
        data.registerType = Integer.parseInt(settings.getAttribute("registerType"));
        data.currency = settings.getAttribute("currency");
        data.corporate = "1".equals(child(settings, "clientSettings").getAttribute("isMultyOrderCorporateClient"));
        Element cashback = child(root, "cashback");
        data.cashbackPercent = Integer.parseInt(cashback.getAttribute("percent"));
        data.cashbackMaxPayPercent = Integer.parseInt(cashback.getAttribute("maxPayPercent"));

        for (Element e : children(root, "taxi")) {
            Taxi taxi = new Taxi();
            taxi.id = e.getAttribute("id");
            taxi.name = e.getAttribute("name");
            taxi.phone = e.getAttribute("dispPhone");
            taxi.tariffDescription = "1".equals(e.getAttribute("tariffDescription"));
            taxi.cashback = "1".equals(e.getAttribute("cashback"));
            taxi.preorderSlots = e.hasAttribute("preorderSlots") ? Integer.parseInt(e.getAttribute("preorderSlots")) : 0;
            for (Element t : children(e, "tariff")) {
                Tariff tariff = new Tariff();
                tariff.taxi = taxi;
                tariff.id = t.getAttribute("id");
                tariff.name = t.getAttribute("name");
                tariff.shortName = t.hasAttribute("shortName") ? t.getAttribute("shortName") : tariff.name;
                tariff.desc = t.getAttribute("desc");
                tariff.iconName = t.getAttribute("iconName");
                tariff.iconColor = t.getAttribute("iconColor");
                tariff.base = Long.parseLong(t.getAttribute("base"));
                tariff.perKm = Long.parseLong(t.getAttribute("perKm"));
                tariff.minimum = Long.parseLong(t.getAttribute("minimum"));
                tariff.priceType = Integer.parseInt(t.getAttribute("priceType"));
                taxi.tariffs.add(tariff);
            }
            for (Element w : children(e, "wish")) {
                Wish wish = new Wish();
                wish.id = Integer.parseInt(w.getAttribute("id"));
                wish.name = w.getAttribute("name");
                wish.cost = Long.parseLong(w.getAttribute("cost"));
                wish.maxAmount = Integer.parseInt(w.getAttribute("maxAmount"));
                taxi.wishes.add(wish);
            }
            data.taxis.add(taxi);
        }
        for (Element e : children(root, "driver")) {
            data.drivers.add(attributes(e));
        }
        for (Element e : children(root, "city")) {
            City city = new City();
            city.id = e.getAttribute("id");
            city.timeZone = Long.parseLong(e.getAttribute("timeZone"));
            city.centre = point(e.getAttribute("centre"));
            city.radius = Double.parseDouble(e.getAttribute("radius"));
            for (Element p : children(e, "place")) {
                Map<String, String> place = new LinkedHashMap<>();
                place.put("cityId", city.id);
                place.putAll(attributes(p));
                // The location kind that the client echoes back: 3 a named object, 2 a house, 1 a street
                place.put("type", p.hasAttribute("objectName") ? "3" : p.hasAttribute("house") ? "2" : "1");
                city.places.add(place);
            }
            data.cities.add(city);
        }
        return data;
    }

    Taxi taxiByName(String name) {
        for (Taxi taxi : taxis) {
            if (taxi.name.equals(name)) {
                return taxi;
            }
        }
        return null;
    }

    Tariff tariff(String id) {
        for (Taxi taxi : taxis) {
            for (Tariff tariff : taxi.tariffs) {
                if (tariff.id.equals(id)) {
                    return tariff;
                }
            }
        }
        return null;
    }

    City city(String id) {
        for (City city : cities) {
            if (city.id.equals(id)) {
                return city;
            }
        }
        return null;
    }

    /** Amount in hundredths as the client's users read it, e.g. "1 250 ₸". */
    String money(long value) {
        return String.format(Locale.ROOT, "%,d", value / 100).replace(',', ' ')
                + (value % 100 != 0 ? String.format(",%02d", value % 100) : "") + " " + currency;
    }

    static Element child(Element e, String name) {
        List<Element> list = children(e, name);
        return list.isEmpty() ? null : list.get(0);
    }

    static List<Element> children(Element e, String name) {
        List<Element> list = new ArrayList<>();
        for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && n.getNodeName().equals(name)) {
                list.add((Element) n);
            }
        }
        return list;
    }

    static Map<String, String> attributes(Element e) {
        Map<String, String> map = new LinkedHashMap<>();
        NamedNodeMap attrs = e.getAttributes();
        for (int i = 0; i < attrs.getLength(); i++) {
            Attr a = (Attr) attrs.item(i);
            map.put(a.getName(), a.getValue());
        }
        return map;
    }

    /** Descendant elements by name, as the client's parsers find list items. */
    static List<Element> all(Element e, String name) {
        List<Element> list = new ArrayList<>();
        NodeList nodes = e.getElementsByTagName(name);
        for (int i = 0; i < nodes.getLength(); i++) {
            list.add((Element) nodes.item(i));
        }
        return list;
    }

    /** "lon lat" to {lon, lat}; null for a missing, empty, "0 0" or malformed point. */
    static double[] point(String s) {
        if (s == null) {
            return null;
        }
        String[] parts = s.trim().split("\\s+");
        try {
            double lon = Double.parseDouble(parts[0]), lat = Double.parseDouble(parts[1]);
            return lon == 0 && lat == 0 ? null : new double[] { lon, lat };
        } catch (RuntimeException e) {
            return null;
        }
    }

    static String format(double[] p) {
        return String.format(Locale.ENGLISH, "%.8f %.8f", p[0], p[1]);
    }

    /** Great-circle distance in metres (haversine). */
    static double distance(double[] a, double[] b) {
        double dLat = Math.toRadians(b[1] - a[1]), dLon = Math.toRadians(b[0] - a[0]);
        double h = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(a[1])) * Math.cos(Math.toRadians(b[1])) * Math.pow(Math.sin(dLon / 2), 2);
        return 2 * 6371000 * Math.asin(Math.sqrt(h));
    }

    /** The point at a distance (m) and bearing (degrees from north) from p. */
    static double[] offset(double[] p, double metres, double bearing) {
        double b = Math.toRadians(bearing);
        return new double[] {
                p[0] + metres * Math.sin(b) / (111320 * Math.cos(Math.toRadians(p[1]))),
                p[1] + metres * Math.cos(b) / 111320 };
    }

    /** Bearing in degrees from a to b. */
    static double bearing(double[] a, double[] b) {
        double dx = (b[0] - a[0]) * Math.cos(Math.toRadians(a[1])), dy = b[1] - a[1];
        return (Math.toDegrees(Math.atan2(dx, dy)) + 360) % 360;
    }
}
