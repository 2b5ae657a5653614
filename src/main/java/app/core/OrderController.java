/*
 * Consumes every server response through the ResponseListener callbacks, keeps the trip list, the
 * chosen active trip, support tickets, card bindings, history, cashback and the order draft, and
 * tells registered OrderCallback listeners what changed. onResponse hands each response to
 * handleEvent, which switches on the command name. The "update" command drives replaceTrips, which
 * refreshes the car-on-site notification, announces status, price and payment changes through
 * checkTripChanges, and then picks the active trip before notifying. The draft (an OrderState) is
 * built by createSession or getOrCreateSession, gets offers from a getPrice reply only when the
 * reply's tag is that same object, and is dropped on sendOrder or clearSession. Error responses
 * stop before notifyEvent; other responses reach it unless handling throws.
 */
package app.core;

import android.os.Build;
import android.text.TextUtils;

import app.core2.AppContext;
import app.network.api.CashBackResponse;
import app.network.api.ErrorInfo;
import app.network.api.HistoryResponse;
import app.network.api.MessageResponse;
import app.network.api.PriceResponse;
import app.network.api.ProfileResponse;
import app.network.api.RawResponse;
import app.network.api.RegisterDeviceParamsResponse;
import app.network.api.RegisterDeviceResponse;
import app.network.api.Response;
import app.network.api.ResponseListener;
import app.network.api.SettingsResponse;
import app.network.api.StateResponse;
import app.speech.TtsManager;
import app.util.AppUtils;
import app.util.Plurals;
import app.xml.XmlUtils;
import com.braladex.taxiclient.utils.Navigator;
import com.braladex.taxiclient.utils.Notifications;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

/**
 * Receives server responses and keeps trips, support tickets, bindings, history and the order draft.
 * Listeners get numeric codes: 1 session init, 2 first update, 3 device registered, 4 every
 * update, 6 prices, 7 order sent, 8 active trip changed, 9 trip details, 10 driver position, 11
 * support tickets merged, 12 status, 14 map tile source.
 */
public class OrderController implements ResponseListener {
	
    /**
     * Текущие заказы
     */
    private ArrayList<Order> trips = new ArrayList<>();

    /**
     * Подписчики на события
     */
    private Vector<OrderCallback> listeners = new Vector<>();

    /**
     * Цены
     */
    private ArrayList<SupportTicket> supportTickets = new ArrayList<>();

    /**
     * привязки карт
     */
    private ArrayList<CardBinding> bindings = new ArrayList<>();

    /**
     * история заказов
     */
    public ArrayList<Order> history = new ArrayList<>();

    /**
     * Выбранный текущий заказ
     */
    private Order activeTrip;

    /**
     * Order draft; null means none exists. getPrice results are applied only when the reply's tag
     * is this exact object, compared by reference.
     */
    private OrderState order;

    /**
     * Replaced as a whole by each getCashBack reply and null until the first one arrives.
     */
    public List<Cashback> cashBackList;
    /**
     * setCityId also persists the value through dataManager; direct writes to this field do not.
     */
    public String cityId = "1";
    /**
     * hasDiscount and hasBonus are reset on every sessionInit and then ORed over the taxi list, so
     * a list with no flags set clears them.
     */
    public boolean hasDiscount;
    public boolean hasBonus;
    /**
     * Filled from the phone field of the getProfile reply.
     */
    public String profileName;

    /**
     * Starts as a default instance so replaceTrips can read corporateClient before any sessionInit
     * or device registration has called applySession.
     */
    private ClientSettings clientSettings = new ClientSettings();

    /**
     * True only when sessionInit reports card payment enabled and the device runs API 21 or later.
     */
    private boolean supportsExtended = false;

    /**
     * флаг, показывает, получен ли первый ответ от update
     */
    private boolean updatesReceived;

    // идентификаторы системных сообщений
    private ArrayList<String> pendingIds = new ArrayList<>();

