package app.network.api;

import android.content.pm.PackageInfo;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Vector;

import org.w3c.dom.Element;

import app.core.Address;
import app.core.City;
import app.core.Order;
import app.core.OrderState;
import app.core.TaxiApp;
import app.core.Order.OrderLine;
import app.core2.AppContext;
import app.location.GeoPoint;
import app.net.tcp.TcpClient;
import app.util.AppUtils;
import app.xml.XmlUtils;
import app.xml.XmlWriter;

/**
 * API клиент
 */
public class ApiClient extends TcpClient {

    private long lastRefreshTime = 0; // время последнего запроса на обновление статуса
    private long lastResponseTime = 0; // время получения последнего ответа сервера
    private long lastConnectTime = 0; // время последнего подключения к серверу
    private long lastRequestTime = 0; // время последней отправки запроса на сервер
    private Vector<ResponseListener> listeners = new Vector<>(); // слушатели ответов
    /**
     * Created without an explicit Looper, so it is bound to the thread that constructs ApiClient,
     * and listeners run there. Message codes: 1 delivers a Response, 2 delivers an ErrorInfo, 3
     * shows the string as a toast.
     */
    private final Handler handler = new Handler() { // обработчик сообщений для передачи ответов в главный поток
        @Override
        public void handleMessage(Message msg) {
            // An exception thrown by one listener ends delivery of that message to the remaining
            // listeners; it is only logged.
            try {
                switch (msg.what) {
                    case 1: {
                        Response res = (Response) msg.obj;
                        for (ResponseListener listener : listeners) {
                            listener.onResponse(res);
                        }
                        break;
                    }
                    case 2: {
                        ErrorInfo error = (ErrorInfo) msg.obj;
                        for (ResponseListener listener : listeners) {
                            listener.onError(error);
                        }
                        break;
                    }
                    case 3: {
                        String text = (String) msg.obj;
                        AppContext.showToastOnMain(text);
                        break;
                    }
                }
            } catch (Exception e) {
                AppUtils.logException(e);
            }
        }
    };
    public int sessionId = 0; // идентификатор сессии

    /**
     * Создает запрос с базовыми параметрами
     *
     * @param command название команды
     * @return запрос
     */
    private Request createRequest(String command) throws IOException {
        return new Request(
                command,
                TaxiApp.dataManager.getUid(), // id устройства
                sessionId // идентификатор сессии
        );
    }

    /**
     * Показывает ошибку соединения с сервером
     *
     * @param command команда
     */
    private void reportConnectionError(String command) {
        // Failures of "sessionInit" and "update" stay silent. Every other command is posted to the
        // listeners as an error (code 2).
        try {
            ErrorInfo error;
            switch (command) {
                case "sessionInit":
                    // не показываем сообщение об ошибке
                    break;
                case "update":
                    // не показываем сообщение об ошибке
                    break;
                default:
                    error = new ErrorInfo(command, "Отсутствует соединение с сервером");
                    handler.sendMessage(handler.obtainMessage(2, error));
                    break;
            }
        } catch (Exception e) {
            AppUtils.logDebug(e.getMessage());
        }
    }

    /**
     * Сохраняет сведения об ошибке
     *
     * @param e исключение
     */
    private void logError(Exception e) {
        AppUtils.logDebug(e.getMessage());
    }

    /**
     * Отправляет запрос в сеть
     *
     * @param req запрос
     */
    private void send(Request req) throws IOException {
        sendRequest(req, null, false);
    }

    /**
     * Отправляет запрос в сеть с прикреплёнными данными
     */
    private void sendWithData(Request req, Object data) throws IOException {
        sendRequest(req, data, false);
    }

