// Stand-in for the dispatch server that can't be had: the client's commands, the state they keep in
// memory (users, orders, tickets, card bindings, cashback) and a plain dispatcher and driver.
package dispatch;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;

import org.w3c.dom.Element;

import dispatch.DispatchServer.Node;

/**
 * Serves the client's dispatch commands from in-memory maps and lists. handle looks up the
 * device's user by the request's deviceUid attribute and switches on the command name. Each
 * command either adds nodes to the response or throws Failure, whose status and message become the
 * reply's error. The entry points are synchronized on the one instance, so users, orders, tickets
 * and the id counters are shared under that lock. Orders are priced by quote and stored by
 * sendOrder, and step moves them on only when update is polled. Tickets carry a change number,
 * which update compares with the number last sent to each session id.
 */
final class Commands {

    /** A refused request: the reply gets this status and the message as its error. */
    static final class Failure extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final String status;

        Failure(String message) {
            this("Error", message);
        }

        Failure(String status, String message) {
            super(message);
            this.status = status;
        }
    }

    static final class User {
        String uid, phone;
        long balance;
        List<Map<String, String>> bindings = new ArrayList<>();
        Map<String, String> pendingBinding;
    }

    /** One tariff offered for an order, with its price. */
    static final class Offer {
        Data.Tariff tariff;
        long price, discount;
        int priceType;
        Map<Data.Wish, Integer> wishes = new LinkedHashMap<>();
    }

    static final class Order {
        int id, status, payment;
        String uid, comment;
        long reqAutoTime, filingTime, lastStep, cashback;
        boolean preorder, confirmCarOnSite, shown, archived;
        List<Map<String, String>> route;
        List<Offer> offers = new ArrayList<>();
        Offer winner;
        Map<String, String> driver;
        double[] car;
        List<double[]> nearby = new ArrayList<>();
    }

    static final class Ticket {
        int id;
        String uid;
        long createTime, updateTime;
        int change;
        List<Message> messages = new ArrayList<>();
    }

    static final class Message {
        int id, type;
        long time;
        boolean read;
        String text;
    }

    private static final long CODE_LIFETIME = 10 * 60000;
    private static final long PREORDER_LEAD = 30 * 60000;
    private static final long SLOT = 30 * 60000;
    private static final double CAR_SPEED = 25 / 3.6; // m/s

    private final Data data;
    private final String payUrlBase;
    private final Random random = new Random();
    private final Map<String, User> users = new HashMap<>();
    private final Map<String, User> phones = new HashMap<>();
    private final Map<String, String> smsOutbox = new HashMap<>();
    private final Map<String, Long> codeTimes = new HashMap<>();
    private final List<Order> orders = new ArrayList<>();
    private final List<Ticket> tickets = new ArrayList<>();
    private int nextOrderId = 1001, nextTicketId = 1, nextMessageId = 1, nextBindingId = 1;
    /** Ticket changes are numbered; a session's update brings the tickets changed since its last one. */
    private int changes;
    private final Map<String, Integer> sentChanges = new HashMap<>();
    /**
     * In this stub an order moves on by one status per update poll once this many milliseconds
     * have passed since its last step, not by any driver's or dispatcher's action. setStepInterval
     * changes the gap; with 0, every poll after the order was first shown advances it.
     */
    private long stepInterval = 10000;

    Commands(Data data, String payUrlBase) {
        this.data = data;
        this.payUrlBase = payUrlBase;
    }

    synchronized String lastSmsCode(String phone) {
        return smsOutbox.get(phone);
    }

    synchronized void setStepInterval(long millis) {
        stepInterval = millis;
    }

    synchronized int addSupportReply(int ticketId, String text) {
        for (Ticket ticket : tickets) {
            if (ticket.id == ticketId) {
                return addMessage(ticket, 2, text).id;
            }
        }
        throw new IllegalArgumentException("No ticket " + ticketId);
    }

    synchronized void handle(String command, Element request, Node response) {
        User user = users.get(request.getAttribute("deviceUid"));
        switch (command) {
            case "sessionInit":
                sessionInit(response);
                break;
            case "update":
                update(user, request.getAttribute("sessionId"), response);
                break;
            case "getRegisterDeviceParams":
                response.add("registerDeviceParams").set("registerType", data.registerType);
                break;
            case "smsForRegisterDevice":
                sendSms(body(request, "smsForRegisterDevice").getAttribute("phone"));
                break;
            case "registerDevice": {
                Element body = body(request, "registerDevice");
                String phone = body.getAttribute("phone");
                Long sent = codeTimes.get(phone);
                if (sent == null || System.currentTimeMillis() - sent > CODE_LIFETIME) {
                    throw new Failure("Код не запрашивался или устарел, запросите новый");
                }
                if (!smsOutbox.get(phone).equals(body.getAttribute("smsCode").trim())) {
                    throw new Failure("Неверный код из SMS");
                }
                codeTimes.remove(phone);
                register(phone, response);
                break;
            }
            case "registerDeviceByFirebase": {
                // The ID token can't be checked without Firebase: any token stands for a signed-in phone.
                Element body = body(request, "registerDevice");
                if (body.getAttribute("idToken").isEmpty()) {
                    throw new Failure("Нет подтверждения номера телефона");
                }
                register(checkPhone(body.getAttribute("phone")), response);
                break;
            }
            case "registerDeviceByFirebaseFail": {
                Element body = body(request, "registerDeviceError");
                System.out.println("Firebase registration failed for " + body.getAttribute("phone")
                        + " at stage " + body.getAttribute("stage") + ": " + body.getAttribute("message"));
                break;
            }
            case "getBestAddresses":
                bestAddresses(user, body(request, "address"), response);
                break;
            case "getBestCities":
                bestCities(body(request, "city"), response);
                break;
            case "getPrice":
                price(user, body(request, "order"), response);
                break;
            case "sendOrder":
                sendOrder(registered(user), body(request, "order"));
                break;
            case "cancelOrder": {
                Order order = order(user, request);
                if (order.status != 0 && order.status != 3 && order.status != 5 && order.status != 4) {
                    throw new Failure("Заказ уже нельзя отменить");
                }
                order.status = 2;
                order.nearby.clear();
                order.confirmCarOnSite = false;
                order.shown = false;
                order.lastStep = System.currentTimeMillis();
                response.add("message").set("value", "Заказ отменён");
                break;
            }
            case "callToDriver": {
                Order order = order(user, request);
                if (order.status != 5 && order.status != 4 && order.status != 6) {
                    throw new Failure("На заказ не назначен водитель");
                }
                response.add("message").set("value", "Водитель " + order.driver.get("name") + " перезвонит вам");
                break;
            }
            case "carOnSiteMessageRead":
                order(user, request).confirmCarOnSite = false;
                break;
            case "getHistory":
                history(user, response);
                break;
            case "supportTicket": {
                Ticket ticket = new Ticket();
                ticket.id = nextTicketId++;
                ticket.uid = registered(user).uid;
                ticket.createTime = System.currentTimeMillis();
                addMessage(ticket, 1, checkMessage(body(request, "ticket").getAttribute("message")));
                tickets.add(ticket);
                response.add("ticket").set("ticketId", ticket.id);
                break;
            }
            case "supportMessage": {
                Element body = body(request, "message");
                addMessage(ticket(user, body), 1, checkMessage(body.getAttribute("message")));
                break;
            }
            case "supportMessageRead": {
                Element body = body(request, "message");
                Ticket ticket = ticket(user, body);
                for (Message message : ticket.messages) {
                    if (String.valueOf(message.id).equals(body.getAttribute("messageId")) && !message.read) {
                        message.read = true;
                        ticket.change = ++changes;
                    }
                }
                break;
            }
            case "getBindings": {
                Node list = response.add("Bindings").add("BindingInfoList");
                for (Map<String, String> binding : registered(user).bindings) {
                    list.add("BindingInfo").setAll(binding);
                }
                break;
            }
            case "bindCard": {
                // The bank's page would take the card; the stand-in makes up the card it would report.
                int n = nextBindingId++;
                Map<String, String> binding = new LinkedHashMap<>();
                binding.put("BindingId", "b-" + n);
                binding.put("MaskedPan", String.format("411111XXXXXX%04d", n));
                binding.put("ExpiryDate", new SimpleDateFormat("yyyyMM").format(new Date(System.currentTimeMillis() + 3 * 365 * 86400000L)));
                registered(user).pendingBinding = binding;
                response.add("TestPay").set("PayUrl", payUrlBase + binding.get("BindingId"));
                break;
            }
            case "bindingCardComplete":
                if (registered(user).pendingBinding == null) {
                    throw new Failure("Привязка карты не начата");
                }
                user.bindings.add(user.pendingBinding);
                user.pendingBinding = null;
                break;
            case "cancelTestPayCommand":
                if (user != null) {
                    user.pendingBinding = null;
                }
                break;
            case "unbindCard": {
                String id = body(request, "UnbindCard").getAttribute("BindingId");
                if (!registered(user).bindings.removeIf(b -> b.get("BindingId").equals(id))) {
                    throw new Failure("Карта не найдена");
                }
                break;
            }
            case "getClientTariffDescription2": {
                Data.Taxi taxi = data.taxiByName(body(request, "taxi").getAttribute("name"));
                if (taxi == null) {
                    throw new Failure("Служба такси не найдена");
                }
                response.add("message").set("value", tariffDescription(taxi));
                break;
            }
            case "getCashbackDescription":
                response.add("message").set("value", cashbackDescription());
                break;
            case "getCashBack":
                response.add("cashbackList").add("cashback").set("taxies", String.join(", ", cashbackTaxis()))
                        .set("balance", user == null ? 0 : user.balance);
                break;
            case "getProfile":
                response.add("profile").set("phone", registered(user).phone).set("name", "");
                break;
            default:
                throw new Failure("Неизвестная команда " + command);
        }
    }

    private void sessionInit(Node response) {
        Node settings = response.add("settings").set("enableCardPayment", data.cardPayment).set("mapTileSrc", data.mapTileSrc);
        settings.add("clientSettings").set("isMultyOrderCorporateClient", data.corporate);
        Node list = settings.add("taxiList");
        for (Data.Taxi taxi : data.taxis) {
            list.add("taxi").set("name", taxi.name).set("dispPhone", taxi.phone)
                    .set("hasClientTariffDescription", taxi.tariffDescription).set("hasCashbackDescription", taxi.cashback);
        }
    }

    // ---------------------------------------------------------------- registration

    private String checkPhone(String phone) {
        if (!phone.matches("\\+7\\d{10}")) {
            throw new Failure("Неверный номер телефона");
        }
        return phone;
    }

    /** The SMS gateway: the code goes to stdout and into the outbox that lastSmsCode reads. */
    private void sendSms(String phone) {
        String code = String.format("%04d", random.nextInt(10000));
        smsOutbox.put(checkPhone(phone), code);
        codeTimes.put(phone, System.currentTimeMillis());
        System.out.println("SMS to " + phone + ": код подтверждения " + code);
    }

    private void register(String phone, Node response) {
        User user = phones.get(phone);
        if (user == null) {
            user = new User();
            user.uid = "U" + UUID.randomUUID().toString().replace("-", "");
            user.phone = phone;
            phones.put(phone, user);
            users.put(user.uid, user);
        }
        Node node = response.add("registerDevice").set("uid", user.uid);
        node.add("clientSettings").set("isMultyOrderCorporateClient", data.corporate);
    }

    private static User registered(User user) {
        if (user == null) {
            throw new Failure("Устройство не зарегистрировано, пройдите регистрацию");
        }
        return user;
    }

    private static Element body(Element request, String name) {
        Element body = Data.child(request, name);
        if (body == null) {
            throw new Failure("В запросе нет элемента " + name);
        }
        return body;
    }

    // ---------------------------------------------------------------- addresses

    private void bestAddresses(User user, Element request, Node response) {
        String coords = request.getAttribute("coords");
        Node objects = response.add("objects").set("coords", coords);
        List<Map<String, String>> found = new ArrayList<>();
        if ("2".equals(request.getAttribute("searchType"))) {
            Map<String, String> nearest = nearest(Data.point(coords));
            if (nearest != null) {
                found.add(nearest);
            }
        } else {
            found = search(user, request);
        }
        for (Map<String, String> place : found) {
            location(objects.add("object"), place);
        }
    }

    /** Places whose city, street and name hold every word typed, with a house number starting as typed. */
    private List<Map<String, String>> search(User user, Element request) {
        List<String> words = new ArrayList<>(Arrays.asList(normalize(request.getAttribute("partOfAddress")).split("[^\\p{L}\\p{N}/-]+")));
        words.remove("");
        String house = null;
        if (!words.isEmpty() && Character.isDigit(words.get(words.size() - 1).charAt(0))) {
            house = words.remove(words.size() - 1);
        }
        String cityId = request.getAttribute("cityId");
        List<Map<String, String>> candidates = new ArrayList<>();
        if ("true".equals(request.getAttribute("useLastAddresses")) && user != null) {
            for (int i = orders.size() - 1; i >= 0; i--) {
                if (orders.get(i).uid.equals(user.uid)) {
                    for (Map<String, String> loc : orders.get(i).route) {
                        if (Data.point(loc.get("position")) != null && (cityId.isEmpty() || cityId.equals(loc.get("cityId")))) {
                            candidates.add(loc);
                        }
                    }
                }
            }
        }
        for (Data.City city : data.cities) {
            if (cityId.isEmpty() || cityId.equals(city.id)) {
                for (Map<String, String> place : city.places) {
                    // Without a house number: streets and named places; with no words: named places only.
                    String type = place.get("type");
                    if (house != null || type.equals("3") || (type.equals("1") && !words.isEmpty())) {
                        candidates.add(place);
                    }
                }
            }
        }
        int max = Integer.parseInt(request.getAttribute("maxResults"));
        Set<String> keys = new LinkedHashSet<>();
        List<Map<String, String>> result = new ArrayList<>();
        for (Map<String, String> loc : candidates) {
            String cityName = loc.get("cityId").substring(loc.get("cityId").lastIndexOf(',') + 1);
            String text = normalize(cityName + " " + loc.get("streetName") + " " + loc.get("objectName"));
            boolean found = house == null || normalize(loc.get("house")).startsWith(house);
            for (String word : words) {
                found &= text.contains(word);
            }
            if (found && result.size() < max
                    && keys.add(loc.get("cityId") + "|" + loc.get("streetName") + "|" + loc.get("house") + "|" + loc.get("objectName"))) {
                result.add(loc);
            }
        }
        return result;
    }

    /** The nearest house or named place within 500 m, else the bare point in the nearest city. */
    private Map<String, String> nearest(double[] p) {
        if (p == null) {
            return null;
        }
        Map<String, String> best = null;
        double bestDistance = 500;
        Data.City bestCity = null;
        for (Data.City city : data.cities) {
            if (bestCity == null || Data.distance(p, city.centre) < Data.distance(p, bestCity.centre)) {
                bestCity = city;
            }
            for (Map<String, String> place : city.places) {
                double[] position = Data.point(place.get("position"));
                if (position != null && Data.distance(p, position) < bestDistance) {
                    best = place;
                    bestDistance = Data.distance(p, position);
                }
            }
        }
        if (best != null) {
            return best;
        }
        Map<String, String> point = new LinkedHashMap<>();
        point.put("cityId", bestCity.id);
        point.put("type", "0");
        point.put("position", Data.format(p));
        point.put("supportedCity", Data.distance(p, bestCity.centre) <= bestCity.radius ? "1" : "0");
        return point;
    }

    private void bestCities(Element request, Node response) {
        String part = normalize(request.getAttribute("partOfCityName"));
        final double[] p = Data.point(request.getAttribute("coords"));
        List<Data.City> found = new ArrayList<>();
        for (Data.City city : data.cities) {
            if (normalize(city.id.substring(city.id.lastIndexOf(',') + 1)).contains(part)) {
                found.add(city);
            }
        }
        if (p != null) {
            Collections.sort(found, new Comparator<Data.City>() {
                @Override
                public int compare(Data.City a, Data.City b) {
                    return Double.compare(Data.distance(p, a.centre), Data.distance(p, b.centre));
                }
            });
        }
        Node list = response.add("cities");
        for (Data.City city : found) {
            list.add("city").set("cityId", city.id).set("timeZone", city.timeZone);
        }
    }

    private static String normalize(String s) {
        return s == null ? "" : s.toLowerCase(Locale.ROOT).replace('ё', 'е').trim();
    }

    /** A location as the client's Address reads it: the city path and its time zone always there. */
    private void location(Node node, Map<String, String> loc) {
        Data.City city = data.city(loc.get("cityId"));
        node.setAll(loc).set("timeZone", city != null ? city.timeZone : data.cities.get(0).timeZone);
    }

    // ---------------------------------------------------------------- prices and orders

    /** The route of a getPrice or sendOrder request; a point without a city gets the pickup's. */
    private List<Map<String, String>> route(Element order) {
        Element route = body(order, "route");
        List<Map<String, String>> list = new ArrayList<>();
        for (Element e : Data.all(route, "location")) {
            Map<String, String> loc = Data.attributes(e);
            if (loc.get("cityId") == null || loc.get("cityId").isEmpty()) {
                loc.put("cityId", list.isEmpty() ? data.cities.get(0).id : list.get(0).get("cityId"));
            }
            list.add(loc);
        }
        if (list.isEmpty()) {
            throw new Failure("Не указан маршрут");
        }
        return list;
    }

    /**
     * The price of a tariff for the route: base fare and per-km rate over the located points, at
     * least the minimum, plus the wishes. Unlocated stops leave it open ("от", by taximeter); an
     * unlocated pickup leaves it to the dispatcher.
     */
    private Offer quote(Data.Tariff tariff, List<Map<String, String>> route, Element order, User user, boolean useCashback) {
        Offer offer = new Offer();
        offer.tariff = tariff;
        double[] prev = Data.point(route.get(0).get("position"));
        if (prev == null) {
            offer.priceType = 3;
            return offer;
        }
        double metres = 0;
        boolean open = false;
        for (Map<String, String> loc : route.subList(1, route.size())) {
            double[] p = Data.point(loc.get("position"));
            if (p == null) {
                open = true;
            } else {
                metres += Data.distance(prev, p);
                prev = p;
            }
        }
        long price = Math.max(tariff.base + Math.round(tariff.perKm * metres / 1000), tariff.minimum);
        Element extras = Data.child(order, "additionalServices");
        for (Element s : extras == null ? new ArrayList<Element>() : Data.all(extras, "s")) {
            for (Data.Wish wish : tariff.taxi.wishes) {
                if (s.getAttribute("taxiId").equals(tariff.taxi.id) && s.getAttribute("id").equals(String.valueOf(wish.id))) {
                    int count = Math.min(Integer.parseInt(s.getAttribute("count")), wish.maxAmount);
                    offer.wishes.put(wish, count);
                    price += wish.cost * count;
                }
            }
        }
        offer.price = Math.round(price / 100.0) * 100;
        offer.priceType = open ? 2 : tariff.priceType;
        if (useCashback && user != null && tariff.taxi.cashback && user.balance > 0) {
            offer.discount = Math.min(user.balance, offer.price * data.cashbackMaxPayPercent / 100) / 100 * 100;
            offer.price -= offer.discount;
        }
        return offer;
    }

    private void price(User user, Element order, Node response) {
        List<Map<String, String>> route = route(order);
        long firstSlot = (System.currentTimeMillis() + SLOT) / SLOT * SLOT + SLOT;
        Node prices = response.add("prices");
        for (Data.Taxi taxi : data.taxis) {
            Node service = prices.add("taxiService").set("taxiServiceId", taxi.id).set("taxiServiceName", taxi.name)
                    .set("paymentType", order.getAttribute("paymentMethod"));
            for (Data.Tariff tariff : taxi.tariffs) {
                Offer offer = quote(tariff, route, order, user, true);
                Node node = service.add("price").set("tariffId", tariff.id).set("tariffName", tariff.name)
                        .set("tariffShortName", tariff.shortName).set("tariffDesc", tariff.desc)
                        .set("price", offer.price).set("discount", offer.discount).set("discountType", offer.discount > 0 ? 32 : 0)
                        .set("tariffIconName", tariff.iconName).set("tariffIconColor", tariff.iconColor)
                        .set("tariffPriceType", offer.priceType);
                if (offer.priceType == 3) {
                    node.set("priceComment", "Стоимость рассчитает диспетчер");
                } else if (offer.priceType == 2) {
                    node.set("priceComment", "Итог по таксометру");
                }
                if (taxi.preorderSlots > 0) {
                    // As soon as possible, or one of the half-hour pre-order slots
                    StringBuilder times = new StringBuilder("0");
                    for (int i = 0; i < taxi.preorderSlots; i++) {
                        times.append(';').append(firstSlot + i * SLOT);
                    }
                    node.set("availableReqAutoTimes", times);
                }
            }
            Node wishes = service.add("additionalServices");
            for (Data.Wish wish : taxi.wishes) {
                wishes.add("s").set("id", wish.id).set("name", wish.name).set("cost", wish.cost).set("maxAmount", wish.maxAmount);
            }
        }
    }

    private void sendOrder(User user, Element request) {
        List<Map<String, String>> route = route(request);
        if (Data.point(route.get(0).get("position")) == null) {
            throw new Failure("Место подачи не найдено на карте, уточните адрес");
        }
        Order order = new Order();
        order.payment = Integer.parseInt(request.getAttribute("paymentMethod"));
        if (order.payment == 2) {
            Element card = Data.child(request, "BindingInfo");
            boolean bound = false;
            for (Map<String, String> binding : user.bindings) {
                bound |= card != null && binding.get("BindingId").equals(card.getAttribute("BindingId"));
            }
            if (!bound) {
                throw new Failure("Карта для оплаты не привязана");
            }
        }
        String cashback = request.getAttribute("payUsingCashback");
        for (String id : request.getAttribute("taxiFilter").split(";")) {
            if (!id.isEmpty()) {
                Data.Tariff tariff = data.tariff(id);
                if (tariff == null) {
                    throw new Failure("Тариф " + id + " больше не действует");
                }
                order.offers.add(quote(tariff, route, request, user, cashback.equals("1") || cashback.equals("true")));
            }
        }
        if (order.offers.isEmpty()) {
            throw new Failure("Не выбран тариф");
        }
        order.id = nextOrderId++;
        order.uid = user.uid;
        order.route = route;
        order.comment = request.getAttribute("comment");
        order.filingTime = System.currentTimeMillis();
        // The nearest time (0, or a time already past) is the time the order is taken.
        order.reqAutoTime = Math.max(Long.parseLong(request.getAttribute("reqAutoTime")), order.filingTime);
        order.lastStep = order.filingTime;
        order.preorder = order.reqAutoTime > order.filingTime + 15 * 60000;
        orders.add(order);
    }

    private Order order(User user, Element request) {
        String id = body(request, "order").getAttribute("orderId");
        for (Order order : orders) {
            if (order.uid.equals(registered(user).uid) && String.valueOf(order.id).equals(id)) {
                return order;
            }
        }
        throw new Failure("Заказ не найден");
    }

    /**
     * The device's live orders, each moved one step on (once shown and the step interval passed),
     * and its support tickets that changed since the session's last update.
     */
    private void update(User user, String session, Node response) {
        Node list = response.add("orders");
        if (user == null) {
            return;
        }
        long now = System.currentTimeMillis();
        for (Order order : orders) {
            if (order.uid.equals(user.uid) && !order.archived) {
                if (order.shown && now - order.lastStep >= stepInterval) {
                    step(order, now);
                    order.lastStep = now;
                }
                if (!order.archived) {
                    write(list.add("order"), order);
                    order.shown = true;
                }
            }
        }
        Node ticketList = response.add("supportTickets");
        Integer sent = sentChanges.put(session, changes);
        for (Ticket ticket : tickets) {
            if (ticket.uid.equals(user.uid) && (sent == null || ticket.change > sent)) {
                Node node = ticketList.add("ticket").set("ticketId", ticket.id).set("state", 0)
                        .set("createTime", ticket.createTime).set("updateTime", ticket.updateTime);
                for (Message m : ticket.messages) {
                    node.add("message").set("messageId", m.id).set("createTime", m.time).set("messageType", m.type)
                            .set("readStatus", m.read).set("message", m.text);
                }
            }
        }
    }

    /** Dispatcher and driver: 0 waiting, 3 searching, 5 car assigned, 4 car on site, 6 ride, 1 done, then off. */
    private void step(Order order, long now) {
        double[] pickup = Data.point(order.route.get(0).get("position"));
        switch (order.status) {
            case 0:
                if (order.preorder && now < order.reqAutoTime - PREORDER_LEAD) {
                    return;
                }
                // The four nearby cars are made up in this stub, at 900, 1250, 1600 and 1950 m
                // from the pickup. Their angle argument is fixed by the order id: for order 1001
                // the first is (1001 * 73) % 360 = 353.
                for (int i = 0; i < 4; i++) {
                    order.nearby.add(Data.offset(pickup, 900 + 350 * i, (order.id * 73 + i * 97) % 360));
                }
                order.status = 3;
                break;
            case 3:
                // No choice is made here: the first offered tariff always wins, and the driver is
                // picked by order id modulo the driver count. For example, order 1001 with three
                // drivers gets drivers.get(2).
                order.winner = order.offers.get(0);
                order.driver = data.drivers.get(order.id % data.drivers.size());
                order.car = order.nearby.get(0);
                order.nearby.clear();
                order.status = 5;
                break;
            case 5:
                // The car jumps straight to the pickup in one step, and to the route's midpoint
                // and last located point in the next two, with no positions in between.
                order.car = pickup;
                order.confirmCarOnSite = true;
                order.status = 4;
                break;
            case 4:
                order.car = midway(order, pickup);
                order.confirmCarOnSite = false;
                order.status = 6;
                break;
            case 6:
                order.car = lastPoint(order, pickup);
                order.status = 1;
                User user = users.get(order.uid);
                user.balance = Math.max(0, user.balance - order.winner.discount);
                if (order.winner.tariff.taxi.cashback) {
                    order.cashback = Math.round(order.winner.price * data.cashbackPercent / 100.0 / 100) * 100;
                    user.balance += order.cashback;
                }
                break;
            default:
                order.archived = true;
        }
    }

    private static double[] lastPoint(Order order, double[] pickup) {
        double[] last = pickup;
        for (Map<String, String> loc : order.route) {
            double[] p = Data.point(loc.get("position"));
            last = p != null ? p : last;
        }
        return last;
    }

    private static double[] midway(Order order, double[] pickup) {
        double[] last = lastPoint(order, pickup);
        return new double[] { (pickup[0] + last[0]) / 2, (pickup[1] + last[1]) / 2 };
    }

    private void write(Node node, Order order) {
        Offer main = order.winner != null ? order.winner : order.offers.get(0);
        double[] pickup = Data.point(order.route.get(0).get("position"));
        String forecast = "";
        long eta = 0;
        if (!order.nearby.isEmpty()) {
            long minutes = (long) Math.ceil(Data.distance(order.nearby.get(0), pickup) / CAR_SPEED / 60);
            forecast = "Ищем машину\nближайшая в " + minutes + " мин от вас";
        } else if (order.status == 0 && order.preorder) {
            forecast = "Машина будет назначена к времени подачи";
        } else if (order.status == 5) {
            eta = Math.round(Data.distance(order.car, pickup) / CAR_SPEED) * 1000;
        }
        node.set("id", order.id).set("status", order.status).set("reqAutoTime", order.reqAutoTime)
                .set("filingTime", order.filingTime)
                .set("taxiId", order.winner != null ? main.tariff.taxi.id : "")
                .set("tariffId", order.winner != null ? main.tariff.id : "")
                .set("tariffName", order.winner != null ? main.tariff.name : "")
                .set("taxiServiceName", order.winner != null ? main.tariff.taxi.name : "")
                .set("paymentType", order.payment).set("price", main.price).set("discount", main.discount)
                .set("discountType", main.discount > 0 ? 32 : 0).set("tariffPriceType", main.priceType)
                .set("cashback", order.cashback).set("comment", order.comment).set("preorder", order.preorder)
                .set("confirmCarOnSiteMessage", order.confirmCarOnSite).set("dispPhone", main.tariff.taxi.phone)
                .set("driverAppointmentForecast", forecast).set("carOnSiteLeftTime", eta);
        Node offers = node.add("taxiServiceOrders");
        for (Offer offer : order.offers) {
            int state = order.winner == null ? order.status : offer == order.winner ? order.status : 2;
            Node so = offers.add("taxiServiceOrder").set("taxiId", offer.tariff.taxi.id).set("tariffId", offer.tariff.id)
                    .set("tariffName", offer.tariff.name).set("taxiServiceName", offer.tariff.taxi.name)
                    .set("price", offer.price).set("tariffPriceType", offer.priceType).set("paymentType", order.payment)
                    .set("state", state).set("discount", offer.discount).set("discountType", offer.discount > 0 ? 32 : 0)
                    .set("cashback", offer == order.winner ? order.cashback : 0);
            if (!offer.wishes.isEmpty()) {
                Node wishes = so.add("additionalServices");
                for (Map.Entry<Data.Wish, Integer> e : offer.wishes.entrySet()) {
                    wishes.add("s").set("id", e.getKey().id).set("count", e.getValue()).set("name", e.getKey().name);
                }
            }
        }
        Node route = node.add("route");
        for (Map<String, String> loc : order.route) {
            location(route.add("location"), loc);
        }
        if (order.driver != null) {
            node.add("driver").setAll(order.driver).set("position", Data.format(order.car));
        }
        if (!order.nearby.isEmpty()) {
            Node cars = node.add("nearestDrivers");
            for (double[] car : order.nearby) {
                cars.add("nearestDriver").set("pos", Data.format(car))
                        .set("azimuth", String.format(Locale.ENGLISH, "%.1f", Data.bearing(car, pickup)));
            }
        }
    }

    private void history(User user, Node response) {
        Node list = response.add("orders");
        for (int i = orders.size() - 1; i >= 0 && user != null; i--) {
            Order order = orders.get(i);
            if (order.uid.equals(user.uid) && (order.status == 1 || order.status == 2)) {
                write(list.add("order"), order);
            }
        }
    }

    // ---------------------------------------------------------------- support

    private static String checkMessage(String text) {
        text = text.trim();
        if (text.isEmpty()) {
            throw new Failure("Пустое сообщение");
        }
        if (text.length() > 1024) {
            throw new Failure("Сообщение не должно превышать 1024 знака");
        }
        return text;
    }

    private Ticket ticket(User user, Element body) {
        for (Ticket ticket : tickets) {
            if (ticket.uid.equals(registered(user).uid) && String.valueOf(ticket.id).equals(body.getAttribute("ticketId"))) {
                return ticket;
            }
        }
        throw new Failure("Обращение не найдено");
    }

    /** type 1 from the user (read), 2 from support (unread until the user reads it). */
    private Message addMessage(Ticket ticket, int type, String text) {
        Message message = new Message();
        message.id = nextMessageId++;
        message.type = type;
        message.read = type == 1;
        message.text = text;
        message.time = System.currentTimeMillis();
        ticket.messages.add(message);
        ticket.updateTime = message.time;
        ticket.change = ++changes;
        return message;
    }

    // ---------------------------------------------------------------- descriptions

    private List<String> cashbackTaxis() {
        List<String> names = new ArrayList<>();
        for (Data.Taxi taxi : data.taxis) {
            if (taxi.cashback) {
                names.add(taxi.name);
            }
        }
        return names;
    }

    private String tariffDescription(Data.Taxi taxi) {
        StringBuilder html = new StringBuilder("<h3>").append(taxi.name).append("</h3>");
        for (Data.Tariff t : taxi.tariffs) {
            html.append("<p><b>").append(t.name).append("</b> — ").append(t.desc).append("<br/>Посадка ")
                    .append(data.money(t.base)).append(", далее ").append(data.money(t.perKm)).append(" за км, минимум ")
                    .append(data.money(t.minimum)).append(t.priceType == 2 ? ", оплата по таксометру" : ", цена известна заранее")
                    .append("</p>");
        }
        if (!taxi.wishes.isEmpty()) {
            html.append("<p><b>Дополнительные услуги</b>");
            for (Data.Wish wish : taxi.wishes) {
                html.append("<br/>").append(wish.name).append(" — ").append(data.money(wish.cost));
            }
            html.append("</p>");
        }
        return html.append("<p>Диспетчер: ").append(taxi.phone).append("</p>").toString();
    }

    private String cashbackDescription() {
        return "<h3>Кэшбэк</h3><p>За каждую выполненную поездку в службах: " + String.join(", ", cashbackTaxis())
                + " — на ваш бонусный счёт возвращается " + data.cashbackPercent + "% её стоимости.</p>"
                + "<p>Бонусами можно оплатить до " + data.cashbackMaxPayPercent
                + "% стоимости следующей поездки: отметьте «оплатить кэшбэком» при заказе.</p>";
    }
}