    /**
     * Swaps in the new trip list and re-chooses activeTrip. Corporate clients keep the previous
     * active orderId if it is still present, otherwise none; other clients always take the first
     * trip. Example: a non-corporate client with old active id 7 and new list [12, 7] gets trip 12
     * as active, so code 8 fires and cashback is re-requested.
     */
    private void replaceTrips(ArrayList<Order> result) {
        ArrayList<Order> oldTrips = trips;
        trips = result;

        Order oldActiveTrip = activeTrip;
        activeTrip = null;

        // updateNotifications reads the trips field, so it has to run after the assignment above.
        updateNotifications();

        checkTripChanges(oldTrips, result);
        saveTaxiServiceIfNeeded(result);

        if (clientSettings.corporateClient) {
            // если заказ совпадает с прежним заказом, выбираем новый
            if (oldActiveTrip != null)
                for (Order newTrip : trips)
                    if (oldActiveTrip.orderId == newTrip.orderId) {
                        activeTrip = newTrip;
                        break;
                    }
        }
        else if (result.size() > 0)
            activeTrip = result.get(0);

        // A different orderId, or a trip appearing where there was none, counts as an active-trip
        // change.
        if (activeTrip != null &&
                (oldActiveTrip != null && activeTrip.orderId != oldActiveTrip.orderId) || (oldActiveTrip == null && activeTrip != null)) {

            notifyListeners(8);

            TaxiApp.orderManager.requestCashBack();
        }

        // The active trip vanished, so every notification is cleared along with the change event.
        if (activeTrip == null && oldActiveTrip != null) {
            Notifications.cancelAll();
            notifyListeners(8);

            TaxiApp.orderManager.requestCashBack();
        }
        else if (activeTrip != null && oldActiveTrip != null){
            if (activeTrip.status != oldActiveTrip.status)
                notifyListeners(12);

            int updateType = compareTrips(oldActiveTrip, activeTrip);
            if (updateType != 0)
                notifyListeners(updateType);
        }

    }


    /**
     * Replaces tickets by id and appends them, so an updated ticket moves to the end of the list.
     * Tickets are never removed here. If the incoming list repeats an id, the last copy wins.
     */
    private void mergeSupportTickets(ArrayList<SupportTicket> tickets) {
        for (int i = 0; i < tickets.size(); i++) {
            for (int j = 0; j < supportTickets.size(); j++) {
                if (tickets.get(i).id == supportTickets.get(j).id) {
                    supportTickets.remove(j);
                    break;
                }
            }
            supportTickets.add(tickets.get(i));
        }
    }

    /**
     * Also persists the corporate flag, which hasMultipleTrips reads back through dataManager.
     */
    private void applySession(ClientSettings clientSettings) {
        this.clientSettings = clientSettings;
        TaxiApp.dataManager.setMultyOrderClient(clientSettings.corporateClient);
    }

    /**
     * Listeners must not add or remove listeners from inside onStatusChanged: the Vector iterator
     * then throws ConcurrentModificationException, which onResponse only logs.
     */
    private void notifyListeners(int type) {
        for (OrderCallback l : listeners) {
            l.onStatusChanged(type);
        }
    }


    /**
     * Returns 9 for any change in shown trip details, 10 only when nothing but the driver position
     * changed, and 0 otherwise. The 9 checks all come first, so 9 wins over 10. Both arguments
     * must be non-null.
     */
    private int compareTrips(Order t1, Order t2) {
        if (t1.status != t2.status ||
                t1.reqAutoTime != t2.reqAutoTime ||
                t1.carOnSiteMinutes != t2.carOnSiteMinutes ||
                !TextUtils.equals(t1.tariffId, t2.tariffId) ||
                !TextUtils.equals(t1.tariffName, t2.tariffName) ||
                t1.tariffPriceType != t2.tariffPriceType ||
                !TextUtils.equals(t1.comment, t2.comment) ||
                !TextUtils.equals(t1.price, t2.price) ||
                t1.confirmCarOnSiteMessage != t2.confirmCarOnSiteMessage ||
                t1.serviceOrders.size() != t2.serviceOrders.size() ||
                !TextUtils.equals(t1.driverAppointmentForecast, t2.driverAppointmentForecast))
            return 9;
        // Equal route sizes are checked first so the index loop below cannot step past t2's route.
        if (t1.route.size() != t2.route.size())
            return 9;

        for (int i = 0; i < t1.route.size(); i++) {
            if (!t1.route.get(i).isSameAs(t2.route.get(i)))
                return 9;
        }

        // Indexing t2 by t1's index is only valid because the serviceOrders sizes were compared
        // above.
        for (int i = 0; i < t1.serviceOrders.size(); i++) {
            ArrayList<Order.OrderLine> a1 = t1.serviceOrders.get(i).additionalServices;
            ArrayList<Order.OrderLine> a2 = t2.serviceOrders.get(i).additionalServices;

            // check extras number
            if (a1.size() != a2.size())
                return 9;
            for (int j = 0; j < a1.size(); j++) {
                // check each extra
                if (!a1.get(j).isSameService(a2.get(j)))
                    return 9;
            }
        }


        if (t1.driver == null && t2.driver != null || t1.driver != null && t2.driver == null)
            return 9;

        // Payment types are paired by tariffId rather than position, so reordered service orders
        // do not count as a change.
        for (Order.ServiceOrder order : t2.serviceOrders) {
            for (Order.ServiceOrder order2 : t1.serviceOrders)
                if (TextUtils.equals(order.tariffId, order2.tariffId))
                    if (order.paymentType != order2.paymentType)
                        return 9;
        }

        if (t1.driver != null && t2.driver != null) {
            if (!TextUtils.equals(t1.driver.color, t2.driver.color))
                return 9;
            if (!TextUtils.equals(t1.driver.licencePlate, t2.driver.licencePlate))
                return 9;
            if (!TextUtils.equals(t1.driver.model, t2.driver.model))
                return 9;
            if (!TextUtils.equals(t1.driver.name, t2.driver.name))
                return 9;
            // Positions are compared through toCoordinateString, so movement smaller than that
            // string's precision is not reported.
            if (t1.driver.position == null && t2.driver.position != null)
                return 10;
            if (t1.driver.position != null && t2.driver.position == null)
                return 10;
            if (t1.driver.position != null && t2.driver.position != null &&
                    !TextUtils.equals(t1.driver.position.toCoordinateString(), t2.driver.position.toCoordinateString()))
                return 10;
        }

        return 0;
    }