    /**
     * Отправляет запрос в сеть
     * (first - отправлять даже при отсутствии сессии)
     */
    private void sendRequest(Request req, Object data, boolean first) throws IOException {
        // Every command except the polling "update" stamps lastRequestTime. That stamp keeps
        // processOutgoing on the 5 s interval for the next 60 s.
        if (req.getCommand() != "update") {
            markRequestTime();
        }

        req.finish();

        // формируем запрос
        app.net.tcp.Request r = new app.net.tcp.Request();
        r.key = req.getXml();
        // The command and the attached data travel with the queued request. onResponse passes the
        // data to Response.parse, and onRequestCancelled reads the command back.
        r.target = new KeyValue(req.getCommand(), data);

        // Without a session the request is only queued when first is set. Otherwise it is dropped,
        // not held back.
        if ((sessionId != 0) || first) {
            enqueue(r, first);
        } else { // нет сессии
            // A dropped request is reported only once more than 10 s have passed since onStart.
            // For example, with a start at t, a request at t+4 s is lost silently, while one at
            // t+12 s raises the connection error.
            if (System.currentTimeMillis() - lastConnectTime > 10000) {
                reportConnectionError(req.getCommand());
            }
        }
    }

    /**
     * Добавляет сведения о дополнительных услугах в XML
     *
     * @param extras список
     * @param xmlW   XML-документ
     */
    private void writeAdditionalServices(Collection<? extends OrderLine> extras, XmlWriter xmlW) throws IOException {
        // An empty collection writes no additionalServices element at all. A null collection
        // throws here.
        if (extras.size() > 0) {
            xmlW.startTag("additionalServices");
            for (OrderLine extra : extras) {
                xmlW.startTag("s");
                xmlW.attributeInt("id", extra.id);
                xmlW.attributeInt("count", extra.count);
                xmlW.attributeString("name", extra.name);
                xmlW.attributeString("taxiId", extra.taxiId);
                xmlW.endTag();
            }
            xmlW.endTag();
        }
    }

    /**
     * Добавляет маршрут в XML
     *
     * @param order состояние заказа
     * @param xmlW  XML-документ
     */
    private void writeRoute(OrderState order, XmlWriter xmlW) throws IOException {
        // The route always starts with mainSegment, followed by segments in their stored order.
        // mainSegment must not be null.
        xmlW.startTag("route");
        ArrayList<Address> locations = new ArrayList<>();
        locations.add(order.mainSegment);
        locations.addAll(order.segments);
        for (Address location : locations) {
            xmlW.startTag("location");
            City city = location.cityInfo;
            // A missing city is sent as an empty cityId. The position attribute is omitted
            // entirely when null.
            xmlW.attributeString("cityId", city == null ? "" : city.id);
            xmlW.attributeString("streetName", location.streetName);
            xmlW.attributeString("house", location.house);
            xmlW.attributeString("entrance", location.entrance);
            xmlW.attributeString("objectName", location.objectName);
            xmlW.attributeInt("type", location.type);
            if (location.position != null) {
                xmlW.attributeString("position", location.position);
            }
            xmlW.endTag();
        }
        xmlW.endTag();
    }

    /**
     * Добавляет слушателя ответа
     *
     * @param listener слушатель
     */
    public void addListener(ResponseListener listener) {
        // Vector.contains compares with equals, so adding the same listener twice has no effect.
        if (!listeners.contains(listener)) {
            listeners.addElement(listener);
        }
    }

    /**
     * Запоминает время последней отправки запроса
     */
    public void markRequestTime() {
        // This is public so that callers can keep the fast polling interval without sending
        // anything.
        lastRequestTime = System.currentTimeMillis();
    }

    /**
     * Отправляет запрос на привязку карты
     */
    public void requestBindCard() {
        sendCommand("bindCard");
    }

    /**
     * Отправляет запрос об окончании привязки карты
     */
    public void requestBindingCardComplete() {
        sendCommand("bindingCardComplete");
    }

    /**
     * Отправляет запрос на остановку тестового платежа
     */
    public void requestCancelTestPay() {
        sendCommand("cancelTestPayCommand");
    }

    /**
     * Отправляет запрос на получение списка привязок
     */
    public void requestBindings() {
        sendCommand("getBindings");
    }

