package com.braladex.taxiclient.utils;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import app.core.Order;
import app.core.StringRes;
import app.core.TaxiApp;
import app.location.GeoPoint;
import app.util.AppUtils;

import com.braladex.taxiclient.activities.MainActivity;
import com.braladex.taxiclient.activities.SettingsActivity;

// Методы перехода между страницами.
public class Navigator {
    /**
     * Passed to the activity as the "action" extra and read back as this enum type.
     */
    public enum Screen {
        User,
        Menu,
        FromAddressMap,
        FromAddress,
        Comment,
        Entrance,
        ToAddress,
        ToAddressMap,
        Order,
        ChoiceTariff,
        ChoiceReqTime,
        Register,
        RegisterFireBase,
        MyRoutes,
        MyOrders,
        CurrentOrders,
        MyOrdersDetail,
        CallToDisp,
        SupportTickets,
        SupportTicket,
        CurrentOrder,
        Settings,
        About,
        TaxiListDescription,
        Description,
        DescriptionWeb,
        CardBinding;
    }

    public static void openMainScreen() {
        // With active orders the user is taken to them; otherwise to pickup address entry.
        if (TaxiApp.session.hasTrips()) {
            openCurrentOrders();
        } else {
            openFromAddressAuto();
        }
    }

    public static void openFromAddressAuto() {
        // Both branches clear the back stack.
        if (TaxiApp.getSettings().startWithMap) {
            openFromAddressMap(true);
        } else {
            openFromAddress(null, true);
        }
    }


    public static void openSupportTicket(int ticketId) {
        Class<MainActivity> activityClass = MainActivity.class;

        Bundle params = new Bundle();
        // The id is stored boxed as an Integer under "ticketId".
        params.putSerializable("ticketId", ticketId);
        startScreen(activityClass, Screen.SupportTicket, params, false);
    }

    public static void openSupportTickets() {
        Class<MainActivity> activityClass = MainActivity.class;

        Bundle params = new Bundle();
        startScreen(activityClass, Screen.SupportTickets, params, true);
    }


    public static void openTaxiDescription() {
        Bundle params = new Bundle();
        // Uses the same "command" and "titleId" keys as openDescription.
        params.putString("command", "getClientTariffDescription2");
        params.putInt("titleId", StringRes.taxiListDescriptionTitle);
        Class<MainActivity> activityClass = MainActivity.class;

        startScreen(activityClass, Screen.TaxiListDescription, params, true);
    }

    public static void openToAddress(int addressNum) {
        Bundle params = new Bundle();
        params.putInt("address_num", addressNum);
        Class<MainActivity> activityClass = MainActivity.class;
        startScreen(activityClass, Screen.ToAddress, params, false);
    }

    public static void openToAddressMap(int addressNum) {
        Bundle params = new Bundle();
        params.putInt("address_num", addressNum);
        Class<MainActivity> activityClass = MainActivity.class;
        // Map screens go through startScreenSafely, so the keyboard is hidden before the switch.
        startScreenSafely(activityClass, Screen.ToAddressMap, params, false);
    }

    public static void hideKeyboard() {
        hideKeyboardThen(null);
    }