    private void notifyMessage(ErrorInfo message) {
        for (OrderCallback l : listeners) {
            l.onError(message);
        }
    }

    private void notifyEvent(Response o) {
        for (OrderCallback l : listeners) {
            l.onResponse(o);
        }
    }

    /**
     * Each cast assumes the command name matches the response subclass. A mismatch throws
     * ClassCastException, which onResponse logs, and notifyEvent is skipped for that response.
     */
    private void handleEvent(Response response) throws Exception{
        if (response.isError())
            return;

        switch (response.getCommand()) {

            case "sendOrder":
                // The draft is dropped before listeners hear code 7, so they already see
                // hasSession false.
                order = null;
                notifyListeners(7);
                break;

            case "sessionInit":

                SettingsResponse sessionInitResponse = (SettingsResponse) response;

                hasDiscount = false;
                hasBonus    = false;
                if (sessionInitResponse.taxiList != null) {
                    for (TaxiService taxi : sessionInitResponse.taxiList) {
                        hasDiscount |= taxi.hasTariffDescription;
                        hasBonus    |= taxi.hasCashbackDescription;
                    }
                    TaxiApp.dataManager.setTaxiServices(sessionInitResponse.taxiList);
                }


                // Set before initPaymentMode, which reads isSupportsExtended through
                // TaxiApp.session to decide card and mode.
                supportsExtended = sessionInitResponse.cardPaymentEnabled && (Build.VERSION.SDK_INT >= 21);
                // Creates a draft if none exists, so a draft is present after every sessionInit.
                getOrCreateSession().initPaymentMode();

                applySession(sessionInitResponse.clientSettings);

                // Code 14 fires only when the tile source actually differs from the stored one.
                if (!TextUtils.equals(TaxiApp.dataManager.getMapTileSrc(), sessionInitResponse.mapTileSource)) {
                    TaxiApp.dataManager.setMapTileSrc(sessionInitResponse.mapTileSource);
                    notifyListeners(14);
                }

                notifyListeners(1);

                TaxiApp.orderManager.requestCashBack();

                // The profile is requested only once a uid is stored.
                if (hasPhoneNumber()) {
                    TaxiApp.orderManager.requestProfile();
                }

                break;

            case "getPrice":
                PriceResponse priceResponse = (PriceResponse) response;
                if (priceResponse.tag == order) {
                    order.offers = priceResponse.prices;
                    // updateSelectedIds must run before updateEarliestTime, because the common
                    // times come from the selected options.
                    order.updateSelectedIds();
                    order.updateEarliestTime();
                    notifyListeners(6);
                }
                break;

            case "getBindings":

                // The server list replaces the bindings entirely.
                bindings = CardBinding.listFromXml(XmlUtils.getRequiredChild(((RawResponse)response).getElement(), "Bindings"));

                // A stored selected card that no longer appears among the bindings is cleared.
                CardBinding selected = TaxiApp.dataManager.getSelectedCard();
                boolean found = false;
                for (CardBinding binding : bindings)
                    if (binding.isSameBinding(selected)) {
                        found = true;
                        break;
                    }
                if (!found)
                    TaxiApp.dataManager.setSelectedCard(null);

                break;

            case "registerDeviceByFirebase":
            case "registerDevice":
                RegisterDeviceResponse deviceResponse = (RegisterDeviceResponse) response;
                // The uid is stored before code 3, so listeners already see hasPhoneNumber true;
                // they still see the old clientSettings, which applySession replaces afterwards.
                TaxiApp.dataManager.setUid(deviceResponse.uid);
                notifyListeners(3);
                applySession(deviceResponse.clientSettings);
                TaxiApp.orderManager.requestCashBack();
                TaxiApp.orderManager.requestProfile();
                break;

            case "getProfile":
                ProfileResponse profileResponse = (ProfileResponse) response;
                // The phone from the profile reply is what is kept.
                profileName = profileResponse.phone;
                break;

            case "getHistory":
                history = ((HistoryResponse) response).orders;
                break;

            case "getCashBack":
                CashBackResponse cashBackResponse = ((CashBackResponse)response);
                cashBackList = cashBackResponse.cashBacks;
                break;

            case "getRegisterDeviceParams":
                // registerType 2 is the Firebase phone sign-in; any other type registers by SMS code.
                if (((RegisterDeviceParamsResponse) response).registerType == 2)
                    Navigator.openRegisterFirebase(false);
                else
                    Navigator.openRegister(false);
                break;

            case "smsForRegisterDevice":
                TaxiApp.showToast("SMS с кодом отправлена");
                break;

            case "cancelOrder":
            case "callToDriver":
                TaxiApp.showToast(((MessageResponse) response).message);
                break;

            case "update":
                StateResponse stateResponse = (StateResponse) response;

                // Trips are replaced before codes 4 and 2 fire, so listeners read the new state.
                replaceTrips(stateResponse.orders);
                // Ids are appended without de-duplication; an id sent twice needs two
                // removePendingId calls, since ArrayList.remove drops one occurrence per call.
                for (String id : stateResponse.systemMessages)
                    pendingIds.add(id);

                notifyListeners(4);

                // Code 2 fires once per controller lifetime, on the first update that succeeds.
                if (!updatesReceived) {
                    updatesReceived = true;
                    notifyListeners(2);
                }

                if (stateResponse.supportTickets.size() > 0) {
                    mergeSupportTickets(stateResponse.supportTickets);
                    notifyListeners(11);
                }

                break;
        }

        // Every non-error command reaches listeners here, including commands with no case above.
        notifyEvent(response);

    }

