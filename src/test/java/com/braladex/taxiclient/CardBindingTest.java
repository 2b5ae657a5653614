/*
 * Tests the bound-card screen against the test server, driving it through Navigator and the UI.
 * openCards waits for the card list, and startBinding taps the add-card row and reports the bank
 * page as loaded. bankRedirects then feeds the WebView client a redirect built from that page, a
 * finish or fail suffix and MARKER. The tests check the listed cards, the card kept by
 * TaxiApp.dataManager, the delete dialog, the error link and the payment type of an order paid by
 * card. Each test calls launch() first; all but the unregistered case then call register() before
 * touching cards.
 */
package com.braladex.taxiclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.webkit.WebView;
import android.widget.CompoundButton;
import android.widget.ListView;

import com.braladex.taxiclient.fragments.CardBindingFragment;
import com.braladex.taxiclient.utils.Navigator;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import app.core.Address;
import app.core.OrderState;
import app.core.TaxiApp;
import app.core.ViewIds;

public class CardBindingTest extends AppTestBase {
    /**
     * Appended after "/finish" or "/fail" to build the redirect URL that bankRedirects hands to
     * the WebView client.
     */
    private static final String MARKER = "EC40DE3DB726415EAFA33DA18D021089";

    private View view(int id) {
        return screen().getView().findViewById(id);
    }

    /** Opens the cards screen and waits for the list of bound cards. */
    private ListView openCards() {
        // The wait needs both the fragment type and a visible binding container, so the list is
        // returned only once the screen shows the bindings part.
        Navigator.openCardBinding();
        waitUntil(() -> screen() instanceof CardBindingFragment && view(ViewIds.bindingContainer).getVisibility() == View.VISIBLE);
        return (ListView) view(ViewIds.cardList);
    }

    private View row(ListView list, int i) {
        // Makes Robolectric lay out the ListView's rows from its adapter; without it getChildAt
        // can return null for rows not yet drawn.
        shadowOf(list).populateItems();
        return list.getChildAt(i);
    }

    /**
     * Taps "add card" (the list's last row) and returns the bank's page the WebView was given,
     * shown once it has loaded (the stand-in serves no page, so the test reports the load).
     */
    private String startBinding(ListView list) {
        // The add-card row is always the adapter's last item, so count - 1 picks it whether or not
        // cards are listed; with no cards the count is 1 and this is row 0.
        row(list, list.getAdapter().getCount() - 1).performClick();
        WebView web = (WebView) view(ViewIds.payWebView);
        waitUntil(() -> shadowOf(web).getLastLoadedUrl() != null);
        String page = shadowOf(web).getLastLoadedUrl();
        // The app's client must be told the page finished before the WebView is shown, which the
        // next assertion checks.
        shadowOf(web).getWebViewClient().onPageFinished(web, page);
        assertEquals(View.VISIBLE, web.getVisibility());
        return page;
    }

    private void bankRedirects(String url) {
        WebView web = (WebView) view(ViewIds.payWebView);
        // True means the app's client takes the redirect itself instead of letting the WebView
        // follow it.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, url));
    }

    @Test
    public void bindSelectAndDeleteCard() {
        launch();
        register("+77019000091");
        ListView list = openCards();
        // With no cards the list holds only the add-card row, so its text is the whole list text.
        assertEquals("Добавить карту ", texts(list));
        String page = startBinding(list);
        bankRedirects(page + "/finish" + MARKER);
        // The new card appears with a masked number, so the wait matches only its visible prefix.
        waitUntil(() -> texts(list).contains("411111******"));
        View card = row(list, 0);
        // Selecting the row ticks its checkbox, clears the use-default checkbox and makes
        // dataManager's selected card carry the first session binding's bindingId.
        card.performClick();
        assertTrue(((CompoundButton) row(list, 0).findViewById(ViewIds.checkBox)).isChecked());
        assertFalse(((CompoundButton) view(ViewIds.useDefaultCardCheckbox)).isChecked());
        assertEquals(TaxiApp.session.getBindings().get(0).bindingId, TaxiApp.dataManager.getSelectedCard().bindingId);

        // The row icon opens the delete confirmation. After the positive button the session has no
        // bindings, only the add-card row is left and no card stays selected.
        row(list, 0).findViewById(ViewIds.rowIcon).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Удаление карты", shadowOf(dialog).getTitle().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil(() -> TaxiApp.session.getBindings().isEmpty() && list.getAdapter().getCount() == 1);
        assertNull(TaxiApp.dataManager.getSelectedCard());
    }