    /**
     * Отправляет запрос на удаление привязки
     *
     * @param bindingId привязка
     */
    public void unbindCard(String bindingId) {
        try {
            Request req = createRequest("unbindCard");
            req.startTag("UnbindCard");
            req.attributeString("BindingId", bindingId);
            // first=true: sent even when no session exists yet.
            sendRequest(req, null, true);
        } catch (Exception e) {
            logError(e);
        }
    }

    /**
     * Отправляет запрос на звонок водителю
     *
     * @param order заказ
     */
    public void callToDriver(Order order) {
        try {
            Request req = createRequest("callToDriver");
            req.startTag("order");
            req.attributeInt("orderId", order.orderId);
            send(req);
        } catch (Exception e) {
            logError(e);
        }
    }

    /**
     * Отправляет запрос на аннулирование заказа
     *
     * @param order заказ
     */
    public void cancelOrder(Order order) {
        try {
            Request req = createRequest("cancelOrder");
            req.startTag("order");
            req.attributeInt("orderId", order.orderId);
            send(req);
        } catch (Exception e) {
            logError(e);
        }
    }

    /**
     * Отправляет запрос на изменение статуса прочтения сообщения о прибытии машины
     *
     * @param serviceId идентификатор заказа
     */
    public void carOnSiteMessageRead(int serviceId) {
        try {
            Request req = createRequest("carOnSiteMessageRead");
            req.startTag("order");
            req.attributeInt("orderId", serviceId);
            send(req);
        } catch (Exception e) {
            logError(e);
        }
    }

    /**
     * Отправляет команду по компании
     *
     * @param command команда
     * @param name    название компании
     */
    public void requestTaxiCommand(String command, String name) {
        try {
            Request req = createRequest(command);
            req.startTag("taxi");
            req.attributeString("name", name);
            // first=true: sent even when no session exists yet.
            sendRequest(req, null, true);
        } catch (Exception e) {
            logError(e);
        }
    }

    /**
     * Отправляет запрос на получение подсказок к адресу
     *
     * @param coords   координаты точки
     * @param fromCity город, на территории которого проводится операция (если пусто - не ограничивать)
     */
    public void requestAddressSuggestions(String coords, City fromCity) {
        // searchType 2 (find nearest), no address text, no target city, no recent addresses, a
        // single result.
        requestBestAddresses(2, coords, "", null, fromCity, false, 1);
    }

    /**
     * Отправляет запрос на получение подсказок к адресу
     *
     * @param searchType     вид поиска (1 - обычный, 2 - находить ближайшую)
     * @param coords         координаты точки
     * @param partOfAddress  часть адреса
     * @param targetCity     город, в котором должны заполняться адреса (если пусто, то найденные адреса могут находиться в любом городе)
     * @param fromCity       город, на территории которого проводится операция (если пусто - не ограничивать)
     * @param useLastAddress искать в последних адресах пользователя
     * @param maxResults     максимальное число найденных адресов
     */
    public void requestBestAddresses(int searchType, String coords, String partOfAddress, City targetCity, City fromCity, boolean useLastAddress, int maxResults) {
        try {
            Request req = createRequest("getBestAddresses");
            req.startTag("address");
            // Null text inputs are sent as empty strings. fromCity is omitted when null, and a
            // null targetCity gives an empty cityId.
            req.attributeString("coords", coords == null ? "" : coords);
            req.attributeString("partOfAddress", partOfAddress == null ? "" : partOfAddress);
            req.attributeString("cityId", targetCity != null ? targetCity.id : "");
            req.attributeString("useLastAddresses", useLastAddress ? "true" : "false");
            req.attributeInt("maxResults", maxResults);
            req.attributeInt("searchType", searchType);
            if (fromCity != null) {
                req.attributeString("fromCity", fromCity.id);
            }
            send(req);
        } catch (Exception e) {
            logError(e);
        }
    }