    /**
     * Builds the draft from an existing trip; reversed turns the route around.
     */
    public void createSession(Order trip, boolean reversed) {
        order = new OrderState(trip, reversed);
    }
    
    public void setCityId(String cityId) {
        TaxiApp.dataManager.setLastFromCity(cityId);
        this.cityId = cityId;
    }

    public boolean hasMultipleTrips() {
        return TaxiApp.dataManager.isMultyOrderClient() || trips.size() > 1;
    }

    /**
     * Duplicate registrations are ignored, so each listener is called once per event.
     */
    public void addListener(OrderCallback listener) {
        if (listeners.contains(listener))
            return;

        listeners.addElement(listener);
    }

    public void removeListener(OrderCallback listener) {
        listeners.removeElement(listener);
    }

    /**
     * сохраняет службу такси первого заказа с телефоном диспетчера
     */
    void saveTaxiServiceIfNeeded(List<Order> result) {
        // Gated by the saveCards setting. Only the first trip with a dispatcher phone is used, and
        // it replaces the whole saved service list with a single entry. The write is skipped when
        // the only saved entry already has the same phone and name.
        if (!TaxiApp.getSettings().saveCards)
            return;

        TaxiService service = new TaxiService();
        for (Order trip : result) {
            if (TextUtils.isEmpty(trip.dispPhone))
                continue;

            List<TaxiService> items = TaxiApp.dataManager.getTaxiServices();
            // если в списке только один номер и совпадает с заказом
            if (items.size() == 1 &&
                    TextUtils.equals(items.get(0).phone, trip.dispPhone) &&
                    TextUtils.equals(items.get(0).name, trip.taxiServiceName))
                break;

            service.name = trip.taxiServiceName;
            service.phone = trip.dispPhone;

            items = new ArrayList<>();
            items.add(service);

            TaxiApp.dataManager.setTaxiServices(items);
            // после первого найденного заказа завершаем
            break;
        }
    }

