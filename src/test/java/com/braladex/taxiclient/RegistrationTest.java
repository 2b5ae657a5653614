package com.braladex.taxiclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.braladex.taxiclient.fragments.DeviceRegistrationFragment;
import com.braladex.taxiclient.fragments.PhoneAuthFragment;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import app.core.TaxiApp;
import app.core.ViewIds;

public class RegistrationTest extends AppTestBase {

    /**
     * The connection-lost toast: the successful paths assert it never appeared, so registration
     * must not have dropped the server link.
     */
    private static final String LOST = "Отсутствует соединение с сервером";

    /**
     * The user's answer to the location permission request, as the system hands it to MainActivity.
     */
    private AlertDialog settlePermission() {
        // Without the reset, getLatestAlertDialog would still hand back an earlier prompt, and the
        // assertNull checks that the prompt does not return could never pass.
        ShadowAlertDialog.reset();
        String[] permissions = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
        // Both location permissions granted under request code 1; the tests rely on this result
        // alone to make MainActivity show the registration prompt.
        activity.onRequestPermissionsResult(1, permissions, new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        // Null when no dialog was shown since the reset above.
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private View view(int id) {
        // Looks only inside the current screen's fragment view, so a view left over from an
        // earlier screen is never found by mistake.
        return screen().getView().findViewById(id);
    }

    private void type(int id, String text) {
        ((TextView) view(id)).setText(text);
    }

    /**
     * Clicks the first drawer row whose texts contain title; position and id are both passed as
     * the row index, with no row view.
     */
    private void clickMenu(String title) {
        ListView list = (ListView) activity.findViewById(ViewIds.navigationList);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (texts(list.getAdapter().getView(i, null, list)).contains(title)) {
                list.performItemClick(null, i, i);
                return;
            }
        }
        // Fails at once when the item is absent, instead of leaving a later waitUntil to time out.
        throw new AssertionError(title + " not in the menu");
    }

    @Test
    public void firstStartPromptRegistersBySmsCode() {
        launch();
        AlertDialog prompt = settlePermission();
        // The positive button accepts registration now; the code field stays hidden until a code
        // has been requested.
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil(() -> screen() instanceof DeviceRegistrationFragment);
        assertEquals(View.GONE, view(ViewIds.sms_code).getVisibility());

        // Ten digits without the country prefix; the server files the code under "+79001234567",
        // which lastSmsCode reads below.
        type(ViewIds.phone_number, "9001234567");
        view(ViewIds.send_code_button).performClick();
        // The field appears only once the code request has gone through, so the outbox is filled
        // by then.
        waitUntil(() -> view(ViewIds.sms_code).getVisibility() == View.VISIBLE);
        type(ViewIds.sms_code, server.lastSmsCode("+79001234567"));
        view(ViewIds.submit_code_button).performClick();
        // "Мои поездки" replaces "Регистрация" in the drawer once the device is registered.
        waitUntil(() -> menu().contains("Мои поездки"));
        assertFalse(menu().contains("Регистрация"));
        assertTrue(TaxiApp.session.hasPhoneNumber());
        assertFalse(ShadowToast.showedToast(LOST));
        // Answered once, the prompt does not come back.
        assertNull(settlePermission());
    }

    @Test
    public void laterClosesThePromptAndTheDrawerRefusesAWrongCode() {
        launch();
        settlePermission().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Lets the dismissal run before the permission result is replayed, so the null shows that
        // declining also stops the prompt.
        pump();
        assertNull(settlePermission());
        assertFalse(screen() instanceof DeviceRegistrationFragment);

        waitUntil(() -> menu().contains("Регистрация"));
        clickMenu("Регистрация");
        waitUntil(() -> screen() instanceof DeviceRegistrationFragment);
        type(ViewIds.phone_number, "9007654321");
        view(ViewIds.send_code_button).performClick();
        // Here the visibility of the code field is not awaited, so the test waits for the server
        // to hold a code before reading it.
        waitUntil(() -> server.lastSmsCode("+79007654321") != null);
        // Any code other than the real one will do: 1111 if the server happened to send 0000, else
        // 0000.
        String wrong = server.lastSmsCode("+79007654321").equals("0000") ? "1111" : "0000";
        type(ViewIds.sms_code, wrong);
        view(ViewIds.submit_code_button).performClick();
        // The toast text is the server's refusal for a wrong code, and the device must stay
        // unregistered after it.
        waitUntil(() -> "Неверный код из SMS".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(TaxiApp.session.hasPhoneNumber());
        assertTrue(menu().contains("Регистрация"));
    }

    @Test
    public void firebaseSignInRegistersWithTheIdToken() {
        launch();
        // Switched after launch but before the menu click, so the registration item opens
        // PhoneAuthFragment instead of DeviceRegistrationFragment.
        TaxiApp.getSettings().useFirebaseRegister = true;
        waitUntil(() -> menu().contains("Регистрация"));
        clickMenu("Регистрация");
        waitUntil(() -> screen() instanceof PhoneAuthFragment);
        type(ViewIds.phone_number, "9005550011");
        view(ViewIds.send_code_button).performClick();
        // Checked straight after the click, with no wait.
        assertEquals(View.VISIBLE, view(ViewIds.sms_code).getVisibility());

        type(ViewIds.sms_code, "000000");
        view(ViewIds.submit_code_button).performClick();
        waitUntil(() -> "Неверный код".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(View.VISIBLE, view(ViewIds.sms_code).getVisibility());

        // The number the code went to is registered, whatever the field holds by then.
        type(ViewIds.phone_number, "9005550099");
        type(ViewIds.sms_code, "123456");
        view(ViewIds.submit_code_button).performClick();
        waitUntil(() -> menu().contains("Мои поездки"));
        assertTrue(TaxiApp.session.hasPhoneNumber());
        assertFalse(ShadowToast.showedToast(LOST));
        // The profile name is waited for rather than asserted, since the menu can change first; it
        // must be the first number, not the retyped one.
        waitUntil(() -> "+79005550011".equals(TaxiApp.session.profileName));
    }
}