    /**
     * Отправляет запрос на получение подсказок к адресу, которые начинаются с заданной строки
     *
     * @param coords        координаты точки
     * @param partOfAddress часть адреса
     * @param targetCity    город, в котором должны заполняться адреса (если пусто, то найденные адреса могут находиться в любом городе)
     * @param fromCity      город, на территории которого проводится операция (если пусто - не ограничивать)
     * @param useLastAddress искать в последних адресах пользователя
     * @param maxResults    максимальное число найденных адресов
     */
    public void requestAddressesByPart(String coords, String partOfAddress, City targetCity, City fromCity, boolean useLastAddress, int maxResults) {
        requestBestAddresses(1, coords, partOfAddress, targetCity, fromCity, useLastAddress, maxResults);
    }

    /**
     * Отправляет запрос на получение подсказок к названию города
     *
     * @param currentLocation текущие координаты пользователя
     * @param partOfCityName  часть названия
     * @param fromCity        id города, на территории которого проводится операция (если пусто - не ограничивать)
     */
    public void requestBestCities(GeoPoint currentLocation, String partOfCityName, String fromCity) {
        try {
            Request req = createRequest("getBestCities");
            req.startTag("city");
            req.attributeString("coords", currentLocation == null ? "" : currentLocation.toCoordinateString());
            req.attributeString("partOfCityName", partOfCityName == null ? "" : partOfCityName);
            // The fromCity attribute is left out for both null and "".
            if (!TextUtils.isEmpty(fromCity)) {
                req.attributeString("fromCity", fromCity);
            }
            send(req);
        } catch (Exception e) {
            logError(e);
        }
    }

    /**
     * Отправляет запрос на получение размера кэшбэка
     */
    public void requestCashBack() {
        // Nothing is sent, and no error is reported, when cashback is unavailable for the session.
        if (!TaxiApp.session.hasBonus) {
            return;
        }
        sendCommand("getCashBack");
    }

    /**
     * Отправляет запрос на получение истории заказов
     */
    public void requestHistory() {
        sendCommand("getHistory");
    }

    /**
     * Отправляет запрос на получение стоимости
     *
     * @param order текущее состояние заказа
     */
    public void requestPrice(OrderState order) {
        try {
            Request req = createRequest("getPrice");
            req.startTag("order");
            req.attributeLong("reqAutoTime", order.earliestTime);
            req.attributeInt("paymentMethod", order.mode);
            // The price request carries all extras, while sendOrder carries only
            // getMatchingExtras. The OrderState is attached so the response parser receives it.
            writeAdditionalServices(order.extras.values(), req);
            writeRoute(order, req);
            sendWithData(req, order);
        } catch (Exception e) {
            logError(e);
        }
    }

    /**
     * Отправляет запрос на получение профиля
     */
    public void requestProfile() {
        sendCommand("getProfile");
    }

    /**
     * Отправляет запрос на получение сведений для регистрации устройства
     */
    public void requestRegisterDeviceParams() {
        try {
            Request req = createRequest("getRegisterDeviceParams");
            req.startTag("location");
            // Without a known position the tracker's saved or empty point is sent ("0 0").
            req.attributeString("coords", TaxiApp.locationTracker.getPosition().toCoordinateString());
            send(req);
        } catch (Exception e) {
            logError(e);
        }
    }

    /**
     * Отправляет запрос на регистрацию устройства
     */
    public void registerDevice(String phone, String sms) {
        try {
            Request req = createRequest("registerDevice");
            req.startTag("registerDevice");
            req.attributeString("phone", phone);
            req.attributeString("smsCode", sms);
            send(req);
        } catch (Exception e) {
            logError(e);
        }
    }

    /**
     * Отправляет запрос на регистрацию устройства
     */
    public void registerDeviceByFirebase(String phone, String tokenId) {
        try {
            Request req = createRequest("registerDeviceByFirebase");
            req.startTag("registerDevice");
            req.attributeString("idToken", tokenId);
            req.attributeString("phone", phone);
            send(req);
        } catch (Exception e) {
            logError(e);
        }
    }

    /**
     * Сообщает об ошибке регистрации устройства
     */
    public void reportRegisterDeviceFailure(String phone, Exception e, int attempt) {
        // A null exception is reported with an empty message.
        String message = e == null ? "" : e.toString();
        sendRegisterDeviceFailure(phone, message, attempt);
    }

