/*
 * Shared test harness with three parts. A dispatch server on a fixed local port is shared by all
 * test classes. launch() starts MainActivity and waits for a session. waitUntil and pump run the
 * paused main looper until a condition holds. Helpers build test data through the app's own
 * requests: address() searches behind the About screen, order() prices and sends a draft, and
 * register() completes phone registration. closeApp ends the activity and resets TaxiApp after
 * each test.
 */
package com.braladex.taxiclient;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.braladex.taxiclient.activities.MainActivity;
import com.braladex.taxiclient.fragments.AboutFragment;
import com.braladex.taxiclient.utils.Navigator;

import java.net.Socket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import app.network.api.AddressesResponse;
import app.network.api.ErrorInfo;
import app.network.api.Response;
import app.network.api.ResponseListener;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowToast;

import app.core.Address;
import app.core.Order;
import app.core.OrderState;
import app.core.TaxiApp;
import app.core.ViewIds;
import dispatch.DispatchServer;

/**
 * Starts the stand-in dispatch server once (or uses one already listening on the app's port),
 * launches MainActivity from its launcher intent, and feeds the screens that Navigator starts back
 * into it, as Android does for a single-top activity.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public abstract class AppTestBase {
    /**
     * Static, so one server serves every test class in the JVM. It stays null when something else
     * is already listening on the port.
     */
    protected static DispatchServer server;

    protected ActivityController<MainActivity> controller;
    protected MainActivity activity;
    /**
     * Intents for other activities (settings, dialer, share) that the app started.
     */
    protected final List<Intent> started = new ArrayList<>();

    @BeforeClass
    public static void startServer() throws Exception {
        if (server != null) {
            return;
        }
        // A connection that succeeds means a server is already listening on 16112, so none is
        // started here.
        try (Socket ignored = new Socket("127.0.0.1", 16112)) {
            return;
        } catch (Exception notRunning) {
            server = DispatchServer.start(16112);
            server.setStepInterval(0);
        }
    }

    /**
     * Animation frames run as the tests advance the clock, so that endless animations (the
     * searching pulse) let the main looper get idle.
     */
    @Before
    public void frameTime() {
        ShadowChoreographer.setPaused(true);
    }

    @After
    public void closeApp() {
        if (controller != null) {
            // Runs the rest of the lifecycle, so fragments get their pause, stop and destroy calls
            // before TaxiApp is reset.
            controller.pause().stop().destroy();
        }
        // The session and order manager are reached statically through TaxiApp, so this reset
        // keeps one test's draft out of the next.
        TaxiApp.resetApp();
    }

    protected MainActivity launch() {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName("com.braladex.taxiclient", MainActivity.class.getName());
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        // The first screen is handed over once the session stands: requests made without one
        // are dropped.
        MainActivity starting = controller.get();
        waitUntil(() -> TaxiApp.orderManager.sessionId != 0);
        // activity stays null until the session is up, so pump() skips intent routing during that
        // wait.
        activity = starting;
        pump();
        return activity;
    }

    /**
     * Registers the device by phone through the client's requests, with the code the stand-in
     * sent to that phone.
     */
    protected void register(String phone) {
        TaxiApp.orderManager.requestSmsForRegisterDevice(phone, "");
        // The server keeps the last code sent to each phone, and it is read here instead of an
        // SMS.
        waitUntil(() -> server.lastSmsCode(phone) != null);
        TaxiApp.orderManager.registerDevice(phone, server.lastSmsCode(phone));
        waitUntil(() -> TaxiApp.session.hasPhoneNumber());
    }

    /**
     * The first place the stand-in finds for the text, as the client's address search gets it. The
     * address screens act on every search reply, so the lookup is made behind the About screen, and
     * a reply to a screen's own search (its title lacks the text's last word) is passed over.
     */
    protected Address address(String text) {
        if (!(screen() instanceof AboutFragment)) {
            Navigator.openAbout();
            waitUntil(() -> screen() instanceof AboutFragment);
        }
        Address[] found = new Address[1];
        // The listener is not removed here. Once found[0] is set, later replies leave it
        // unchanged.
        TaxiApp.orderManager.addListener(new ResponseListener() {
            public void onResponse(Response r) {
                // Only a reply whose first title contains the text's last word counts. For "улица
                // Кенесары 40" that word is "40". A text with no space uses the whole string,
                // because lastIndexOf gives -1 and substring(0) is the text.
                if (r instanceof AddressesResponse && found[0] == null && ((AddressesResponse) r).addresses.get(0).getTitle()
                        .contains(text.substring(text.lastIndexOf(' ') + 1))) {
                    found[0] = ((AddressesResponse) r).addresses.get(0);
                }
            }

            public void onError(ErrorInfo e) {
            }
        });
        // No location, no city filters, and at most one result.
        TaxiApp.orderManager.requestAddressesByPart("", text, null, null, false, 1);
        waitUntil(() -> found[0] != null);
        return found[0];
    }

    /** Sends an order from the draft after a price round trip and returns it as the app's next poll shows it. */
    protected Order order(String from, String to) {
        OrderState draft = TaxiApp.session.getOrCreateSession();
        // Each address() call may switch to the About screen, so order() leaves the app there.
        draft.mainSegment = address(from);
        draft.setSegment(address(to), 0);
        // Asked again now and then, as the order form does on each change, until the prices came.
        int[] turns = {0};
        waitUntil(() -> {
            // Prices are requested on turns 0, 40, 80 and so on. Each turn advances the looper
            // clock by 100 ms in pump(), so requests are 4 s apart on that clock.
            if (turns[0]++ % 40 == 0) {
                TaxiApp.orderManager.requestPrice(draft);
            }
            return !draft.selectedIds.isEmpty();
        });
        TaxiApp.orderManager.sendOrder(draft);
        waitUntil(() -> TaxiApp.session.hasActiveTrip());
        return TaxiApp.session.getActiveTrip();
    }

    /**
     * Runs the main looper and hands started screens to MainActivity until the condition holds.
     */
    protected void waitUntil(BooleanSupplier condition) {
        // The 20 s limit is wall-clock time, not the looper's clock, so slow server replies count
        // against it.
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            pump();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                // The failure message names the current screen and its visible texts, plus the
                // last toast.
                fail("condition not reached on " + (activity == null || screen() == null ? "no screen"
                        : screen().getClass().getSimpleName() + ": " + texts(screen().getView()))
                        + "; last toast: " + ShadowToast.getTextOfLatestToast());
            }
            try {
                // The short real sleep gives the server's socket replies time to arrive between
                // pumps.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    protected void pump() {
        // Advances the paused looper clock by 100 ms and runs whatever falls due, including
        // frames, since the choreographer is paused.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        if (activity == null) {
            return;
        }
        Intent next;
        // Drains every intent started since the last pump, in order.
        while ((next = shadowOf(activity).getNextStartedActivity()) != null) {
            if (next.getComponent() == null || !MainActivity.class.getName().equals(next.getComponent().getClassName())) {
                started.add(next);
            } else if (activity.isFinishing()) {
                controller = Robolectric.buildActivity(MainActivity.class, next).setup();
                activity = controller.get();
            } else {
                // Otherwise the intent is delivered as a new intent, and the looper is idled so
                // its screen change is applied before the next intent.
                controller.newIntent(next);
                shadowOf(Looper.getMainLooper()).idle();
            }
        }
    }

    protected Fragment screen() {
        // The screen is whatever fragment currently sits in the content container.
        return activity.getSupportFragmentManager().findFragmentById(R.id.content);
    }

    /**
     * The texts of the drawer menu's rows, one row a line, as the menu adapter draws them.
     */
    protected String menu() {
        ListView list = (ListView) activity.findViewById(ViewIds.navigationList);
        StringBuilder result = new StringBuilder();
        // getView gets no recycled view, so each row is built fresh just for reading.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            result.append(texts(list.getAdapter().getView(i, null, list))).append('\n');
        }
        return result.toString();
    }

    /**
     * The texts of the visible TextViews under the view, separated by spaces.
     */
    protected static String texts(View view) {
        // Views that are not visible add nothing, and neither does anything beneath them.
        if (view == null || view.getVisibility() != View.VISIBLE) {
            return "";
        }
        if (view instanceof TextView) {
            // EditTexts are TextViews too. Every text gets a trailing space, so a title "A"
            // followed by "B" reads "A B ".
            return ((TextView) view).getText() + " ";
        }
        StringBuilder result = new StringBuilder();
        // A view that is neither a TextView nor a ViewGroup gives an empty string.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                result.append(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return result.toString();
    }
}
