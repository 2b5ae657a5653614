/*
 * Holds one taxi order read from a server XML element, with its per-service quotes, route,
 * assigned driver and nearby drivers, and derives display texts from them. fromXml reads the
 * order's own attributes first, then fills the service orders, route, driver and nearest drivers
 * in that sequence; listFromXml applies it to each order element under an orders child. Price
 * texts depend on whether the order is simple, meaning a tariffId is set or there is at most one
 * service order: a simple order shows one service order's price, otherwise getCostRange summarises
 * prices across service orders. Money is formatted through the shared session on TaxiApp.
 */
package app.core;

import android.annotation.SuppressLint;
import android.text.TextUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import app.location.GeoPoint;
import app.util.Plurals;
import app.xml.XmlUtils;

/**
 * Serializable, so every field type, including the nested classes, Driver and GeoPoint, must also
 * be Serializable for an instance to be serialized.
 */
public class Order implements Serializable {

    public Driver driver;
    public int orderId;
    /**
     * Code looked up in STATUS_NAMES by getStatusText.
     */
    public int status;
    public long reqAutoTime;
    public long filingTime;
    public String taxiId;
    public String tariffId;
    public String tariffName;
    public String taxiServiceName;
    /**
     * Kept as the raw attribute text; getPriceValue converts it and yields 0 when it is not a
     * number.
     */
    public String price;
    public int tariffPriceType;
    public long discount;
    public int discountType;
    public String comment;
    public boolean preorder;
    public boolean confirmCarOnSiteMessage;
    public String dispPhone;
    public String driverAppointmentForecast;
    /**
     * Whole minutes rounded up from carOnSiteLeftTime, set in fromXml.
     */
    public int carOnSiteMinutes;
    /**
     * The first entry is the start point used by getStartLatLng and getFirstLocation; parseRoute
     * clears and refills this list.
     */
    public ArrayList<Address> route = new ArrayList<>();
    public ArrayList<ServiceOrder> serviceOrders = new ArrayList<>();
    public ArrayList<NearestDriver> nearestDrivers = new ArrayList<>();

    public static class OrderLine implements Serializable {
        public int id;
        public String name;
        public int count;
        public String taxiId;

        /**
         * Compares id, taxiId and count; name is not compared, so lines with different names but
         * equal ids still match.
         */
        public boolean isSameService(OrderLine service) {
            return id == service.id && TextUtils.equals(taxiId, service.taxiId) && count == service.count;
        }

        public String getDisplayName() {
            // A count above one is appended in parentheses, so name X with count 3 gives X(3); a
            // count of one or less gives the name alone.
            return name + (count > 1 ? String.format("(%d)", count) : "");
        }
    }

    public static class NearestDriver implements Serializable {
        public GeoPoint position;
        public double azimuth;
    }

    public static class ServiceOrder implements Serializable {
        public String tariffId;
        public String tariffName;
        public String taxiServiceName;
        public int paymentType;
        public int state;
        public long price;
        public int tariffPriceType;
        public long discount;
        public int discountType;
        public ArrayList<OrderLine> additionalServices = new ArrayList<>();
    }

    /**
     * Texts by status code for getStatusText; a code missing from this map falls back to a generic
     * text containing the number.
     */
    private final static HashMap<Integer, String> STATUS_NAMES = new HashMap<>();

    static {
        STATUS_NAMES.put(0, "Ожидание обработки заказа");
        STATUS_NAMES.put(1, "Выполнен");
        STATUS_NAMES.put(2, "Отменён");
        STATUS_NAMES.put(3, "Поиск автомобиля");
        STATUS_NAMES.put(4, "Такси подъехало");
        STATUS_NAMES.put(5, "Такси в пути к вам");
        STATUS_NAMES.put(6, "В пути");
    }

    /**
     * Returns an empty string when discount is zero or negative. Otherwise it shows the amount
     * before the discount, price plus discount, then a label chosen by discountType (32 picks the
     * first word, any other value the second), then the discount; for price 450 and discount 50
     * the first amount is formatMoney(500) and the last formatMoney(50).
     */
    public static String formatDiscountText(long price, long discount, int discountType) {
        String result = "";
        if (discount > 0) {
            result = formatMoney(price + discount, false) + ", ";
            result += discountType == 32 ? "кэшбэк " : "скидка ";
            result += formatMoney(discount, false);
        }
        return result;
    }