    @Override
    public void onConnectionChanged(boolean connected) {
        super.onConnectionChanged(connected);
        if (connected) {
            // sessionId is 0 after a disconnect, so this goes out with first=true.
            // lastResponseTime is reset so the idle check in processOutgoing counts from the
            // reconnect, not from a response on the old connection.
            sendSessionInit();
            lastResponseTime = System.currentTimeMillis();
        } else {
            // Clearing the session makes later ordinary requests drop until a response brings a
            // new sessionId.
            sessionId = 0;
        }
    }

    /**
     * Запрос об ошибке регистрации устройства
     */
    public void sendRegisterDeviceFailure(String phone, String message, int attempt) {
        try {
            Request req = createRequest("registerDeviceByFirebaseFail");
            req.startTag("registerDeviceError");
            req.attributeString("phone", phone);
            req.attributeInt("stage", attempt);
            req.attributeString("message", message);
            send(req);
        } catch (Exception e) {
            logError(e);
        }
    }

    /**
     * Отправляет запрос на заказ
     *
     * @param order текущее состояние заказа
     */
    public void sendOrder(OrderState order) {
        try {
            Request req = createRequest("sendOrder");
            req.startTag("order");
            req.attributeLong("reqAutoTime", order.earliestTime);
            req.attributeString("comment", order.label);
            req.attributeString("taxiFilter", order.selectedIds);
            req.attributeBoolean("payUsingCashback", order.active);
            req.attributeInt("paymentMethod", order.mode);
            // Only paymentMethod 2 appends the card block to the order.
            if (order.mode == 2) {
                order.card.writeXml(req);
            }
            writeAdditionalServices(order.getMatchingExtras(), req);
            writeRoute(order, req);
            send(req);
        } catch (Exception e) {
            logError(e);
        }
    }

    /**
     * Запрос на создание сессии
     */
    public void sendSessionInit() {
        try {
            Request request = createRequest("sessionInit");
            request.startTag("version");
            PackageInfo pinfo = AppContext.getContext().getPackageManager().getPackageInfo(AppContext.getContext().getPackageName(), 0);
            request.attributeString("platform", "Android");
            request.attributeString("versionName", pinfo.versionName);
            request.attributeInt("versionCode", pinfo.versionCode);
            // first=true is required because no session exists before this request is answered.
            sendRequest(request, null, true);
        } catch (Exception e) {
            logError(e);
        }
    }

    /**
     * Отправляет запрос на получение смс для регистрации устройства
     */
    public void requestSmsForRegisterDevice(String phone, String cityId) {
        try {
            Request req = createRequest("smsForRegisterDevice");
            req.startTag("smsForRegisterDevice");
            req.attributeString("phone", phone);
            req.attributeString("cityId", cityId);
            send(req);
        } catch (Exception e) {
            logError(e);
        }
    }

    /**
     * Отправляет сообщение в службу технической поддержки
     *
     * @param ticketId обращение
     * @param message  сообщение
     */
    public void sendSupportMessage(int ticketId, String message) {
        try {
            Request req = createRequest("supportMessage");
            req.startTag("message");
            req.attributeInt("ticketId", ticketId);
            req.attributeString("message", message);
            send(req);
        } catch (Exception e) {
            logError(e);
        }
    }

    /**
     * Отмечает сообщение тех поддержки прочитанным
     *
     * @param ticketId  идентификатор обращения
     * @param messageId идентификатор сообщения
     */
    public void markSupportMessageRead(int ticketId, int messageId) {
        try {
            Request req = createRequest("supportMessageRead");
            req.startTag("message");
            req.attributeInt("ticketId", ticketId);
            req.attributeInt("messageId", messageId);
            send(req);
        } catch (Exception e) {
            logError(e);
        }
    }

