/*
 * Abstract map screen that turns the map's target point into an address: once the target settles,
 * a delayed lookup sends its coordinate string to the order manager, and the matching
 * "getBestAddresses" response passes the first returned address to the subclass through
 * onAddressSelected. It also moves the map to follow the device position while autoCenter is on,
 * and shows the recenter button only when a position is known. The handler and requestedAddress
 * are shared state. The handler holds at most one pending lookup and is cleared on every
 * reschedule and on pause, while requestedAddress lets onResponse drop answers for coordinates
 * that are no longer the latest. Subclasses supply the marker icon, the action for the title row
 * and the handling of a resolved address.
 */
package com.braladex.taxiclient.fragments;

import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.HashMap;

import app.network.api.AddressesResponse;
import app.network.api.Response;
import app.core.Address;
import app.core.City;
import app.core.TaxiApp;
import app.core.ViewIds;
import app.location.GeoPoint;
import app.location.LocationTracker;

public abstract class AddressMapFragment extends MapFragment {
    protected TextView subtitleView;
    protected TextView timeView;
    protected TextView titleView;
    protected View searchRow;
    protected ImageView iconView;
    protected ImageButton clearButton;
    protected ImageButton locateButton;
    protected View zoomButton;
    protected boolean addressIncomplete;
    /**
     * Coordinate string of the last lookup that was actually sent. It stays null until the first
     * delayed run fires, so any earlier address response fails the equality check in onResponse
     * and is ignored.
     */
    protected String requestedAddress;

    /**
     * Ground size of one screen pixel for each whole zoom level from 0 to 19, with each level half
     * of the one before. onPositionChanged looks up the floored current zoom here and falls back
     * to 1.0 for a level that has no entry.
     */
    static HashMap<Integer, Double> metersPerPixelByZoom = new HashMap<>();

    static{
        metersPerPixelByZoom.put(0, 156412.0);
        metersPerPixelByZoom.put(1, 78206.0);
        metersPerPixelByZoom.put(2, 39103.0);
        metersPerPixelByZoom.put(3, 19551.0);
        metersPerPixelByZoom.put(4, 9776.0);
        metersPerPixelByZoom.put(5, 4888.0);
        metersPerPixelByZoom.put(6, 2444.0);
        metersPerPixelByZoom.put(7, 1222.0);
        metersPerPixelByZoom.put(8, 610.984);
        metersPerPixelByZoom.put(9, 305.492);
        metersPerPixelByZoom.put(10, 152.746);
        metersPerPixelByZoom.put(11, 76.373);
        metersPerPixelByZoom.put(12, 38.187);
        metersPerPixelByZoom.put(13, 19.093);
        metersPerPixelByZoom.put(14, 9.547);
        metersPerPixelByZoom.put(15, 4.773);
        metersPerPixelByZoom.put(16, 2.387);
        metersPerPixelByZoom.put(17, 1.193);
        metersPerPixelByZoom.put(18, 0.596);
        metersPerPixelByZoom.put(19, 0.298);
    }

