/*
 * Drives the order form, CalcPriceFragment, through the session's draft. openForm sets the pickup
 * and stops on the draft, opens the form through Navigator and waits until a price in ₸ is shown.
 * Rows are found by their text in the items container, and prices are parsed from their digits.
 * nextScreen idles the main looper in 100 ms slices for up to 20 s until an intent with an action
 * extra is started. The tests cover prices per tariff and route, removing a stop, sending, sending
 * unregistered, choosing tariffs and pre-order time.
 */
package com.braladex.taxiclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.braladex.taxiclient.fragments.CalcPriceFragment;
import com.braladex.taxiclient.fragments.TariffFragment;
import com.braladex.taxiclient.fragments.TimePickerFragment;
import com.braladex.taxiclient.utils.CustomTimePicker;
import com.braladex.taxiclient.utils.Navigator;

import java.time.LocalDate;
import java.time.ZoneOffset;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import app.core.Address;
import app.core.Order;
import app.core.OrderState;
import app.core.TaxiApp;
import app.core.ViewIds;
import app.network.api.AddressesResponse;
import app.network.api.ErrorInfo;
import app.network.api.Response;
import app.network.api.ResponseListener;

public class OrderFormTest extends AppTestBase {

    /** Opens the order form for the route and waits for the stand-in's prices. */
    private View openForm(String... route) {
        OrderState draft = TaxiApp.session.getOrCreateSession();
        draft.mainSegment = address(route[0]);
        for (int i = 1; i < route.length; i++) {
            // Route point i becomes segment i − 1; for (A, B, C) A is the pickup, B segment 0 and
            // C segment 1.
            draft.setSegment(address(route[i]), i - 1);
        }
        Navigator.openOrder(true);
        // The ₸ sign appears only once a price has arrived, so this waits for the server's answer.
        waitUntil(() -> screen() instanceof CalcPriceFragment && texts(rows()).contains("₸"));
        return rows();
    }

    private ViewGroup rows() {
        return (ViewGroup) screen().getView().findViewById(ViewIds.itemsContainer);
    }

    private View row(String text) {
        for (int i = 0; i < rows().getChildCount(); i++) {
            if (texts(rows().getChildAt(i)).contains(text)) {
                return rows().getChildAt(i);
            }
        }
        // The failure message lists all row texts to show what was there.
        throw new AssertionError("no row " + text + " in " + texts(rows()));
    }

    private long price(String tariff) {
        String text = ((TextView) row(tariff).findViewById(ViewIds.priceText)).getText().toString();
        // Keeps only the digits, e.g. "1 250 ₸" gives 1250.
        return Long.parseLong(text.replaceAll("[^0-9]", ""));
    }