    /**
     * formatKopecks selects the session's worded price format; otherwise the fare format is used.
     */
    private static String formatMoney(long value, boolean formatKopecks) {
        return formatKopecks ? TaxiApp.session.formatPriceWithWords(value) : TaxiApp.session.formatFare(value);
    }

    private String getCostText(boolean formatKopecks) {
        // An empty list must return here, because getActiveServiceOrder calls get(0) when tariffId
        // is empty and isSimpleOrder is true for zero service orders.
        if (serviceOrders.size() == 0) {
            return "Стоимость уточняется";
        }
        ServiceOrder so = getActiveServiceOrder();
        if (so == null) {
            return "Стоимость уточняется";
        } else if (so.tariffPriceType == 3 && so.state == 0) {
            return "Стоимость уточняется";
        } else {
            String result = formatMoney(so.price, formatKopecks);
            // тип цены 2 — по таксометру
            if (so.tariffPriceType == 2)
                result += ", по таксометру";
            return result;
        }
    }

    public static Order fromXml(Element element) throws Exception {
        Order order = new Order();
        order.orderId = XmlUtils.getRequiredInt(element, "id");
        order.status = XmlUtils.getRequiredInt(element, "status");
        order.reqAutoTime = XmlUtils.getRequiredLong(element, "reqAutoTime");
        order.filingTime = XmlUtils.getRequiredLong(element, "filingTime");
        order.taxiId = XmlUtils.getRequiredAttribute(element, "taxiId");
        // The attribute is divided by 60 000 and rounded up: 125000 gives about 2.08, so 3; an
        // absent attribute gives 0.
        order.carOnSiteMinutes = (int) Math.ceil(XmlUtils.getLongAttribute(element, "carOnSiteLeftTime", 0) / 60.0 / 1000.0);
        order.tariffId = XmlUtils.getStringAttribute(element, "tariffId", "");
        order.tariffName = XmlUtils.getStringAttribute(element, "tariffName", "");
        order.taxiServiceName = XmlUtils.getStringAttribute(element, "taxiServiceName", "");
        XmlUtils.getIntAttribute(element, "paymentType", 0);
        order.price = XmlUtils.getRequiredAttribute(element, "price");
        XmlUtils.getLongAttribute(element, "cashback", 0);
        order.discount = XmlUtils.getLongAttribute(element, "discount", 0);
        order.discountType = XmlUtils.getIntAttribute(element, "discountType", 0);
        order.tariffPriceType = XmlUtils.getIntAttribute(element, "tariffPriceType", 0);
        order.comment = XmlUtils.getRequiredAttribute(element, "comment");
        order.preorder = XmlUtils.getBooleanAttribute(element, "preorder", false);
        order.confirmCarOnSiteMessage = XmlUtils.getBooleanAttribute(element, "confirmCarOnSiteMessage", false);
        order.dispPhone = XmlUtils.getStringAttribute(element, "dispPhone", "");
        order.driverAppointmentForecast = XmlUtils.getStringAttribute(element, "driverAppointmentForecast", "");
        // Nested parts are read only after all attributes; the route goes through
        // getRequiredChild, while driver and nearestDrivers may be absent.
        parseServiceOrders(element, order);
        parseRoute(element, order);
        parseDriver(element, order);
        parseNearestDrivers(element, order);
        return order;
    }

    public static ArrayList<Order> listFromXml(Element element) throws Exception {
        ArrayList<Order> list = new ArrayList<>();
        // With no orders child the result is an empty list; getElementsByTagName then matches
        // order elements at any depth below it, in document order.
        Element ordersNode = XmlUtils.findChild(element, "orders");
        if (ordersNode == null)
            return list;
        NodeList nodes = ordersNode.getElementsByTagName("order");
        for (int i = 0; i < nodes.getLength(); i++) {
            list.add(fromXml((Element) nodes.item(i)));
        }
        return list;
    }

    static void parseDriver(Element xml, Order order) throws Exception {
        Element parent = XmlUtils.findChild(xml, "driver");
        // Without a driver child, order.driver stays null.
        if (parent == null) return;
        Driver item = new Driver();
        item.name = XmlUtils.getStringAttribute(parent, "name", "");
        item.licencePlate = XmlUtils.getStringAttribute(parent, "licencePlate", "");
        item.color = XmlUtils.getStringAttribute(parent, "color", "");
        item.model = XmlUtils.getStringAttribute(parent, "model", "");
        String pos = XmlUtils.getStringAttribute(parent, "position", "");
        // An empty position leaves item.position null instead of being parsed.
        if (!TextUtils.isEmpty(pos)) {
            item.position = GeoPoint.parse(pos);
        }
        order.driver = item;
    }

