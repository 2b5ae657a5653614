/*
 * Central navigation helpers: each open method packs its arguments into a Bundle and goes through
 * startScreen, which starts MainActivity with the Screen value under "action" and the bundle under
 * "params". Settings is the exception and starts its own activity. clearStack adds CLEAR_TOP and a
 * "clear_stack" entry; otherwise only SINGLE_TOP is set. Map, order and current-order screens go
 * through startScreenSafely, which hides the soft keyboard first and starts the screen from the
 * keyboard callback. Every launch uses TaxiApp.currentActivity() as its context, so these calls
 * need an activity to be current.
 */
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
     * Sent as the serializable "action" extra, so renaming or removing a constant changes what the
     * receiving side gets.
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

    /**
     * Entry routing: with trips in the session the current-orders list opens, otherwise the pickup
     * screen chosen by openFromAddressAuto; both clear the stack.
     */
    public static void openMainScreen() {
        if (TaxiApp.session.hasTrips()) {
            openCurrentOrders();
        } else {
            openFromAddressAuto();
        }
    }

    /**
     * The startWithMap setting picks the map picker or the address list, and both branches clear
     * the stack.
     */
    public static void openFromAddressAuto() {
        if (TaxiApp.getSettings().startWithMap) {
            openFromAddressMap(true);
        } else {
            openFromAddress(null, true);
        }
    }


    public static void openSupportTicket(int ticketId) {
        Bundle params = new Bundle();
        params.putSerializable("ticketId", ticketId);
        startScreen(MainActivity.class, Screen.SupportTicket, params, false);
    }

    public static void openSupportTickets() {
        Bundle params = new Bundle();
        startScreen(MainActivity.class, Screen.SupportTickets, params, true);
    }


    public static void openTaxiDescription() {
        Bundle params = new Bundle();
        params.putString("command", "getClientTariffDescription2");
        params.putInt("titleId", StringRes.taxiListDescriptionTitle);
        startScreen(MainActivity.class, Screen.TaxiListDescription, params, true);
    }

    public static void openToAddress(int addressNum) {
        Bundle params = new Bundle();
        // The same "address_num" key is used by openToAddressMap, so both screens receive the
        // index the same way.
        params.putInt("address_num", addressNum);
        startScreen(MainActivity.class, Screen.ToAddress, params, false);
    }

    public static void openToAddressMap(int addressNum) {
        Bundle params = new Bundle();
        params.putInt("address_num", addressNum);
        // Unlike openToAddress, the map variant waits for the keyboard to hide before switching.
        startScreenSafely(MainActivity.class, Screen.ToAddressMap, params, false);
    }

    public static void hideKeyboard() {
        hideKeyboardThen(null);
    }

    /**
     * Hides the keyboard of the current activity's focused view and runs callback afterwards. If
     * nothing has focus, or hideSoftInputFromWindow returns false, the callback runs at once on
     * the calling thread; otherwise it runs when the CallbackReceiver gets the input method's
     * result.
     */
    public static void hideKeyboardThen(Runnable callback) {
        View view = TaxiApp.currentActivity().getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) TaxiApp.currentActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
            int flag = InputMethodManager.HIDE_NOT_ALWAYS;
            // No receiver is made when there is nothing to run.
            ResultReceiver resultReceiver = callback == null ? null : new CallbackReceiver(callback);
            boolean result = imm.hideSoftInputFromWindow(view.getWindowToken(), flag, resultReceiver);
            if (!result && callback != null) {
                callback.run();
            }
        } else {
            if (callback != null) {
                callback.run();
            }
        }
    }

    public static void openAbout() {
        Bundle params = new Bundle();
        startScreen(MainActivity.class, Screen.About, params, true);
    }


    public static void openCallToDisp() {
        Bundle params = new Bundle();
        startScreen(MainActivity.class, Screen.CallToDisp, params, true);
    }

    public static void openCardBinding() {
        Bundle params = new Bundle();
        startScreen(MainActivity.class, Screen.CardBinding, params, false);
    }

    public static void openCashbackDescription() {
        // Opens the shared Description screen with an empty taxi name and a cleared stack.
        openDescription("getCashbackDescription", StringRes.cashbackDescriptionTitle, "", true);
    }

    public static void openChoiceReqTime() {
        Bundle params = new Bundle();
        startScreen(MainActivity.class, Screen.ChoiceReqTime, params, false);
    }

    public static void openChoiceTariff() {
        Bundle params = new Bundle();
        startScreen(MainActivity.class, Screen.ChoiceTariff, params, false);
    }

    public static void openComment() {
        Bundle params = new Bundle();
        startScreen(MainActivity.class, Screen.Comment, params, false);
    }

    public static void openCurrentOrder() {
        Bundle params = new Bundle();
        startScreenSafely(MainActivity.class, Screen.CurrentOrder, params, true);
    }

    public static void openCurrentOrders() {
        Bundle params = new Bundle();
        startScreen(MainActivity.class, Screen.CurrentOrders, params, true);
    }

    public static void openDescription(String command, int titleId, String taxiName, boolean clearStack) {
        Bundle params = new Bundle();
        params.putString("command", command);
        params.putString("taxiName", taxiName);
        params.putInt("titleId", titleId);
        startScreen(MainActivity.class, Screen.Description, params, clearStack);
    }

    public static void openEntrance() {
        Bundle params = new Bundle();
        startScreen(MainActivity.class, Screen.Entrance, params, false);
    }

    public static void openFromAddress(GeoPoint customPosition, boolean clearStack) {
        Bundle params = new Bundle();
        if (customPosition != null) {
            params.putSerializable("custom_position", customPosition);
        }
        startScreen(MainActivity.class, Screen.FromAddress, params, clearStack);
    }

    public static void openFromAddressMap(boolean clearStack) {
        Bundle params = new Bundle();
        startScreenSafely(MainActivity.class, Screen.FromAddressMap, params, clearStack);
    }

    // переход после скрытия клавиатуры
    private static void startScreenSafely(final Class<? extends Activity> activityClass, final Screen screen, final Bundle params, final boolean clearStack) {
        // The start is deferred into the keyboard callback; any exception from startScreen there
        // is logged at debug level and dropped, since in the deferred case no caller is left to
        // catch it.
        hideKeyboardThen(new Runnable() {
            @Override
            public void run() {
                try {
                    startScreen(activityClass, screen, params, clearStack);
                } catch (Exception e) {
                    AppUtils.logDebug(e.toString());
                }
            }
        });
    }

    public static void openMyOrders() {
        Bundle params = new Bundle();
        startScreen(MainActivity.class, Screen.MyOrders, params, true);
    }

    public static void openOrderDetail(Order order) {
        Bundle params = new Bundle();
        // The whole Order is stored with putSerializable, so Order has to stay Serializable.
        params.putSerializable("order", order);
        startScreen(MainActivity.class, Screen.MyOrdersDetail, params, false);
    }

    public static void openMyRoutes() {
        Bundle params = new Bundle();
        startScreen(MainActivity.class, Screen.MyRoutes, params, true);
    }

    public static void openMenu() {
        Bundle params = new Bundle();
        startScreen(MainActivity.class, Screen.Menu, params, false);
    }

    public static void openOrder(boolean clearStack) {
        Bundle params = new Bundle();
        startScreenSafely(MainActivity.class, Screen.Order, params, clearStack);
    }

    public static void openRegister(boolean clearStack) {
        Bundle params = new Bundle();
        startScreen(MainActivity.class, Screen.Register, params, clearStack);
    }

    public static void openRegisterFirebase(boolean clearStack) {
        Bundle params = new Bundle();
        startScreen(MainActivity.class, Screen.RegisterFireBase, params, clearStack);
    }

    public static void openAcquiringDescription() {
        String localUrl = "SberbankAcquiringDesc.html";
        Bundle params = new Bundle();
        params.putString("localUrl", localUrl);
        params.putInt("titleId", StringRes.acquiringDescriptionTitle);
        startScreen(MainActivity.class, Screen.DescriptionWeb, params, true);
    }

    public static void openSettings() {
        Bundle params = new Bundle();
        // Settings goes to its own activity with no Screen action and without the SINGLE_TOP or
        // CLEAR_TOP flags.
        startActivityWithParams(SettingsActivity.class, params);
    }

    public static void startScreen(Class<? extends Activity> activityClass, Screen screen, Bundle params, boolean clearStack) {
        Activity activity = TaxiApp.currentActivity();
        Intent intent = new Intent(activity, activityClass);


        if (!clearStack) {
            // SINGLE_TOP lets a MainActivity already on top receive the new intent instead of
            // stacking another copy.
            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        } else {
            // CLEAR_TOP removes activities above an existing MainActivity instance; the
            // "clear_stack" entry is written into the caller's bundle and travels with the params.
            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            params.putBoolean("clear_stack", true);
        }

        intent.putExtra("action", screen);
        intent.putExtra("params", params);
        // setFlags above replaces every flag, so it has to come before this addFlags, which keeps
        // them.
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
