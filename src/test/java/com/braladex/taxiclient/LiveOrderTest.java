/*
 * Follows a sent order through its live states on the current-order screen. The test server moves
 * orders on by an interval set through server.setStepInterval. sendOrder fills a draft, asks for
 * prices, sends it and waits for the new trip. step sets a 2 s interval and polls until the active
 * trip's status changes. openNewOrder freezes the order with Long.MAX_VALUE, steps it to status 3,
 * opens it and installs a recorder that appends a screen snapshot to shown. The tests match the
 * joined snapshots, recorded sounds, spoken text, notifications and dialogs; @After resets the
 * interval and shuts TtsManager down between tests.
 */
package com.braladex.taxiclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.braladex.taxiclient.activities.MainActivity;
import com.braladex.taxiclient.fragments.OrderFragment;
import com.braladex.taxiclient.fragments.OrderListFragment;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Overlay;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import app.core.Address;
import app.core.City;
import app.core.Order;
import app.core.OrderCallback;
import app.core.OrderState;
import app.core.SoundRes;
import app.core.TaxiApp;
import app.core.ViewIds;
import app.network.api.ErrorInfo;
import app.network.api.Response;
import app.speech.TtsManager;

public class LiveOrderTest extends AppTestBase {
    /**
     * Data source strings of every sound given to a MediaPlayer, in order, as recorded by
     * recordSounds.
     */
    private final List<String> sounds = new ArrayList<>();
    /** What the current order screen showed after each update: status, rows, banner, markers. */
    private final List<String> shown = new ArrayList<>();