    static void parseRoute(Element xml, Order order) throws Exception {
        // getElementsByTagName matches location elements at any depth under route; clearing first
        // makes a repeated call replace the route instead of appending to it.
        NodeList array = XmlUtils.getRequiredChild(xml, "route").getElementsByTagName("location");
        order.route.clear();
        for (int i = 0; i < array.getLength(); i++) {
            Address item = Address.fromXml((Element) array.item(i));
            order.route.add(item);
        }
    }

    static void parseNearestDrivers(Element xml, Order order) throws Exception {
        Element parent = XmlUtils.findChild(xml, "nearestDrivers");
        if (parent == null) {
            return;
        }
        // Unlike parseRoute this appends without clearing, so it relies on the order's list
        // starting empty, as it does from fromXml.
        for (Element item : XmlUtils.getChildElements(parent, "nearestDriver")) {
            NearestDriver nearestDriver = new NearestDriver();
            nearestDriver.position = GeoPoint.parse(XmlUtils.getRequiredAttribute(item, "pos"));
            nearestDriver.azimuth = XmlUtils.getRequiredDouble(item, "azimuth");
            order.nearestDrivers.add(nearestDriver);
        }
    }

    private static void parseServiceOrders(Element element, Order order) throws Exception {
        // Searches all descendants of the order element, so every taxiServiceOrder at any depth
        // becomes a ServiceOrder, appended in document order.
        NodeList nodes = element.getElementsByTagName("taxiServiceOrder");
        for (int i = 0; i < nodes.getLength(); i++) {
            ServiceOrder so = new ServiceOrder();
            Element soNode = (Element) nodes.item(i);
            so.tariffId = XmlUtils.getRequiredAttribute(soNode, "tariffId");
            so.price = XmlUtils.getRequiredLong(soNode, "price");
            so.tariffPriceType = XmlUtils.getRequiredInt(soNode, "tariffPriceType");
            so.tariffName = XmlUtils.getRequiredAttribute(soNode, "tariffName");
            so.taxiServiceName = XmlUtils.getRequiredAttribute(soNode, "taxiServiceName");
            so.paymentType = XmlUtils.getRequiredInt(soNode, "paymentType");
            so.state = XmlUtils.getRequiredInt(soNode, "state");
            XmlUtils.getLongAttribute(soNode, "cashback", 0);
            so.discount = XmlUtils.getLongAttribute(soNode, "discount", 0);
            so.discountType = XmlUtils.getIntAttribute(soNode, "discountType", 0);

            String taxiId = XmlUtils.getRequiredAttribute(soNode, "taxiId");
            Element addServices = XmlUtils.findChild(soNode, "additionalServices");
            if (addServices != null) {
                List<Element> childs = XmlUtils.getChildElements(addServices, "s");
                for (int j = 0; j < childs.size(); j++) {
                    OrderLine addService = new OrderLine();
                    Element it = childs.get(j);
                    addService.id = XmlUtils.getRequiredInt(it, "id");
                    addService.count = XmlUtils.getRequiredInt(it, "count");
                    addService.name = XmlUtils.getRequiredAttribute(it, "name");
                    // Each line carries its service order's taxiId, which getServicesText compares
                    // with the order's own taxiId.
                    addService.taxiId = taxiId;
                    so.additionalServices.add(addService);
                }
            }
            order.serviceOrders.add(so);
        }
    }

    /**
     * Only simple orders have an active service order. With an empty tariffId the first service
     * order is taken; otherwise the first with an equal tariffId, or null when none matches.
     */
    public ServiceOrder getActiveServiceOrder() {
        if (!isSimpleOrder()) {
            return null;
        } else if (TextUtils.isEmpty(tariffId)) {
            return serviceOrders.get(0);
        } else {
            for (int i = 0; i < serviceOrders.size(); i++) {
                if (TextUtils.equals(serviceOrders.get(i).tariffId, tariffId)) {
                    return serviceOrders.get(i);
                }
            }
        }
        return null;
    }