    // timer + requestedAddress
    protected void scheduleAddressLookup(final City cityInfo) {
        handler.removeCallbacksAndMessages(null);
        final GeoPoint target = getTargetPoint();
        if (GeoPoint.isNullOrEmpty(target))
            return;
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                requestedAddress = target.toCoordinateString();
                TaxiApp.orderManager.requestAddressSuggestions(requestedAddress, cityInfo);
            }
        }, 200);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Drops any queued lookup so that none fires while the fragment is paused.
        handler.removeCallbacksAndMessages(null);
    }

    @Override
    void onMapReady() {
    }

    /**
     * Bound to the looper of the thread that constructs the fragment. scheduleAddressLookup clears
     * its whole queue, so anything else posted here would be cancelled too.
     */
    Handler handler = new Handler();

    @Override
    public void onResume() {
        super.onResume();
        updateButtonVisibility();
    }

    /**
     * The button is visible only when the tracker has a non-empty position, because tapping it
     * recenters on that position.
     */
    private void updateButtonVisibility() {
        // определить есть ли цель ли нет
        final GeoPoint position = TaxiApp.locationTracker.getPosition();
        clearButton.setVisibility(GeoPoint.isNullOrEmptyPoint(position) ? View.GONE : View.VISIBLE);
    }

    abstract void onAddressSelected(Address address);

    abstract int getIconResId();

    /**
     * Shared by the title view and the whole search row, so tapping either one runs
     * onActionClicked, which does nothing unless a subclass overrides it.
     */
    View.OnClickListener actionClickListener = new View.OnClickListener() {
        @Override
        public void onClick(final View v) {
            onActionClicked();
        }
    };

    protected void onActionClicked() {
    }

    /**
     * Recenters on the device position at zoom 17 with animation and turns autoCenter back on, so
     * later fixes keep the map following the device. autoCenter is set even when the position is
     * empty and no move happens.
     */
    View.OnClickListener recenterClickListener = new View.OnClickListener() {
        @Override
        public void onClick(final View v) {
            centerOnPoint(TaxiApp.locationTracker.getPosition(), 17, true);
            autoCenter = true;
        }
    };


    @Override
    protected void onContentInflated(View view) {
        super.onContentInflated(view);

        titleView = (TextView) view.findViewById(ViewIds.addressTitle);
        titleView.setFocusable(false);
        titleView.setClickable(true);

        searchRow = view.findViewById(ViewIds.addressRow);
        titleView = (TextView) view.findViewById(ViewIds.addressTitle);
        titleView.setFocusable(false);
        titleView.setClickable(true);

        subtitleView = (TextView) view.findViewById(ViewIds.addressSubtitle);
        timeView = (TextView) view.findViewById(ViewIds.time);

        iconView = (ImageView) view.findViewById(ViewIds.markerIcon);

        // The icon gets bottom padding equal to its own intrinsic height, which shifts the drawn
        // image upward inside its view by that height.
        final Drawable dr = getResources().getDrawable(getIconResId());
        iconView.setImageDrawable(dr);

        final View progressBar = view.findViewById(ViewIds.progressBar);
        iconView.setPadding(0, 0, 0, dr.getIntrinsicHeight());

        titleView.setOnClickListener(actionClickListener);
        searchRow.setOnClickListener(actionClickListener);

        clearButton = (ImageButton) view.findViewById(ViewIds.clearButton);
        // clearButton is wired to recentering on the device position, not to clearing any text.
        clearButton.setOnClickListener(recenterClickListener);

        locateButton = (ImageButton) view.findViewById(ViewIds.locateButton);
        zoomButton = view.findViewById(ViewIds.zoomButton);

    }

    /**
     * p must be non-null. Non-empty points are saved in lastMapCenter, which onCreate reads as a
     * fallback.
     */
    @Override
    protected void setTargetPoint(final GeoPoint p) {
        super.setTargetPoint(p);

        // заодно запоминаем последние координаты
        if (!p.isEmpty()) {
            TaxiApp.lastMapCenter = p;
        }

        // A target change that arrives while a finger is moving the map stops automatic following
        // until the recenter button is pressed again.
        if (userDragging)
            autoCenter = false;
    }

    @Override
    public void onPositionChanged(final GeoPoint position) {
        super.onPositionChanged(position);

        // Empty fixes are ignored entirely, including the button update.
        if (position.isEmpty())
            return;

        updateButtonVisibility();

        final org.osmdroid.api.IGeoPoint mapCenterPx = mapView.getMapCenter();
        // osmdroid's centre is converted to the app's GeoPoint, whose constructor takes longitude
        // first.
        final GeoPoint mapCenter = new GeoPoint(mapCenterPx.getLongitude(), mapCenterPx.getLatitude());
        final int dist = (int) LocationTracker.distanceBetween(mapCenter, position);

        // не двигаем карту под курсором если серьезная погрешность и она не меняется
        if (Float.isNaN(position.accuracy) || dist <= position.accuracy) {}
        else{
            // Reached only when accuracy is a number and the truncated distance exceeds it, for
            // example accuracy 30 m with the centre 40 m away. The zoom is floored to pick a table
            // row: at zoom 15.7 the row is 4.773 m/px, so the map moves only if the fix is at
            // least 47.73 m (ten pixels) from the centre and autoCenter is on.
            double zoom = (int) Math.floor(mapView.getZoomLevelDouble());
            Double metersPerPixel = metersPerPixelByZoom.get((int) zoom);
            if(metersPerPixel==null)
                metersPerPixel = 1.0;

            // расстояние больше в 10 раз от пространственной погрешности на данном зуме
            if(LocationTracker.distanceBetween(position, mapCenter) < metersPerPixel * 10)
                return;

            if (autoCenter)
                centerOnPoint(position, 17, true);
        }
    }

    @Override
    public void onResponse(final Response r) {
        super.onResponse(r);
        switch (r.getCommand()) {
            case "getBestAddresses": {
                final AddressesResponse ar = (AddressesResponse) r;
                // ignore resolution if address changed
                if (!TextUtils.equals(requestedAddress, ar.coords))
                    return;
                // Responses for coordinates other than the latest request are stale and dropped.
                // An empty list still reaches onAddressSelected, as null. A found address has its
                // position replaced by the requested coordinate string.
                Address address = null;
                if (ar.addresses.size() > 0) {
                    address = ar.addresses.get(0);
                }
                if (address != null)
                    address.position = ar.coords;
                onAddressSelected(address);
                break;
            }
        }
    }
}