    /**
     * Poll interval: 5000 ms while an order is active or within 60 s of the last non-update
     * request, otherwise 30000 ms. The connection is closed after interval + 30 s without a
     * response (35 s or 60 s). A lastResponseTime of 0 skips this check.
     */
    @Override
    protected void processOutgoing() {
        // вычисляем интервал времени
        int interval = TaxiApp.session.hasActiveTrip() ? 5000 : System.currentTimeMillis() - lastRequestTime < 60000 ? 5000 : 30000;

        // проверяем возможность использования соединения
        if (lastResponseTime != 0 && System.currentTimeMillis() - lastResponseTime > interval + 30000) {
            // закрываем соединение
            closeConnection();
            return;
        }

        // Polling waits for a session. The timestamp is set before requestUpdate so that a slow
        // call does not trigger a second poll.
        if (System.currentTimeMillis() - lastRefreshTime > interval && sessionId != 0) {
            // отправляем запрос на обновление статуса заказа
            lastRefreshTime = System.currentTimeMillis();
            TaxiApp.orderManager.requestUpdate();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Starts the 10 s window during which sessionless requests are dropped without an error.
        lastConnectTime = System.currentTimeMillis();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Listeners do not survive a stop and must be added again after the next start.
        listeners.clear();
    }

    /**
     * Отправляет обращение в тех. поддержку
     *
     * @param message описание
     */
    public void sendSupportTicket(String message) {
        try {
            Request req = createRequest("supportTicket");
            req.startTag("ticket");
            req.attributeString("message", message);
            send(req);
        } catch (Exception e) {
            logError(e);
        }
    }

    /**
     * Отправляет запрос на обновление статуса заказа
     */
    public void requestUpdate() {
        sendCommand("update");
    }

    @Override
    protected void onResponse(app.net.tcp.Request r, String xml) {
        // lastResponseTime is stamped before parsing, so even a malformed reply counts as
        // activity.
        try {
            // обновляем время получения последнего ответа
            lastResponseTime = System.currentTimeMillis();

            // интерпретируем ответ
            Element xmlDoc = XmlUtils.parseXml(xml);
            // A root element other than <response> (case-insensitive) is treated like a parse
            // failure: toast code 3 and a closed connection.
            if (!"response".equalsIgnoreCase(xmlDoc.getNodeName())) {
                throw new Exception("Не найден элемент response");
            }

            // сведения о запросе
            KeyValue request = (KeyValue) r.target;
            String command = request.key;

            // парсим ответ
            Response res = Response.parse(xmlDoc, request.value);

            // получаем сессию
            sessionId = res.sessionId;

            switch (command) {
                case "registerDeviceByFirebase":
                // A registration reply clears the request queue.
                case "registerDevice":
                    // удаляем запрос
                    clearRequests();
                    break;
            }

            // "Error" posts onError and then still falls through to deliver the response, so
            // listeners see onError before onResponse. "Invalid Session" closes the connection
            // without delivery. Any unknown status is dropped silently.
            switch (res.getStatus()) {
                case "OK": {
                    break;
                }
                case "Error": {
                    handler.sendMessage(handler.obtainMessage(2, new ErrorInfo(res.getCommand(), res.getError())));
                    break;
                }
                case "Invalid Session": {
                    // закрываем соединение
                    closeConnection();
                    return;
                }
                default: {
                    return;
                }
            }

            // отсылаем результат слушателям
            handler.sendMessage(handler.obtainMessage(1, res));
        } catch (Exception e) {
            // сообщаем об ошибке
            AppUtils.logDebug(e.getMessage());
            handler.sendMessage(handler.obtainMessage(3, "Не удалось обработать ответ сервера"));

            // закрываем соединение
            closeConnection();
        }
    }

    @Override
    protected void onRequestCancelled(app.net.tcp.Request r) {
        // A cancelled request goes through the same silent-command rules as a missing session.
        KeyValue request = (KeyValue) r.target;
        reportConnectionError(request.key);
    }

    /**
     * Отправляет простой запрос на сервер
     *
     * @param command команда
     */
    public void sendCommand(String command) {
        try {
            // The request carries only deviceUid, sessionId and command.
            send(createRequest(command));
        } catch (Exception e) {
            logError(e);
        }
    }
}