    public String getServicesText() {
        // A HashSet drops repeated display names, so the joined order of services is not fixed.
        HashSet<String> services = new HashSet<>();
        for (ServiceOrder serviceOrder : serviceOrders) {
            for (OrderLine svc : serviceOrder.additionalServices) {
                // When the order has a taxiId, lines from other taxiIds are skipped; with an empty
                // taxiId every line is kept.
                if (!TextUtils.isEmpty(taxiId) && !TextUtils.equals(taxiId, svc.taxiId)) {
                    continue;
                }
                services.add(svc.getDisplayName());
            }
        }
        return Plurals.joinNonEmpty(TextUtils.join(", ", services), comment, ", ");
    }

    public long getPriceValue() {
        try {
            // Long.parseLong throws NumberFormatException for both null and non-numeric text, so
            // either case falls through to return 0.
            return Long.parseLong(price);
        } catch (NumberFormatException ignored) {
        }
        return 0;
    }

    public GeoPoint getStartLatLng() {
        Address firstLocation = getFirstLocation();
        if (firstLocation == null) {
            // An empty route gives a default GeoPoint rather than null.
            return new GeoPoint();
        }
        return firstLocation.getLatLng();
    }

    public String getCostRange(boolean formatKopecks) {
        if (isSimpleOrder()) {
            return getCostText(formatKopecks);
        } else {
            // min and max start at opposite extremes so the first counted price sets both; if
            // either is still there afterwards, no service order was counted.
            long max = Long.MIN_VALUE, min = Long.MAX_VALUE;
            for (ServiceOrder serviceOrder : serviceOrders) {
                // A single service order with tariffPriceType 3 in state 0 makes the whole result
                // pending at once; otherwise only state 3 orders contribute a price.
                if (serviceOrder.tariffPriceType == 3 && serviceOrder.state == 0) {
                    return "Стоимость уточняется";
                } else if (serviceOrder.state != 3) {
                    continue;
                }
                long price = serviceOrder.price;
                if (price > max) {
                    max = price;
                }
                if (price < min) {
                    min = price;
                }
            }
            if (min == Long.MAX_VALUE || max == Long.MIN_VALUE) {
                return "Стоимость уточняется";
            }
            // hasServiceType looks at all service orders, not only the counted ones; any of type 2
            // shows just the lower bound.
            if (hasServiceType(2)) {
                return "от " + formatMoney(min, formatKopecks);
            }
            // Counted prices 300 and 450 give a from-to text; two prices of 300 give the single
            // amount.
            return min == max
                    ? formatMoney(min, formatKopecks)
                    : "от " + formatMoney(min, formatKopecks) + " до " + formatMoney(max, formatKopecks);
        }
    }

    @SuppressLint("DefaultLocale")
    public String getStatusText() {
        String text = STATUS_NAMES.get(status);
        return text == null ? String.format("Неизвестное состояние заказа: %d", status) : text;
    }

    public GeoPoint getNextLocationAddress(int startLocation) {
        // A default GeoPoint is returned when startLocation is the last index or beyond; for a
        // three-entry route, startLocation 1 gives route.get(2) and 2 gives the default.
        if (startLocation >= route.size() - 1) {
            return new GeoPoint();
        }
        Address nextLocation = route.get(startLocation + 1);
        if (nextLocation == null) {
            return new GeoPoint();
        }
        return nextLocation.getLatLng();
    }

    public boolean hasServiceType(int priceType) {
        for (ServiceOrder serviceOrder : serviceOrders) {
            if (serviceOrder.tariffPriceType == priceType) {
                return true;
            }
        }
        return false;
    }

    public boolean isSimpleOrder() {
        // True when a tariffId is set or there are zero or one service orders; otherwise
        // getCostRange shows a range.
        return !TextUtils.isEmpty(tariffId) || serviceOrders.size() <= 1;
    }

    public String getEtaText() {
        // Values up to 2, including 0 from an absent attribute, give the fixed under-three-minutes
        // text; 5 gives 5 minutes.
        if (carOnSiteMinutes > 2)
            return String.format("%d мин", carOnSiteMinutes);
        return "менее 3 мин";
    }

    public Address getFirstLocation() {
        return route.size() > 0 ? route.get(0) : null;
    }

    public List<Address> getRemainingLocations() {
        // subList is a view backed by route, so structural changes to route afterwards invalidate
        // it; with one or no location a new empty list is returned.
        return route.size() > 1 ? route.subList(1, route.size()) : new ArrayList<>();
    }
}