    /** The next screen that Navigator starts. */
    private Navigator.Screen nextScreen() {
        // A 20 s wall-clock deadline; each turn advances the main looper by 100 ms so posted
        // navigation gets to run.
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
            Intent next = shadowOf(activity).getNextStartedActivity();
            // Started intents without an action extra are taken and skipped.
            if (next != null && next.hasExtra("action")) {
                return (Navigator.Screen) next.getSerializableExtra("action");
            }
        }
        throw new AssertionError("no screen started");
    }

    @Test
    public void formShowsPricePerTariffAndLongerRouteCostsMore() {
        launch();
        register("+77010000501");
        openForm("Байтерек", "Хан Шатыр");
        assertTrue(texts(row("Эконом")).contains("Такси Столица"));
        assertTrue(texts(row("Стандарт")).contains("Жол Такси"));
        // The stand-in turns card payment on, so the payment row is there.
        assertTrue(texts(rows()).contains("Оплата наличными"));
        long econom = price("Эконом"), standard = price("Стандарт");
        openForm("Байтерек", "Аэропорт");
        // A route to another destination must cost more for both tariffs than the first route.
        assertTrue(price("Эконом") > econom);
        assertTrue(price("Стандарт") > standard);
    }

    @Test
    public void removingStopAsksPriceForShorterRoute() {
        launch();
        openForm("Байтерек", "Аэропорт", "Хан Шатыр");
        long before = price("Эконом");
        row("Аэропорт").findViewById(ViewIds.removeStopButton).performClick();
        // The order button waits for the new price.
        View button = screen().getView().findViewById(ViewIds.progressLayout);
        // The progress layout is INVISIBLE right after the stop is removed and VISIBLE again once
        // the cheaper price is shown.
        assertEquals(View.INVISIBLE, button.getVisibility());
        waitUntil(() -> !texts(rows()).contains("Аэропорт") && texts(rows()).contains("₸") && price("Эконом") < before);
        assertEquals(View.VISIBLE, button.getVisibility());
        assertTrue(texts(rows()).contains("Хан Шатыр"));
        // Only one segment is left in the draft after the removal.
        assertEquals(1, TaxiApp.session.getOrCreateSession().segments.size());
    }

    @Test
    public void orderGoesToCurrentOrderThatUpdateBrings() {
        launch();
        register("+77010000502");
        openForm("Байтерек", "Хан Шатыр");
        screen().getView().findViewById(ViewIds.orderButton).performClick();
        // A registered user's order opens CurrentOrder. The trip that the next update brings
        // starts at the pickup and carries two service orders.
        assertEquals(Navigator.Screen.CurrentOrder, nextScreen());
        waitUntil(() -> TaxiApp.session.hasActiveTrip());
        Order trip = TaxiApp.session.getActiveTrip();
        assertEquals("Байтерек", trip.route.get(0).objectName);
        assertEquals(2, trip.serviceOrders.size());
    }

    @Test
    public void orderOfUnregisteredUserGoesToRegistration() {
        launch();
        openForm("Байтерек", "Хан Шатыр");
        screen().getView().findViewById(ViewIds.orderButton).performClick();
        // Without registration the order button starts Register and no trip is created.
        assertEquals(Navigator.Screen.Register, nextScreen());
        assertFalse(TaxiApp.session.hasActiveTrip());
    }

    @Test
    public void tariffChoiceNeedsOneTariffAndIsKept() {
        launch();
        openForm("Байтерек", "Хан Шатыр");
        row("Эконом").performClick();
        waitUntil(() -> screen() instanceof TariffFragment);
        ListView list = (ListView) screen().getView().findViewById(ViewIds.listTariffs);
        // All five tariff rows must be laid out before their checkboxes are clicked by position.
        waitUntil(() -> list.getChildCount() == 5);
        // Sorted by service and id: Комфорт, Эконом, Минивэн, Бизнес, Стандарт; Эконом and Стандарт ticked
        list.getChildAt(1).findViewById(ViewIds.optionCheck).performClick();
        // Unticking both selected tariffs leaves none, so back is refused with a toast and the
        // tariff screen stays.
        list.getChildAt(4).findViewById(ViewIds.optionCheck).performClick();
        activity.onBackPressed();
        pump();
        assertEquals("Необходимо выбрать хотя бы один тариф", ShadowToast.getTextOfLatestToast());
        assertTrue(screen() instanceof TariffFragment);
        // Ticking row 3 and going back leaves only s2-business selected, and s1-econom is
        // remembered among the unselected tariffs.
        list.getChildAt(3).findViewById(ViewIds.optionCheck).performClick();
        activity.onBackPressed();
        waitUntil(() -> screen() instanceof CalcPriceFragment && texts(rows()).contains("₸"));
        assertTrue(texts(rows()).contains("Бизнес"));
        assertFalse(texts(rows()).contains("Эконом"));
        assertEquals("s2-business", TaxiApp.session.getOrCreateSession().selectedIds);
        assertTrue(TaxiApp.dataManager.getUnselectedTariffs().contains("s1-econom"));
    }

    @Test
    public void timeRowOffersPreorderTimeOrSaysNoneFits() {
        launch();
        openForm("Байтерек", "Хан Шатыр");
        // Only Жол Такси has pre-order times, so with both services no time suits both.
        row("Ближайшее").performClick();
        assertEquals("Нет доступного времени", ShadowToast.getTextOfLatestToast());
        OrderState draft = TaxiApp.session.getOrCreateSession();
        // After selectOption is applied to the s1-econom offer, the time row opens the time picker
        // instead of the toast.
        draft.selectOption(draft.offers.findItemById("s1-econom"));
        row("Ближайшее").performClick();
        waitUntil(() -> screen() instanceof TimePickerFragment);
        ((Spinner) screen().getView().findViewById(ViewIds.datePicker)).setSelection(1);
        pump();
        CustomTimePicker picker = (CustomTimePicker) screen().getView().findViewById(ViewIds.timePicker);
        picker.setCurrentHour(10);
        picker.setCurrentMinute(30);
        screen().getView().findViewById(ViewIds.button_ok).performClick();
        waitUntil(() -> screen() instanceof CalcPriceFragment && texts(rows()).contains("₸"));
        // The expected earliest time is tomorrow at 10:30 at a fixed UTC+5 offset, in epoch
        // milliseconds; the time row then shows "в 10:30".
        long tomorrow = LocalDate.now().plusDays(1).atTime(10, 30).toInstant(ZoneOffset.ofHours(5)).toEpochMilli();
        assertEquals(tomorrow, TaxiApp.session.getOrCreateSession().earliestTime);
        assertTrue(texts(rows()).contains("в 10:30"));
    }
}
