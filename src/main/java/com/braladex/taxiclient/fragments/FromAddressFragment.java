/*
 * Text search for the pickup address. It gives AddressSearchFragment its search requests, sent to
 * orderManager, and saveAddress, which commits the edited selection to the session's main segment
 * and routes on. The selection starts as a copy of the main segment and may be seeded with a
 * location from the "custom_position" argument.
 */
package com.braladex.taxiclient.fragments;

import android.view.View;

import app.core.Address;
import app.core.City;
import app.core.LayoutRes;
import app.core.StringRes;
import app.core.TaxiApp;
import app.location.GeoPoint;
import app.util.AppUtils;
import com.braladex.taxiclient.utils.Navigator;

/**
 * Поиск и выбор адреса подачи
 */
public class FromAddressFragment extends AddressSearchFragment {

    /**
     * A missing "custom_position" argument sets currentLocation to null. Any exception is only
     * logged.
     */
    private void loadCustomPosition() {

        try {
            // With no arguments getArguments returns null; the exception is caught and logged and
            // currentLocation keeps its value.
            currentLocation = (GeoPoint) getArguments().getSerializable("custom_position");
        } catch (Exception e) {
            AppUtils.logDebug(e.getMessage());
        }
    }

    @Override
    protected AddressSearchFragment.ContentConfig createConfig() {
        ContentConfig config = new ContentConfig();
        config.layoutId = LayoutRes.fragment_custom_position;
        config.titleId = StringRes.title_custom_position;
        // The back arrow shows only when the app settings enable it.
        config.showBack = TaxiApp.getSettings().showBackButton;

        return config;
    }

    @Override
    protected void onContentInflated(View parentView) {

        super.onContentInflated(parentView);

        useCurrentLocation = true;
        // Tapping the title opens the map picker for the pickup point, passing true.
        titleView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Navigator.openFromAddressMap(true);
            }
        });

        // Works on a copy, so the session's main segment is unchanged until saveAddress.
        if (TaxiApp.session.getOrCreateSession().mainSegment == null) {
            selection = new Address();
        } else {
            selection = TaxiApp.session.getOrCreateSession().mainSegment.copy();
        }

        // A street-only selection starts with an empty position.
        if (selection.isStreetOnly()) {
            selection.position = "";
        }

        // Runs last, so a location passed in the arguments replaces the value set by the base
        // class.
        loadCustomPosition();
    }

    @Override
    protected void searchAddresses(GeoPoint location, String searchString, City city, boolean isCity, int recordCount) {
        // A null location is passed as null, otherwise as a coordinate string; the fourth argument
        // is always null here.
        TaxiApp.orderManager.requestAddressesByPart(location == null ? null : location.toCoordinateString(), searchString, city, null, isCity, recordCount);
    }

    @Override
    protected void searchCities(GeoPoint location, String keyword) {
        // City suggestions are requested for the keyword near the given location.
        TaxiApp.orderManager.requestBestCities(location, keyword, null);
    }

    @Override
    protected void saveAddress() {

        try {

            // Swaps in the new selection but keeps the entrance already entered for the previous
            // address.
            Address oldPoint = TaxiApp.session.getOrCreateSession().mainSegment;
            TaxiApp.session.getOrCreateSession().mainSegment = selection;

            if (oldPoint != null)
                TaxiApp.session.getOrCreateSession().mainSegment.entrance = oldPoint.entrance;

            // With restoreLastCity set, the selection needs cityInfo. Any exception is only logged,
            // and no navigation happens.
            if (TaxiApp.getSettings().restoreLastCity) {
                // For example, a selection whose cityInfo has id 5 stores city id 5 in the
                // session. If cityInfo is null, the exception comes after mainSegment was
                // replaced, so the new selection stays in the session.
                TaxiApp.session.setCityId(TaxiApp.session.getOrCreateSession().mainSegment.cityInfo.id);
            }

            // Addresses with an object name skip the entrance screen.
            if (selection.hasObjectName()) {

                // Same routing as EntranceFragment.confirmEntrance: the first destination when
                // addressFirst is set and segments are incomplete, the order otherwise.
                if (TaxiApp.getSettings().addressFirst && !TaxiApp.session.getOrCreateSession().isSegmentsComplete()) {

                    Navigator.openToAddress(0);
                } else {

                    Navigator.openOrder(false);
                }
            } else {

                Navigator.openEntrance();
            }
        } catch (Exception e) {
            AppUtils.logDebug(e.getMessage());
        }
    }

    @Override
    public void onStatusChanged(int status) {

        super.onStatusChanged(status);

        // For statuses 2, 4 and 8, opens the current order only when isSingleActiveTrip holds.
        if (status == 2
                || status == 4
                || status == 8) {

            if (TaxiApp.session.isSingleActiveTrip()) {
                Navigator.openCurrentOrder();
            }
        }
    }

}