    @Test
    public void failedPageStoresNoCardAndErrorTextOpensDescription() {
        launch();
        register("+77019000092");
        ListView list = openCards();
        String page = startBinding(list);
        bankRedirects(page + "/fail" + MARKER);
        // A fail redirect is answered with this error toast, and the list is loaded again.
        assertEquals("Ошибка при выполнении привязки карты", ShadowToast.getTextOfLatestToast());
        // The list is asked again; the stand-in keeps a card only on bindingCardComplete.
        waitUntil(() -> view(ViewIds.bindingContainer).getVisibility() == View.VISIBLE);
        assertEquals("Добавить карту ", texts(list));

        // The error text leads to the started activity whose action extra is DescriptionWeb.
        view(ViewIds.errorText).performClick();
        assertEquals(Navigator.Screen.DescriptionWeb, shadowOf(activity).getNextStartedActivity().getSerializableExtra("action"));
    }

    @Test
    public void unregisteredUserIsSentToRegistration() {
        launch();
        Navigator.openCardBinding();
        waitUntil(() -> screen() instanceof CardBindingFragment);
        // Without registration the submit-card button is shown instead of the binding container,
        // and tapping add card starts the Register screen.
        assertEquals(View.VISIBLE, view(ViewIds.button_submit_card).getVisibility());
        assertEquals(View.GONE, view(ViewIds.bindingContainer).getVisibility());
        view(ViewIds.tv_add_card).performClick();
        assertEquals(Navigator.Screen.Register, shadowOf(activity).getNextStartedActivity().getSerializableExtra("action"));
    }

    @Test
    public void cardPaymentSendsTheChosenBinding() {
        launch();
        register("+77019000093");
        // Binds a card through orderManager directly, without the WebView, then asks for the
        // bindings and waits until exactly one is listed.
        TaxiApp.orderManager.requestBindCard();
        TaxiApp.orderManager.requestBindingCardComplete();
        TaxiApp.orderManager.requestBindings();
        waitUntil(() -> TaxiApp.session.getBindings().size() == 1);
        TaxiApp.dataManager.setSelectedCard(TaxiApp.session.getBindings().get(0));

        OrderState draft = TaxiApp.session.getOrCreateSession();
        // With a selected card, initPaymentMode sets mode 2 and puts that binding into draft.card.
        draft.initPaymentMode();
        assertEquals(2, draft.mode);
        assertEquals(TaxiApp.session.getBindings().get(0).bindingId, draft.card.bindingId);
        // A pickup with a position and one tariff id complete the draft before it is sent.
        draft.mainSegment = new Address();
        draft.mainSegment.position = "71.4300 51.1585";
        draft.selectedIds = "s1-econom";
        TaxiApp.orderManager.sendOrder(draft);
        // The stand-in refuses card payment without a binding of this user; an accepted order
        // drops the draft.
        waitUntil(() -> !TaxiApp.session.hasSession());
        TaxiApp.orderManager.requestUpdate();
        waitUntil(() -> TaxiApp.session.hasTrips());
        // The first service order of the trip that the update brings back must also carry payment
        // type 2.
        assertEquals(2, TaxiApp.session.getTrips().get(0).serviceOrders.get(0).paymentType);
    }
}