    public static void hideKeyboardThen(Runnable callback) {
        View view = TaxiApp.currentActivity().getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) TaxiApp.currentActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
            int flag = InputMethodManager.HIDE_NOT_ALWAYS;
            // A receiver is made only when there is something to run.
            ResultReceiver resultReceiver = callback == null ? null : new CallbackReceiver(callback);
            boolean result = imm.hideSoftInputFromWindow(view.getWindowToken(), flag, resultReceiver);
            // If the request is not handled, no result arrives, so the callback runs here;
            // otherwise CallbackReceiver runs it.
            if (!result && callback != null) {
                callback.run();
            }
        } else {
            // With no focused view there is no keyboard to wait for, so the callback runs at once.
            if (callback != null) {
                callback.run();
            }
        }
    }

    public static void openAbout() {
        Class<MainActivity> activityClass = MainActivity.class;

        Bundle params = new Bundle();
        startScreen(activityClass, Screen.About, params, true);
    }


    public static void openCallToDisp() {
        Class<MainActivity> activityClass = MainActivity.class;

        Bundle params = new Bundle();
        startScreen(activityClass, Screen.CallToDisp, params, true);
    }

    public static void openCardBinding() {
        Class<MainActivity> activityClass = MainActivity.class;

        Bundle params = new Bundle();
        startScreen(activityClass, Screen.CardBinding, params, false);
    }

    public static void openCashbackDescription() {
        openDescription("getCashbackDescription", StringRes.cashbackDescriptionTitle, "", true);
    }

    public static void openChoiceReqTime() {
        Class<MainActivity> activityClass = MainActivity.class;

        Bundle params = new Bundle();
        startScreen(activityClass, Screen.ChoiceReqTime, params, false);
    }

    public static void openChoiceTariff() {
        Class<MainActivity> activityClass = MainActivity.class;

        Bundle params = new Bundle();
        startScreen(activityClass, Screen.ChoiceTariff, params, false);
    }

    public static void openComment() {
        Class<MainActivity> activityClass = MainActivity.class;

        Bundle params = new Bundle();
        startScreen(activityClass, Screen.Comment, params, false);
    }

    public static void openCurrentOrder() {
        Class<MainActivity> activityClass = MainActivity.class;

        Bundle params = new Bundle();
        startScreenSafely(activityClass, Screen.CurrentOrder, params, true);
    }

    public static void openCurrentOrders() {
        Class<MainActivity> activityClass = MainActivity.class;

        Bundle params = new Bundle();
        startScreen(activityClass, Screen.CurrentOrders, params, true);
    }

    public static void openDescription(String command, int titleId, String taxiName, boolean clearStack) {
        Class<MainActivity> activityClass = MainActivity.class;

        Bundle params = new Bundle();
        params.putString("command", command);
        params.putString("taxiName", taxiName);
        params.putInt("titleId", titleId);
        startScreen(activityClass, Screen.Description, params, clearStack);
    }

    public static void openEntrance() {
        Class<MainActivity> activityClass = MainActivity.class;

        Bundle params = new Bundle();
        startScreen(activityClass, Screen.Entrance, params, false);
    }

    public static void openFromAddress(GeoPoint customPosition, boolean clearStack) {
        Class<MainActivity> activityClass = MainActivity.class;

        Bundle params = new Bundle();
        // The key is left out when there is no position, so the receiver finds no
        // "custom_position".
        if (customPosition != null) {
            params.putSerializable("custom_position", customPosition);
        }
        startScreen(activityClass, Screen.FromAddress, params, clearStack);
    }

    public static void openFromAddressMap(boolean clearStack) {
        Class<MainActivity> activityClass = MainActivity.class;

        Bundle params = new Bundle();
        startScreenSafely(activityClass, Screen.FromAddressMap, params, clearStack);
    }

    // переход после скрытия клавиатуры
    private static void startScreenSafely(final Class<? extends Activity> activityClass, final Screen screen, final Bundle params, final boolean clearStack) {
        // The screen may start later, and startScreen then uses whichever activity is current at
        // that moment.
        hideKeyboardThen(new Runnable() {
            @Override
            public void run() {
                try {
                    startScreen(activityClass, screen, params, clearStack);
                } catch (Exception e) {
                    // The caller has already returned, so errors are only logged and the
                    // navigation is skipped.
                    AppUtils.logDebug(e.toString());
                }
            }
        });
    }

    public static void openMyOrders() {
        Class<MainActivity> activityClass = MainActivity.class;

        Bundle params = new Bundle();
        startScreen(activityClass, Screen.MyOrders, params, true);
    }

    public static void openOrderDetail(Order order) {
        Class<MainActivity> activityClass = MainActivity.class;

        Bundle params = new Bundle();
        params.putSerializable("order", order);
        startScreen(activityClass, Screen.MyOrdersDetail, params, false);
    }

    public static void openMyRoutes() {
        Class<MainActivity> activityClass = MainActivity.class;

        Bundle params = new Bundle();
        startScreen(activityClass, Screen.MyRoutes, params, true);
    }

    public static void openMenu() {
        Class<MainActivity> activityClass = MainActivity.class;

        Bundle params = new Bundle();
        startScreen(activityClass, Screen.Menu, params, false);
    }

    public static void openOrder(boolean clearStack) {
        Class<MainActivity> activityClass = MainActivity.class;

        Bundle params = new Bundle();
        startScreenSafely(activityClass, Screen.Order, params, clearStack);
    }

    public static void openRegister(boolean clearStack) {
        Class<MainActivity> activityClass = MainActivity.class;

        Bundle params = new Bundle();
        startScreen(activityClass, Screen.Register, params, clearStack);
    }

    public static void openRegisterFirebase(boolean clearStack) {
        Class<MainActivity> activityClass = MainActivity.class;

        Bundle params = new Bundle();
        startScreen(activityClass, Screen.RegisterFireBase, params, clearStack);
    }

    public static void openAcquiringDescription() {
        String localUrl = "SberbankAcquiringDesc.html";
        Bundle params = new Bundle();
        params.putString("localUrl", localUrl);
        params.putInt("titleId", StringRes.acquiringDescriptionTitle);
        Class<MainActivity> activityClass = MainActivity.class;

        startScreen(activityClass, Screen.DescriptionWeb, params, true);
    }

    public static void openSettings() {
        Bundle params = new Bundle();
        // Settings opens its own activity, with no Screen value and no stack flags.
        startActivityWithParams(SettingsActivity.class, params);
    }

    /**
     * All MainActivity screens go through here; the caller's Bundle is changed by the
     * "clear_stack" flag.
     */
    public static void startScreen(Class<? extends Activity> activityClass, Screen screen, Bundle params, boolean clearStack) {
        Activity activity = TaxiApp.currentActivity();
        Intent intent = new Intent(activity, activityClass);


        if (!clearStack) {
            // setFlags replaces all flags, so it must come before the addFlags call below.
            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        } else {
            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // Lets the receiving screen tell that it was opened with a cleared stack.
            params.putBoolean("clear_stack", true);
        }

        intent.putExtra("action", screen);
        intent.putExtra("params", params);
        // Added on top of whichever flags were set above; using setFlags here would drop them.
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);

        activity.startActivity(intent);
    }

    private static void startActivityWithParams(Class<? extends Activity> activityClass, Bundle params) {
        Activity activity = TaxiApp.currentActivity();
        Intent intent = new Intent(activity, activityClass);
        intent.putExtra("params", params);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        activity.startActivity(intent);
    }


}
