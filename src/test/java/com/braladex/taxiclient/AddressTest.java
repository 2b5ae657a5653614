/*
 * End-to-end tests of the address screens that drive MainActivity against the dispatch server from
 * AppTestBase. Helpers type into EditTexts, fire the keyboard's Done action, and wait for a
 * results-list row whose drawn text starts with a given string before clicking it. pickup() walks
 * the whole pickup search, from the automatically filled city to the entrance screen, and most
 * tests start from it. The tests then check the draft OrderState in TaxiApp.session, toasts, list
 * rows or map titles.
 */
package com.braladex.taxiclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.braladex.taxiclient.fragments.CommentFragment;
import com.braladex.taxiclient.fragments.EntranceFragment;
import com.braladex.taxiclient.fragments.FromAddressFragment;
import com.braladex.taxiclient.fragments.FromAddressMapFragment;
import com.braladex.taxiclient.fragments.ToAddressFragment;
import com.braladex.taxiclient.fragments.ToAddressMapFragment;
import com.braladex.taxiclient.utils.Navigator;

import com.google.android.gms.location.LocationResult;

import java.util.Arrays;

import org.junit.Test;
import org.osmdroid.views.MapView;
import org.robolectric.shadows.ShadowToast;

import app.core.OrderState;
import app.core.TaxiApp;
import app.core.ViewIds;
import app.location.GeoPoint;
import app.ui.adapter.CityAdapter;

public class AddressTest extends AppTestBase {

    private void type(int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    private void done(int id) {
        ((EditText) activity.findViewById(id)).onEditorAction(EditorInfo.IME_ACTION_DONE);
    }

    /** Waits for the row of the results list that shows the text first, and gives its index. */
    private int row(String text) {
        ListView list = (ListView) activity.findViewById(ViewIds.resultsList);
        // A one-element array, so the lambda can hand back the index it found.
        int[] row = {-1};
        waitUntil(() -> {
            // The adapter is rechecked on every pass, because until results arrive the list may
            // have none or a different one.
            for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
                // texts() ends each TextView with a space, so matching on the text plus a space
                // skips rows where the text is only the start of a longer label. For example,
                // "проспект Абая" does not match a row that begins "проспект Абая, 10".
                if (texts(list.getAdapter().getView(i, null, list)).startsWith(text + " ")) {
                    row[0] = i;
                    return true;
                }
            }
            return false;
        });
        return row[0];
    }

    private void pick(String text) {
        ((ListView) activity.findViewById(ViewIds.resultsList)).performItemClick(null, row(text), 0);
    }

    private String typed(int id) {
        return ((EditText) activity.findViewById(id)).getText().toString();
    }

    private OrderState draft() {
        return TaxiApp.session.getOrCreateSession();
    }

    /** From the first screen: the city comes by itself, part of a street, the street, the house. */
    private void pickup() {
        launch();
        waitUntil(() -> screen() instanceof FromAddressFragment && typed(ViewIds.addressInput).equals("Астана"));
        // The street part is typed into houseInput. Picking a street writes "city, street " back
        // into that field, as the next assert shows.
        type(ViewIds.houseInput, "респ");
        pick("проспект Республики");
        assertEquals("Астана, проспект Республики ", typed(ViewIds.houseInput));
        // Appending keeps the prefix the app wrote, so the next search is for the full street and
        // house.
        type(ViewIds.houseInput, typed(ViewIds.houseInput) + "24");
        pick("проспект Республики, 24");
        waitUntil(() -> screen() instanceof EntranceFragment);
    }

    @Test
    public void pickupBySearchOpensEntrance() {
        pickup();
        assertEquals("проспект Республики", draft().mainSegment.streetName);
        assertEquals("24", draft().mainSegment.house);
        // position holds longitude, then latitude, separated by a space.
        assertEquals("71.4245 51.1665", draft().mainSegment.position);
    }