    public Order getActiveTrip() {
        return activeTrip;
    }

    /**
     * Returns the oldest pending system-message id, or null when none is waiting.
     */
    public String getPendingId() {
        return pendingIds.size() > 0 ? pendingIds.get(0) : null;
    }

    public boolean hasActiveTrip() {
        return activeTrip != null;
    }

    /**
     * The active trip is done (1) or cancelled (2).
     */
    public boolean isActiveOrderFinished() {
        return activeTrip != null && (activeTrip.status == 1 || activeTrip.status == 2);
    }

    public boolean hasTrips() {
        return trips.size() > 0;
    }



    public void removePendingId(String id) {
        pendingIds.remove(id);
    }

    /**
     * Sets the active trip without notifying anyone; the next update may choose a different one in
     * replaceTrips.
     */
    public void setActiveTrip(Order trip) {
        this.activeTrip = trip;
    }

    @Override
    public void onError(ErrorInfo response) {
        TaxiApp.showToast(response.message);
        notifyMessage(response);
    }

    /**
     * Every exception from handling is logged and swallowed, so one bad response cannot break
     * delivery of later ones.
     */
    @Override
    public void onResponse(Response response) {
        try {
            handleEvent(response);
        } catch (Exception ex) {
            AppUtils.logException(ex);
        }
    }

    /**
     * The first trip that asks for car-on-site confirmation and has status 4 shows notification 11
     * and starts vibration. If none qualifies, both are stopped. It runs on every update, so the
     * notification follows the current list.
     */
    public void updateNotifications() {
        try {
            for (Order trip : trips) {
                if (!trip.confirmCarOnSiteMessage)
                    continue;
                if (trip.status != 4)
                    continue;

                Notifications.showNotification(11, AppContext.getContext(),
                        AppContext.getContext().getString(StringRes.car_on_site));

                TaxiApp.vibrateTimer.start();
                return;
            }

            Notifications.cancel(11);
            TaxiApp.vibrateTimer.stop();
        }
        catch (Exception ex) {
            AppUtils.logException(ex);
        }
    }

    public void clearSession() {
        order = null;
    }

    /**
     * Takes minor units: 12305 gives "123.05", 12350 gives "123.50" and 12300 gives "123", each
     * followed by the currency sign.
     */
    public String formatFare(long fare) {
        String result = Long.toString(fare/100);
        if (fare%100 != 0)
            result += (fare % 100 < 10 ? ".0" : ".") + fare%100;
        return result + " " + TaxiApp.getSettings().currencySign;
    }

    /**
     * 500 gives "5" plus the ruble word chosen by Plurals for 5 and no kopeck part. A non-zero
     * remainder is added as its number followed directly by its plural word.
     */
    public String formatPriceWithWords(long price) {
        long rubles = price / 100;
        String result = rubles + " " + Plurals.pluralFromArray((int) rubles, TaxiApp.getSettings().rubleForms);
        price = price % 100;
        if (price != 0) {
            result += " " + price + Plurals.pluralFromArray((int) price, TaxiApp.getSettings().kopeckForms);
        }

        return result;
    }

    /**
     * Same formatting as formatFare: 705 gives "7.05" plus the currency sign.
     */
    public String formatCost(long cost) {
        String result = Long.toString(cost / 100);
        if (cost % 100 != 0)
            result += (cost % 100 < 10 ? ".0" : ".") + (cost % 100);
        return result + " " + TaxiApp.getSettings().currencySign;
    }

    /**
     * Returns the live list, which the next getBindings reply replaces.
     */
    public ArrayList<CardBinding> getBindings() {
        return bindings;
    }

    /**
     * сессия для выбора поездки или создания заказа
     */
    public OrderState getOrCreateSession() {
        if (order == null) {
            order = new OrderState();
            order.selectedIds = "";
            order.earliestTime = 0;
            order.label = "";
            order.active = false;
        }
        return order;
    }

    /**
     * Looks first at the active trip's dispatcher phone, then the first saved service with a
     * phone, and returns "" when neither exists.
     */
    public String getDispatcherPhone() {
        Order o = TaxiApp.session.getActiveTrip();
        if (o != null && !TextUtils.isEmpty(o.dispPhone))
            return o.dispPhone;
        for (TaxiService service : TaxiApp.dataManager.getTaxiServices())
            if (!TextUtils.isEmpty(service.phone))
                return service.phone;
        return "";
    }

