/*
 * Runs orders through the test server until they end or are cancelled, then checks the history
 * screen, the order details and the repeat buttons. await adds a temporary OrderCallback to
 * TaxiApp.session and sends a request, repeating it if asked. It waits until a response passes the
 * predicate and then removes the listener. updateUntil builds on await to poll requestUpdate until
 * the first order has a wanted status. doneOrder chains order(), a wait for status 1 and
 * updateUntilNoTrips, so a history test starts with one finished order that is no longer among the
 * current trips.
 */
package com.braladex.taxiclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;

import com.braladex.taxiclient.fragments.HistoryFragment;
import com.braladex.taxiclient.fragments.OrderDetailsFragment;
import com.braladex.taxiclient.utils.Navigator;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.SimpleTimeZone;
import java.util.function.IntPredicate;
import java.util.function.Predicate;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import app.core.Address;
import app.core.Order;
import app.core.OrderCallback;
import app.core.OrderState;
import app.core.TaxiApp;
import app.core.ViewIds;
import app.network.api.AddressesResponse;
import app.network.api.ErrorInfo;
import app.network.api.Response;
import app.network.api.StateResponse;

public class HistoryTest extends AppTestBase {

    /**
     * Sends the request (again on every turn when repeat) until a response that the test accepts
     * reaches the session's listeners.
     */
    private Response await(Runnable request, boolean repeat, Predicate<Response> accept) {
        // A one-element array lets the anonymous listener store its result; the null check keeps
        // only the first accepted response.
        Response[] found = new Response[1];
        OrderCallback listener = new OrderCallback() {
            public void onStatusChanged(int status) {
            }

            public void onResponse(Response response) {
                if (found[0] == null && accept.test(response)) {
                    found[0] = response;
                }
            }

            public void onError(ErrorInfo info) {
            }
        };
        // The listener is added before the request runs, so a response delivered at once is not
        // missed.
        TaxiApp.session.addListener(listener);
        request.run();
        waitUntil(() -> {
            // With repeat set, every polling turn sends the request again until something is
            // accepted, so a status that changes over time is eventually caught.
            if (repeat && found[0] == null) {
                request.run();
            }
            return found[0] != null;
        });
        // Removed afterwards so later responses no longer reach this listener or its predicate.
        TaxiApp.session.removeListener(listener);
        return found[0];
    }

    /**
     * Polls until the live order (one at a time here) reaches a state that the check accepts, and
     * returns it as that update showed it.
     */
    private Order updateUntil(IntPredicate check) {
        // Accepts only a StateResponse holding at least one order whose first order's status
        // passes the check, and returns that first order. In this class status 1 is awaited for a
        // finished order and 2 after cancelOrder.
        return ((StateResponse) await(TaxiApp.orderManager::requestUpdate, true, response -> response instanceof StateResponse
                && ((StateResponse) response).orders.size() > 0 && check.test(((StateResponse) response).orders.get(0).status))).orders.get(0);
    }

    /** Polls until the ended order has left the current orders. */
    private void updateUntilNoTrips() {
        waitUntil(() -> {
            // Each turn asks for a fresh update, so the session's trips are refreshed before
            // hasTrips is read.
            TaxiApp.orderManager.requestUpdate();
            return !TaxiApp.session.hasTrips();
        });
    }

    private Order doneOrder() {
        order("проспект Республики 24", "улица Кенесары 40");
        Order done = updateUntil(status -> status == 1);
        updateUntilNoTrips();
        return done;
    }

    private ListView openHistory() {
        ListView drawer = (ListView) activity.findViewById(ViewIds.navigationList);
        int row = 0;
        // Each row view is built straight from the adapter, so the search needs no laid-out
        // children; it stops at the first row whose text holds the title.
        while (!texts(drawer.getAdapter().getView(row, null, drawer)).contains("Мои поездки")) {
            row++;
        }
        drawer.performItemClick(null, row, 0);
        // The adapter check matters because the fragment can be on screen before its list has an
        // adapter.
        waitUntil(() -> screen() instanceof HistoryFragment
                && ((ListView) screen().getView().findViewById(ViewIds.historyList)).getAdapter() != null);
        return (ListView) screen().getView().findViewById(ViewIds.historyList);
    }