    @Test
    public void searchErrorsShowOnInputs() {
        launch();
        waitUntil(() -> typed(ViewIds.addressInput).equals("Астана"));
        type(ViewIds.houseInput, "проспект Абая");
        // row() is called only to wait until results show. Done is then pressed with a street but
        // no house number.
        row("проспект Абая");
        done(ViewIds.houseInput);
        assertEquals("Введите номер дома", ShadowToast.getTextOfLatestToast());
        type(ViewIds.addressInput, "Москва");
        // Typing a city the server does not know switches the results list to a CityAdapter. Done
        // with no match then gives the not-found toast.
        waitUntil(() -> ((ListView) activity.findViewById(ViewIds.resultsList)).getAdapter() instanceof CityAdapter);
        done(ViewIds.addressInput);
        assertEquals("Адрес не найден", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void customPositionStartsSearchInItsCity() {
        launch();
        waitUntil(() -> typed(ViewIds.addressInput).equals("Астана"));
        Navigator.openFromAddress(new GeoPoint(73.10, 49.80), true);
        waitUntil(() -> typed(ViewIds.addressInput).equals("Караганда"));
    }

    @Test
    public void entranceNeedsChoiceAndIsStoredOnPickup() {
        pickup();
        // The entrance field starts as "1". Clearing it and confirming shows a toast and leaves
        // the stored entrance empty.
        assertEquals("1", typed(ViewIds.entrance_edit));
        type(ViewIds.entrance_edit, "");
        activity.findViewById(ViewIds.confirm_button).performClick();
        assertEquals("Укажите место встречи", ShadowToast.getTextOfLatestToast());
        assertEquals("", draft().mainSegment.entrance);
        type(ViewIds.entrance_edit, "3");
        activity.findViewById(ViewIds.confirm_button).performClick();
        assertEquals("3", draft().mainSegment.entrance);
        // The second radio option stores a fixed text instead of a number. The change is waited
        // for rather than asserted at once.
        activity.findViewById(ViewIds.radio_second).performClick();
        waitUntil(() -> "чд".equals(draft().mainSegment.entrance));
    }

    @Test
    public void commentAndWishGoIntoOrder() {
        pickup();
        // Prices must arrive first, because the first wish row is matched against
        // offers.options.get(0) below.
        TaxiApp.orderManager.requestPrice(draft());
        waitUntil(() -> draft().offers != null);
        Navigator.openComment();
        waitUntil(() -> screen() instanceof CommentFragment);
        type(ViewIds.addressInput, "Позвонить за 5 минут");
        ListView wishes = (ListView) activity.findViewById(ViewIds.suggestionList);
        waitUntil(() -> wishes.getChildCount() > 0);
        assertTrue(texts(wishes.getChildAt(0)).startsWith("Детское кресло 200 "));
        wishes.getChildAt(0).findViewById(ViewIds.optionCheck).performClick();
        // Typing into addressInput on this screen sets the order label with no confirm step, since
        // it is asserted straight after.
        assertEquals("Позвонить за 5 минут", draft().label);
        // Checked options are stored in extras under the option's key().
        assertEquals("Детское кресло", draft().extras.get(draft().offers.options.get(0).key()).name);
    }

    @Test
    public void destinationBySearchAndStopOnMapMakeRoute() {
        pickup();
        // Slot 0 is the first destination. Choosing a house there fills segments with exactly one
        // entry.
        Navigator.openToAddress(0);
        waitUntil(() -> screen() instanceof ToAddressFragment);
        type(ViewIds.houseInput, "абая 10");
        pick("проспект Абая, 10");
        waitUntil(() -> draft().segments.size() == 1);
        assertEquals("10", draft().segments.get(0).house);
        // Slot 1 adds a second stop. Dragging the map and tapping the subtitle saves it through
        // ToAddressMapFragment.confirmAddress.
        Navigator.openToAddressMap(1);
        waitUntil(() -> screen() instanceof ToAddressMapFragment);
        dragMapTo(71.4290, 51.1702);
        // The title has street and house but no city, because the stop is in the pickup's city and
        // updateViews then uses getAddressWithObject.
        waitUntil(() -> texts(activity.findViewById(ViewIds.addressTitle)).equals("улица Кенесары, 40 "));
        activity.findViewById(ViewIds.addressSubtitle).performClick();
        assertEquals(2, draft().segments.size());
        assertEquals("улица Кенесары", draft().segments.get(1).streetName);
        assertEquals("40", draft().segments.get(1).house);
    }

    /** Moves the map as a finger does and lifts it. */
    private MapView dragMapTo(double lon, double lat) {
        MapView map = (MapView) activity.findViewById(ViewIds.map);
        // osmdroid's GeoPoint takes latitude first, the reverse of this method's parameters.
        map.getController().setCenter(new org.osmdroid.util.GeoPoint(lat, lon));
        // Only an ACTION_UP is sent. The test relies on the lift alone making the screen read the
        // new centre.
        map.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10, 10, 0));
        return map;
    }

    @Test
    public void pickupOnMapFollowsCentreAndLocation() {
        // The last point seen on a map lives as long as the process, which outlives one test here.
        TaxiApp.lastMapCenter = new GeoPoint();
        launch();
        Navigator.openFromAddressMap(true);
        waitUntil(() -> screen() instanceof FromAddressMapFragment);
        MapView map = (MapView) activity.findViewById(ViewIds.map);
        // Latitude is waited for because centring happens after the screen opens. Longitude is
        // then checked once with the same tolerance.
        waitUntil(() -> Math.abs(map.getMapCenter().getLatitude() - 51.1299) < 0.001);
        assertEquals(71.4184, map.getMapCenter().getLongitude(), 0.001);

        // The device reports a fix as Play services would; the locate button goes there.
        Location fix = new Location("fused");
        fix.setLongitude(71.4038);
        fix.setLatitude(51.1325);
        TaxiApp.locationTracker.onLocationResult(LocationResult.create(Arrays.asList(fix)));
        activity.findViewById(ViewIds.clearButton).performClick();
        // isAnimating must also be false, so the check is not met while the map is only passing
        // the target mid-animation.
        waitUntil(() -> !map.isAnimating() && Math.abs(map.getMapCenter().getLatitude() - 51.1325) < 0.0005
                && Math.abs(map.getMapCenter().getLongitude() - 71.4038) < 0.0005);

        dragMapTo(71.4305, 51.1283);
        waitUntil(() -> texts(activity.findViewById(ViewIds.addressTitle)).equals("Байтерек (бульвар Нуржол, 14) "));

        // On this screen zoomButton opens the start drawer, as the wait below checks.
        activity.findViewById(ViewIds.zoomButton).performClick();
        View root = activity.getWindow().getDecorView();
        Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        // The drawer slides as it is drawn.
        waitUntil(() -> {
            root.draw(new Canvas(shot));
            return ((DrawerLayout) activity.findViewById(R.id.drawer_layout)).isDrawerOpen(GravityCompat.START);
        });
        // Confirming with the drawer open still saves the place found at the dragged point,
        // including its object name.
        activity.findViewById(ViewIds.addressSubtitle).performClick();
        assertEquals("Байтерек", draft().mainSegment.objectName);
    }
}
