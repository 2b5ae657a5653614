/*
 * Opens the drawer's information items and the acquiring description, then checks the text each
 * screen shows. choose finds the MenuAdapter entry by its title resource and passes it to
 * activity.onItemSelected. It then pumps the main looper so the new fragment is on screen before
 * the test reads screen(). Server-fed items are awaited in the drawer text before they are chosen.
 */
package com.braladex.taxiclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;
import android.widget.ListView;

import com.braladex.taxiclient.fragments.AboutFragment;
import com.braladex.taxiclient.fragments.AssetHtmlFragment;
import com.braladex.taxiclient.fragments.HtmlTextFragment;
import com.braladex.taxiclient.fragments.ItemListFragment;
import com.braladex.taxiclient.utils.Navigator;

import org.junit.Test;

import app.core.StringRes;
import app.core.TaxiApp;
import app.core.ViewIds;
import app.ui.adapter.MenuAdapter;

public class InfoScreensTest extends AppTestBase {

    private void choose(int titleRes) {
        MenuAdapter adapter = (MenuAdapter) ((ListView) activity.findViewById(ViewIds.navigationList)).getAdapter();
        // getEntry may return null for a row, so those rows are skipped before titleRes is
        // compared.
        for (int i = 0; i < adapter.getCount(); i++) {
            if (adapter.getEntry(i) != null && adapter.getEntry(i).titleRes == titleRes) {
                activity.onItemSelected(adapter.getEntry(i));
                pump();
                return;
            }
        }
        // The failure message names the missing item by its resolved title.
        throw new AssertionError("no menu item " + activity.getString(titleRes));
    }

    @Test
    public void aboutAndAcquiringPagesShowTheirTexts() {
        launch();
        choose(StringRes.menuAbout);
        assertTrue(screen() instanceof AboutFragment);
        String about = texts(screen().getView());
        assertTrue(about.contains("Программа \"Такси\""));
        assertTrue(about.contains(activity.getString(StringRes.aboutText)));
        // The about screen must not show the privacy policy text.
        assertTrue(!about.contains("Политика конфиденциальности"));

        Navigator.openAcquiringDescription();
        pump();
        assertTrue(screen() instanceof AssetHtmlFragment);
        WebView page = (WebView) screen().getView().findViewById(ViewIds.web_view);
        // The page HTML is given through loadDataWithBaseURL, so its text is read from
        // Robolectric's record of that call.
        assertTrue(shadowOf(page).getLastLoadDataWithBaseURL().data.contains("Оплата поездки банковской картой"));
    }

    @Test
    public void tariffAndCashbackDescriptionsComeFromServer() {
        launch();
        // The tariffs item appears only once server data has arrived, so the test waits before
        // choosing it.
        waitUntil(() -> menu().contains("Тарифы"));
        choose(StringRes.menuDiscount);
        assertTrue(screen() instanceof ItemListFragment);
        ListView services = (ListView) screen().getView().findViewById(ViewIds.itemList);
        // Two services are listed. Tapping position 1 opens an HtmlTextFragment with that
        // service's tariff description, waited for by its text.
        assertEquals(2, services.getAdapter().getCount());
        services.performItemClick(null, 1, 0);
        waitUntil(() -> screen() instanceof HtmlTextFragment && texts(screen().getView()).contains("Бизнес"));
        assertTrue(texts(screen().getView()).contains("Жол Такси"));

        choose(StringRes.menuBonus);
        waitUntil(() -> screen() instanceof HtmlTextFragment && texts(screen().getView()).contains("5% её стоимости"));
    }

    @Test
    public void dispatcherCallBonusBalanceAndProfile() {
        launch();
        waitUntil(() -> menu().contains("Позвонить диспетчеру"));
        choose(StringRes.menuPayment);
        // The dispatcher item starts a dial intent, the last one recorded in started, carrying the
        // dispatcher's tel: URI.
        Intent dial = started.get(started.size() - 1);
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:+77172555555", dial.getDataString());

        register("+77015550010");
        // After registering, the drawer shows a cashback balance of 0 ₸, and the profile name
        // becomes the phone number.
        waitUntil(() -> menu().contains("Кэшбэк\t 0 ₸"));
        waitUntil(() -> "+77015550010".equals(TaxiApp.session.profileName));
    }
}