    /**
     * Sums countUnread over all support tickets.
     */
    public int countUnreadMessages() {
        int total = 0;
        for (int i = 0; i < supportTickets.size() ; i++)
            total += supportTickets.get(i).countUnread();
        return total;
    }

    /**
     * Returns the live list, which is swapped out on each update.
     */
    public ArrayList<Order> getTrips() {
        return trips;
    }

    /**
     * Linear search by id; returns null when no ticket matches.
     */
    public SupportTicket getSupportTicket(int id) {
        for (int i = 0; i < supportTickets.size(); i++) {
            if (supportTickets.get(i).id == id)
                return supportTickets.get(i);
        }

        return null;
    }

    /**
     * Returns a new list, so callers can reorder it without touching supportTickets.
     */
    public ArrayList<SupportTicket> getSupportTickets() {
        ArrayList<SupportTicket> result = new ArrayList<>();
        result.addAll(supportTickets);
        return result;
    }

    /**
     * saved taxi services that have a phone number
     */
    public List<TaxiService> getServicesWithPhone() {
        List<TaxiService> result = new ArrayList<>();

        for (TaxiService source : TaxiApp.dataManager.getTaxiServices())
            if (!TextUtils.isEmpty(source.phone))
                result.add(source);

        return result;
    }

    public boolean hasSession() {
        return order != null;
    }

    public boolean isSupportsExtended() {
        return supportsExtended;
    }

    /**
     * Checks the stored uid, which device registration sets.
     */
    public boolean hasPhoneNumber() {
        return !TextUtils.isEmpty(TaxiApp.dataManager.getUid());
    }

    public boolean isSingleActiveTrip() {
        return !hasMultipleTrips() && activeTrip != null;
    }

    /**
     * сообщает об изменениях статуса, стоимости и способа оплаты заказов
     */
    public void checkTripChanges(ArrayList<Order> oldTrips, ArrayList<Order> newTrips) {
        // Compares trips matched by orderId, so trips that are only new or only removed are never
        // announced. Status 5 and status 4 get spoken announcements when TTS is ready and a sound
        // otherwise. Price announcements are speech-only and need a non-type-2 tariff, a changed
        // price text, and either an earlier price or service type 3. A payment switch to type 0
        // raises notification 13. Exceptions are logged so replaceTrips can go on.
        try {
            for (Order trip : newTrips) {
                for (Order oldTrip : oldTrips) {
                    if (oldTrip.orderId != trip.orderId)
                        continue;

                    int status = trip.status;
                    if (status != oldTrip.status) {
                        if (status != 4) {
                            if (status == 5) {
                                if (TtsManager.getInstance().isReady()) {
                                    TtsManager.getInstance()
                                            .speak("На ваш заказ назначен автомобиль", null);
                                } else {
                                    TaxiApp.playSound(SoundRes.car_assigned);
                                }
                            }
                        } else if (TtsManager.getInstance().isReady()) {
                            TtsManager.getInstance()
                                    .speak("К вам подъехал автомобиль, пожалуйста выходите", null);
                        } else {
                            TaxiApp.playSound(SoundRes.car_arrived);
                        }
                    }

                    if (trip.tariffPriceType != 2 && !TextUtils.equals(oldTrip.price, trip.price)
                            && (!TextUtils.isEmpty(oldTrip.price) || trip.hasServiceType(3)) && TtsManager.getInstance().isReady()) {
                        TtsManager.getInstance().speak("Стоимость заказа " + trip.getCostRange(true), null);
                    }

                    for (Order.ServiceOrder serviceOrder : trip.serviceOrders) {
                        for (Order.ServiceOrder oldServiceOrder : oldTrip.serviceOrders) {
                            if (TextUtils.equals(serviceOrder.tariffId, oldServiceOrder.tariffId)) {
                                int paymentType = serviceOrder.paymentType;
                                if (paymentType != oldServiceOrder.paymentType && paymentType == 0) {
                                    Notifications.showNotification(13, AppContext.getContext(),
                                            "Способ оплаты изменён на наличный расчёт");
                                    if (TtsManager.getInstance().isReady()) {
                                        TtsManager.getInstance()
                                                .speak("Способ оплаты изменён на наличный расчёт", null);
                                    }
                                }
                            }
                        }
                    }
                    // Each new trip is compared with at most one old trip, the first one with the
                    // same orderId.
                    break;
                }
            }
        } catch (Exception ex) {
            AppUtils.logException(ex);
        }
    }

    public void setSession(OrderState order) {
        this.order = order;
    }
}
