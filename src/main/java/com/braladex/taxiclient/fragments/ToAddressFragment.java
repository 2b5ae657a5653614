/*
 * Address-search screen for one stop of the current order, picked by the "address_num" argument.
 * onContentInflated copies that stop from the session's OrderState into selection, empties the
 * position of a street-only stop, and borrows the pickup city when the stop has none. Address and
 * city searches go through TaxiApp.orderManager with the pickup (mainSegment) city as context.
 * saveAddress writes the selection back into the same slot and returns to the order screen, and
 * tapping the title switches to the map picker for that slot.
 */
package com.braladex.taxiclient.fragments;

import android.view.View;

import app.core.City;
import app.core.Address;
import app.core.OrderState;
import app.core.StringRes;
import app.core.TaxiApp;
import app.core.LayoutRes;
import app.location.GeoPoint;
import app.util.AppUtils;
import com.braladex.taxiclient.utils.Navigator;

// Выбор адреса для сегмента заказа; по клику на заголовок открывается выбор на карте
public class ToAddressFragment extends AddressSearchFragment {

    /**
     * Index of the order segment being edited, from the "address_num" argument, with a default of
     * 0.
     */
    private int addressNum;

    @Override
    protected ContentConfig createConfig() {
        ContentConfig res = new ContentConfig();
        res.layoutId = LayoutRes.savedAddressLayout;
        res.titleId = StringRes.addressTitle;
        res.showBack = true;

        return res;
    }

    @Override
    protected void onContentInflated(View res) {
        super.onContentInflated(res);

        // Needs an arguments Bundle, since getArguments() is dereferenced directly. It is read
        // before the title listener and the segment lookup below, which both depend on it.
        addressNum = getArguments().getInt("address_num", 0);

        titleView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Navigator.openToAddressMap(addressNum);
            }
        });

        OrderState state = TaxiApp.session.getOrCreateSession();
        // The selection is written back to the order only through setSegment in saveAddress.
        selection = state.getSegment(addressNum);

        // A street-only segment starts with an empty position.
        if (selection.isStreetOnly()) {
            selection.position = "";
        }

        // если промежуточный адрес пока не выбран,
        // предварительно выбираем город как в адресе подачи
        if (selection.cityInfo == null) {
            Address mainLoc = state.mainSegment;
            // Both the pickup address and its city are checked, because the draft may have no
            // pickup yet. In that case the stop keeps a null city.
            if (mainLoc != null && mainLoc.cityInfo != null) {
                selection.cityInfo = mainLoc.cityInfo.copy();
            }
        }
    }

    @Override
    protected void searchAddresses(GeoPoint location, String searchString, City cityFilter, boolean pickupOnly, int maxCount) {
        // A null location becomes a null coordinate string, so a search can still run without a
        // position.
        OrderState state = TaxiApp.session.getOrCreateSession();
        // Requires mainSegment to be set; its city is passed along with the filter.
        TaxiApp.orderManager.requestAddressesByPart(location == null ? null : location.toCoordinateString(), searchString, cityFilter, state.mainSegment.cityInfo, pickupOnly, maxCount);
    }

    @Override
    protected void searchCities(GeoPoint location, String searchString) {
        OrderState state = TaxiApp.session.getOrCreateSession();
        // Requires mainSegment and its cityInfo to be non-null.
        TaxiApp.orderManager.requestBestCities(location, searchString, state.mainSegment.cityInfo.id);
    }

    @Override
    public void saveAddress() {
        try {
            // Only a selection with data is saved. Errors are logged and the screen stays open.
            if (selection.hasAnyData()) {
                // The index read in onContentInflated is reused, so the slot that was loaded is
                // the one overwritten.
                TaxiApp.session.getOrCreateSession().setSegment(selection, addressNum);
                Navigator.openOrder(false);
            }
        } catch (Exception ex) {
            // Only the message is logged. Nothing is shown to the user and no navigation happens.
            AppUtils.logDebug(ex.getMessage());
        }
    }
}