    private static String row(ListView list, int position) {
        // Builds a fresh view for the position rather than reading a laid-out child, so positions
        // off screen work too.
        return texts(list.getAdapter().getView(position, null, list));
    }

    @Test
    public void historyListsDoneAndCancelledOrdersNewestFirst() {
        launch();
        register("+77010000701");
        doneOrder();
        Order cancelled = order("проспект Абая 10", "проспект Туран 19");
        TaxiApp.orderManager.cancelOrder(cancelled);
        updateUntil(status -> status == 2);
        updateUntilNoTrips();

        ListView list = openHistory();
        assertEquals(2, list.getAdapter().getCount());
        // Newest first: the cancelled order, placed later, is row 0 and the finished one row 1.
        // Addresses show a comma between street and house.
        assertTrue(row(list, 0), row(list, 0).contains("проспект Абая, 10") && row(list, 0).contains("проспект Туран, 19"));
        assertTrue(row(list, 1), row(list, 1).contains("проспект Республики, 24") && row(list, 1).contains("улица Кенесары, 40"));
    }

    @Test
    public void detailsShowRouteAndPriceAndRepeatFillsOrderForm() {
        launch();
        register("+77010000702");
        Order done = doneOrder();
        ListView list = openHistory();
        // An order for the nearest time is headed by the time it was placed, on the city's clock.
        SimpleDateFormat placed = new SimpleDateFormat("HH:mm  dd MMM yyyy", new Locale("ru", "RU"));
        // SimpleTimeZone takes its raw offset in milliseconds, so timeZoneOffset is cast and used
        // as milliseconds.
        placed.setTimeZone(new SimpleTimeZone((int) done.getFirstLocation().cityInfo.timeZoneOffset, "city"));
        // filingTime is epoch milliseconds, formatted in the city's zone and compared with the row
        // text.
        assertTrue(row(list, 0), row(list, 0).contains(placed.format(new Date(done.filingTime))));
        list.performItemClick(null, 0, 0);
        waitUntil(() -> screen() instanceof OrderDetailsFragment);

        String details = texts(screen().getView());
        assertTrue(details, details.contains("проспект Республики, 24") && details.contains("улица Кенесары, 40"));
        // The details must hold tariff name, service name and the session-formatted fare, joined
        // by single spaces.
        assertTrue(details, details.contains(done.tariffName + " " + done.taxiServiceName + " "
                + TaxiApp.session.formatFare(done.getPriceValue())));

        // Now: no entrance is known for the pickup, so it is asked for; later: the order form.
        screen().getView().findViewById(ViewIds.orderButton).performClick();
        // startedScreen takes the next started intent, so each call here checks the screen opened
        // by the button just clicked.
        assertEquals(Navigator.Screen.Entrance, startedScreen());
        screen().getView().findViewById(ViewIds.laterButton).performClick();
        assertEquals(Navigator.Screen.Order, startedScreen());
        // Repeating fills the session draft: route point 0 becomes the main segment and route
        // point 1 its only other segment.
        OrderState draft = TaxiApp.session.getOrCreateSession();
        assertTrue(draft.mainSegment.isSameAs(done.route.get(0)));
        assertEquals(1, draft.segments.size());
        assertTrue(draft.segments.get(0).isSameAs(done.route.get(1)));
    }

    @Test
    public void repeatIsRefusedWhileAnOrderIsRunning() {
        launch();
        register("+77010000703");
        doneOrder();
        // A pre-order hours ahead stays waiting.
        TaxiApp.session.getOrCreateSession().earliestTime = System.currentTimeMillis() + 3 * 3600000;
        order("проспект Абая 10", "проспект Туран 19");
        openHistory().performItemClick(null, 0, 0);
        waitUntil(() -> screen() instanceof OrderDetailsFragment);

        screen().getView().findViewById(ViewIds.laterButton).performClick();
        // With that order still running, repeating is refused by this dialog message and no screen
        // is started.
        assertEquals("У вас уже есть текущий заказ.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    private Navigator.Screen startedScreen() {
        // getNextStartedActivity hands out each started intent once, so consecutive calls return
        // consecutive screens.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        return (Navigator.Screen) intent.getSerializableExtra("action");
    }
}