    @Before
    public void recordSounds() {
        // Robolectric asks this provider about each source a MediaPlayer is given, so every played
        // sound lands in sounds; the returned MediaInfo lets the player carry on.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            sounds.add(source.toString());
            return new ShadowMediaPlayer.MediaInfo();
        });
    }

    @After
    public void stopSpeech() {
        server.setStepInterval(0);
        TtsManager.getInstance().shutdown();
    }

    private static Address place(String street, String house, String position) {
        Address location = new Address();
        location.cityInfo = new City("Казахстан, Астана");
        location.streetName = street;
        location.house = house;
        location.position = position;
        return location;
    }

    /** Sends an order as the order form does: a draft with a route, its prices, then sendOrder. */
    private void sendOrder(String house, String position) {
        // Counting trips first lets the last wait spot this order even when another trip is
        // already listed.
        int before = TaxiApp.session.getTrips().size();
        OrderState draft = TaxiApp.session.getOrCreateSession();
        draft.mainSegment = place("проспект Республики", house, position);
        draft.segments.add(place("улица Достык", "5", "71.4280 51.1262"));
        TaxiApp.orderManager.requestPrice(draft);
        // isValid turns true once requestPrice's prices have filled the draft, and only then is it
        // sent.
        waitUntil(() -> draft.isValid());
        TaxiApp.orderManager.sendOrder(draft);
        // An accepted order drops the draft, so the update is asked for only after hasSession
        // turns false.
        waitUntil(() -> !TaxiApp.session.hasSession());
        TaxiApp.orderManager.requestUpdate();
        waitUntil(() -> TaxiApp.session.getTrips().size() > before);
    }

    /** Clicks the drawer's row with this text. */
    private void openMenu(String text) {
        ListView list = (ListView) activity.findViewById(ViewIds.navigationList);
        waitUntil(() -> menu().contains(text));
        // There is no break, so every row whose text contains the given text is clicked.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (texts(list.getAdapter().getView(i, null, list)).contains(text)) {
                list.performItemClick(null, i, 0);
            }
        }
        // Waits for a resumed fragment so its views are ready before the caller reads them.
        waitUntil(() -> screen() != null && screen().isResumed());
    }

    private View view(int id) {
        return screen().getView().findViewById(id);
    }

    /**
     * Asks for updates until the stand-in, which moves an order on at most every 2 s, shows the
     * active order in its next state (or gone).
     */
    private void step() {
        server.setStepInterval(2000);
        int status = TaxiApp.session.getActiveTrip().status;
        // turns counts the checks; an update is requested on checks 0, 10, 20 and so on, so the
        // server is not asked on every check.
        int[] turns = {0};
        waitUntil(() -> {
            if (turns[0]++ % 10 == 0) {
                TaxiApp.orderManager.requestUpdate();
            }
            // Returns at the first status change seen, or when no active trip is left.
            return TaxiApp.session.getActiveTrip() == null || TaxiApp.session.getActiveTrip().status != status;
        });
    }

    /**
     * Registers, sends an order and opens it from the drawer while a car is searched for (the
     * stand-in holds it still meanwhile), then records each update the screen shows.
     */
    private void openNewOrder(String phone) {
        if (activity == null) {
            launch();
        }
        register(phone);
        // Long.MAX_VALUE keeps the order in its first state while it is sent.
        server.setStepInterval(Long.MAX_VALUE);
        sendOrder("1", "71.4300 51.1585");
        // Steps until status 3, then freezes the order again so it is still in that state when the
        // screen opens.
        while (TaxiApp.session.getActiveTrip().status != 3) {
            step();
        }
        server.setStepInterval(Long.MAX_VALUE);
        openMenu("Текущий заказ");
        assertTrue(screen() instanceof OrderFragment);
        OrderCallback recorder = new OrderCallback() {
            public void onStatusChanged(int status) {
                Order trip = TaxiApp.session.getActiveTrip();
                // Only callbacks with status 4 from an open OrderFragment record a snapshot,
                // labelled with the trip's own status, e.g. "5: …Такси в пути к вам 7 мин …
                // LabeledOrderMarker".
                if (status != 4 || trip == null || !(screen() instanceof OrderFragment)) {
                    return;
                }
                String markers = "";
                // Overlay class names are added in map order, so an arrival snapshot ends with "
                // OrderMarker OrderMarker".
                for (Overlay overlay : ((MapView) view(ViewIds.map)).getOverlays()) {
                    markers += " " + overlay.getClass().getSimpleName();
                }
                // The pulse container's first child is checked for visibility and marked "[pulse]"
                // while the search for a car runs.
                View pulse = ((ViewGroup) view(ViewIds.pulseContainer)).getChildAt(0);
                shown.add(trip.status + ": " + texts(view(ViewIds.infoContainer))
                        + (pulse.getVisibility() == View.VISIBLE ? "[pulse]" : "")
                        + (view(ViewIds.carOnSiteBanner).getVisibility() == View.VISIBLE ? "[banner]" : "") + markers);
            }

            public void onResponse(Response response) {
            }

            public void onError(ErrorInfo info) {
            }
        };
        TaxiApp.session.addListener(recorder);
        // Called once by hand so the state already shown, status 3, is recorded before any update
        // arrives.
        recorder.onStatusChanged(4);
    }

    /** Steps the order until it is gone. */
    private void rideToTheEnd() {
        while (TaxiApp.session.hasTrips()) {
            step();
        }
    }

    private String sound(int id) {
        // Builds the DataSource string a MediaPlayer gets for a raw resource id, so it can be
        // compared with the recorded entries.
        return DataSource.toDataSource("android.resource://" + activity.getPackageName() + "/" + id).toString();
    }

    @Test
    public void currentOrderFollowsEachState() {
        openNewOrder("+77011110001");
        rideToTheEnd();
        String all = String.join("\n", shown);
        // (?s) lets .* cross snapshot lines, while [^\n]* keeps a match inside one snapshot.
        assertTrue(all, all.matches("(?s).*3: .*?Поиск автомобиля \\[pulse\\].*"));
        assertTrue(all, all.matches("(?s).*5: [^\n]*Такси в пути к вам \\d+ мин [^\n]*LabeledOrderMarker.*"));
        assertTrue(all, all.matches("(?s).*4: [^\n]*Такси подъехало [^\n]*\\[banner\\] OrderMarker OrderMarker.*"));
        assertTrue(all, all.contains("6: ") && all.contains("В пути"));
        assertTrue(all, all.contains("Выполнен"));
        // Without speech the changes are played as sounds.
        assertTrue(sounds.contains(sound(SoundRes.car_assigned)));
        assertTrue(sounds.contains(sound(SoundRes.car_arrived)));
    }

    @Test
    public void carArrivalIsSpokenNotifiedAndAlerted() {
        // Russian is made available to the shadow TextToSpeech and onInit is called with SUCCESS,
        // so messages are spoken instead of played as sounds.
        ShadowTextToSpeech.addLanguageAvailability(new Locale("ru"));
        launch();
        // TtsManager's private tts field is read so the spoken text list can be checked.
        TextToSpeech tts = ReflectionHelpers.getField(TtsManager.getInstance(), "tts");
        TtsManager.getInstance().onInit(TextToSpeech.SUCCESS);
        openNewOrder("+77011110002");
        while (TaxiApp.session.getActiveTrip().status != 4) {
            step();
        }
        server.setStepInterval(Long.MAX_VALUE);
        assertTrue(shadowOf(tts).getSpokenTextList().contains("На ваш заказ назначен автомобиль"));
        waitUntil(() -> shadowOf(tts).getSpokenTextList().contains("К вам подъехал автомобиль, пожалуйста выходите"));
        // The arrival notification is looked up by id 11; its content intent must open
        // MainActivity.
        Notification notification = shadowOf((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(11);
        assertEquals("К вам подъехал автомобиль", shadowOf(notification).getContentText());
        assertEquals(MainActivity.class.getName(), shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
        // Confirming on the banner hides it.
        view(ViewIds.carOnSiteConfirm).performClick();
        assertEquals(View.GONE, view(ViewIds.carOnSiteBanner).getVisibility());
        // Stopping speech completes the message being spoken and those queued behind it.
        int[] done = {0};
        // done counts completion callbacks; both must run once shutdown is called.
        TtsManager.getInstance().speak("Первое", () -> done[0]++);
        TtsManager.getInstance().speak("Второе", () -> done[0]++);
        TtsManager.getInstance().shutdown();
        waitUntil(() -> done[0] == 2);
    }

    @Test
    public void cancelThroughTheMenuEndsTheOrder() {
        openNewOrder("+77011110003");
        // The cancel item can only be clicked once the options menu exists and the item is
        // enabled.
        waitUntil(() -> shadowOf(activity).getOptionsMenu() != null
                && shadowOf(activity).getOptionsMenu().findItem(ViewIds.menuCancel).isEnabled());
        shadowOf(activity).clickMenuItem(ViewIds.menuCancel);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The frozen interval is dropped before waiting for the cancelled order to leave the
        // trips.
        server.setStepInterval(0);
        waitUntil(() -> !TaxiApp.session.hasTrips());
        assertTrue(String.join("\n", shown), String.join("\n", shown).matches("(?s).*2: [^\n]*Отменён.*"));
    }

    @Test
    public void listOfTwoOrdersOpensTheTappedOne() {
        launch();
        register("+77011110004");
        // Both orders stay in their first state while they are sent and listed.
        server.setStepInterval(Long.MAX_VALUE);
        sendOrder("1", "71.4300 51.1585");
        sendOrder("24", "71.4245 51.1665");
        openMenu("Текущие заказы");
        assertTrue(screen() instanceof OrderListFragment);
        ListView list = (ListView) view(ViewIds.order_list);
        assertEquals(2, list.getAdapter().getCount());
        // The list order is not fixed, so item 0 is checked for pickup house "24". If it has it,
        // the second order is index 0, else 1.
        int i = ((Order) list.getAdapter().getItem(0)).route.get(0).house.equals("24") ? 0 : 1;
        Order second = (Order) list.getAdapter().getItem(i);
        String row = texts(list.getAdapter().getView(i, null, list));
        assertTrue(row, row.contains(second.getStatusText()));
        list.performItemClick(null, i, 0);
        // Tapping makes the order the active trip at once; pump then lets the OrderFragment
        // appear.
        assertEquals(second.orderId, TaxiApp.session.getActiveTrip().orderId);
        pump();
        assertTrue(screen() instanceof OrderFragment);
    }
}
