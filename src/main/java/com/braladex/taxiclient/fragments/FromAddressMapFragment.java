/*
 * Map picker for the pickup point. Moving the target point schedules an address lookup. Its result
 * arrives in onAddressSelected, which replaces the session's main segment while keeping the
 * entrance, and updateOrderView redraws the title and action subtitle from it. Tapping the
 * subtitle confirms the address and routes on, while the cancel button and an empty address fall
 * back to text search through onActionClicked. Status changes repeat the lookup or open the
 * current order.
 */
package com.braladex.taxiclient.fragments;

import android.content.res.Resources;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import app.core.Address;
import app.core.City;
import app.core.ColorRes;
import app.core.DrawableRes;
import app.core.LayoutRes;
import app.core.OrderState;
import app.core.TaxiApp;
import app.core.ViewIds;
import app.location.GeoPoint;
import com.braladex.taxiclient.utils.Navigator;

/**
 * Выбор адреса подачи на карте
 */
public class FromAddressMapFragment extends AddressMapFragment {

    /**
     * Wired to the base class's actionClickListener in onContentInflated.
     */
    protected TextView cancelButton;

    /**
     * The title shows the city name alone when both house and object name are empty, and the
     * address with its object otherwise. Without city info, the subtitle and time views are hidden
     * and nothing else is shown.
     */
    private void updateOrderView() {

        // The view is always drawn from the session's segment, not from the map state.
        Address userPosition = TaxiApp.session.getOrCreateSession().mainSegment;

        String addressText = "";
        if (userPosition != null) {

            City city = userPosition.cityInfo;
            // For example, a segment in a city named "A" with empty house and object name shows
            // just "A".
            if (TextUtils.isEmpty(userPosition.house) && TextUtils.isEmpty(userPosition.objectName)) {
                if (city == null)
                    addressText = "";
                else addressText = city.name;
            } else {
                addressText = userPosition.getAddressWithObject();
            }
        }
        titleView.setText(addressText);
        if (userPosition == null || userPosition.cityInfo == null) {
            subtitleView.setVisibility(View.GONE);
            timeView.setVisibility(View.GONE);
            return;
        }

        // userPosition is already non-null here. For an unsupported city, a message replaces the
        // action subtitle.
        if (userPosition != null && !userPosition.supportedCity) {

            subtitleView.setVisibility(View.GONE);
            timeView.setVisibility(View.VISIBLE);
            timeView.setText(String.format(
                    "К сожалению, в настоящий момент в %s нет подключенных таксопарков",
                    userPosition.cityInfo.name));
        } else {
            subtitleView.setVisibility(View.VISIBLE);
            timeView.setVisibility(View.GONE);

            Resources r = getResources();
            // With no address data, the subtitle offers manual entry in the manual color instead.
            if (userPosition.hasAnyData()) {

                // The action label depends on whether the address is street-only.
                String text = userPosition.isStreetOnly() ? "НА ВЫБРАННОЕ МЕСТО" : "ДАЛЕЕ";
                subtitleView.setText(text);
                subtitleView.setTextColor(r.getColor(ColorRes.action_active));
            } else {
                String text = "ЗАДАТЬ ВРУЧНУЮ";
                subtitleView.setText(text);
                subtitleView.setTextColor(r.getColor(ColorRes.action_manual));
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        updateOrderView();
    }

    @Override
    protected AddressMapFragment.ContentConfig createConfig() {
        ContentConfig config = new ContentConfig();
        // Only the layout is set; the other ContentConfig fields keep their defaults.
        config.layoutId = LayoutRes.fragment_current_order;

        return config;
    }

    @Override
    protected void onContentInflated(View parentView) {

        // These are set before super.onContentInflated, so they are in place while the base class
        // inflates.
        Address address = TaxiApp.session.getOrCreateSession().mainSegment;

        // True when there is no segment or it holds no data.
        addressIncomplete = address == null || !address.hasAnyData();
        if (address != null)
            setInitialPoint(TaxiApp.session.getOrCreateSession().mainSegment.getLatLng());

        super.onContentInflated(parentView);

        subtitleView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                OrderState session = TaxiApp.session.getOrCreateSession();

                Address mainSegment = session.mainSegment;
                // An empty address falls back to the same path as onActionClicked.
                if (mainSegment == null || !mainSegment.hasAnyData()) {

                    onActionClicked();
                    return;
                }

                // Stores the selected city's id when the settings ask to restore the last city;
                // this reads cityInfo without a null check.
                if (TaxiApp.getSettings().restoreLastCity) {
                    TaxiApp.session.setCityId(session.mainSegment.cityInfo.id);
                }

                // For a street-only or named-object address, the entrance is cleared and its
                // screen skipped. Any other address goes to entrance input.
                if (session.mainSegment.isStreetOnly() || session.mainSegment.hasObjectName()) {

                    session.mainSegment.entrance = "";
                    // Same routing as FromAddressFragment.saveAddress for named addresses.
                    if (TaxiApp.getSettings().addressFirst && !TaxiApp.session.getOrCreateSession().isSegmentsComplete()) {
                        Navigator.openToAddress(0);
                    } else {
                        Navigator.openOrder(false);
                    }

                } else {

                    Navigator.openEntrance();
                }
            }
        });

        // On this screen the zoom button opens the menu.
        zoomButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Navigator.openMenu();
            }
        });

        cancelButton = parentView.findViewById(ViewIds.cancel_button);
        // Cancel behaves like the base class's action button by sharing its listener.
        cancelButton.setOnClickListener(actionClickListener);
    }

    @Override
    protected void setTargetPoint(GeoPoint targetPoint) {

        super.setTargetPoint(targetPoint);

        // Every change of target point schedules a fresh address lookup.
        scheduleAddressLookup(null);
    }

    @Override
    void onAddressSelected(Address selection) {

        // Replaces the main segment but carries over the entrance from the previous one.
        Address oldPoint = TaxiApp.session.getOrCreateSession().mainSegment;
        // If the new selection is null, no entrance is carried over.
        TaxiApp.session.getOrCreateSession().mainSegment = selection;
        if (oldPoint != null && TaxiApp.session.getOrCreateSession().mainSegment != null)
            TaxiApp.session.getOrCreateSession().mainSegment.entrance = oldPoint.entrance;

        // Redrawn after each lookup result so the title tracks the map.
        updateOrderView();
    }

    @Override
    protected void onActionClicked() {

        Address point = TaxiApp.session.getOrCreateSession().mainSegment;
        // An address in an unsupported city is dropped before address input opens, so it is not
        // carried over.
        if (point != null && !point.supportedCity)
            TaxiApp.session.getOrCreateSession().mainSegment = null;

        // Opens text search with the map's current target point, passing false as the second
        // argument.
        Navigator.openFromAddress(getTargetPoint(), false);
    }

    @Override
    int getIconResId() {
        return DrawableRes.current_order_pin;
    }

    @Override
    public void onStatusChanged(int status) {

        super.onStatusChanged(status);

        switch (status) {

            // Status 1 repeats the address lookup. Statuses 2, 4 and 8 open the current order only
            // when isSingleActiveTrip holds.
            case 1:
                scheduleAddressLookup(null);
                break;

            case 2:
            case 4:
            case 8:
                if (TaxiApp.session.isSingleActiveTrip()) {
                    Navigator.openCurrentOrder();
                }
                break;
        }
    }
}
