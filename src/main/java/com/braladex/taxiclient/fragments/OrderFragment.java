/*
 * Shows the client's active trip on a map: a tappable info panel (addresses, tariffs or cost,
 * driver, status), a car-on-site banner, a driver marker, a pickup or destination marker and an
 * options menu for cancelling, calling support or calling the driver. refreshAll is the central
 * re-render, reached from the lifecycle, map readiness, server responses, status codes and clicks.
 * Every step reads the trip again from TaxiApp.session.getActiveTrip() instead of keeping one. Two
 * handlers hold deferred work: uiHandler runs the 15-second auto-refresh and the pulse restart
 * after a panel toggle, and mainHandler runs the pulse restart after a target change. onPause
 * clears both. The autoRefreshScheduled flag stops unforced route updates from moving the map
 * while the delayed refresh is pending.
 */
package com.braladex.taxiclient.fragments;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

import org.osmdroid.views.MapView;

import app.core.AttrIds;
import app.core.ColorRes;
import app.core.DimenRes;
import app.core.Driver;
import app.core.DrawableRes;
import app.core.LayoutRes;
import app.core.Address;
import app.core.LocationRowBinder;
import app.core.MenuRes;
import app.core.Order;
import app.core.PulseOverlay;
import app.core.StringRes;
import app.core.TaxiApp;
import app.core.ViewIds;
import app.location.GeoPoint;
import app.network.api.Response;
import app.util.AppUtils;
import com.braladex.taxiclient.utils.ColorCache;
import com.braladex.taxiclient.utils.DateFormats;
import com.braladex.taxiclient.utils.DrawableCache;
import com.braladex.taxiclient.utils.Navigator;
import com.braladex.taxiclient.utils.ThemeUtils;

public class OrderFragment extends MapFragment{

    LinearLayout infoContainer;
    PulseOverlay pulseOverlay;
    TextView actionText;
    View bannerView;
    /**
     * Toggled by tapping the info panel; renderOrderDetails builds the full row list when true and
     * a single summary row when false.
     */
    boolean detailsExpanded;
    MenuItem detailsItem, callItem, cancelItem;
    /**
     * Stays false until onCreateOptionsMenu has stored the menu items, so updateMenuState does
     * nothing before then instead of touching null items.
     */
    boolean menuReady;
    /**
     * Both handlers use the default constructor, so they post to the looper of the thread that
     * creates the fragment. onPause clears each one with removeCallbacksAndMessages(null).
     */
    Handler uiHandler = new Handler(), mainHandler = new Handler();
    /**
     * True from scheduleAutoRefresh until its delayed runnable starts; while true,
     * updateRoute(false) leaves the map view alone.
     */
    boolean autoRefreshScheduled = false;

    @Override
    public void onPause() {
        // Detaches the banner from the shared vibrate timer and drops all pending runnables,
        // including any 15-second auto-refresh, before the fragment leaves the screen.
        TaxiApp.vibrateTimer.setView(null);
        uiHandler.removeCallbacksAndMessages(null);
        mainHandler.removeCallbacksAndMessages(null);
        pulseOverlay.stopAll();
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Re-renders from the current session state, asks for fresh order data and restarts the
        // pulse animation stopped in onPause.
        refreshAll();
        TaxiApp.orderManager.requestUpdate();
        pulseOverlay.restart();
    }

    @Override
    protected ContentConfig createConfig(){
        ContentConfig config = new ContentConfig();
        config.layoutId = LayoutRes.fragmentOrder;
        config.titleId = StringRes.titleOrder;
        return config;
    }

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onContentInflated(View view){
        super.onContentInflated(view);

        infoContainer = view.findViewById(ViewIds.infoContainer);
        // pulseOverlay is first created here, which is why setTargetPoint checks it for null.
        pulseOverlay = new PulseOverlay(mapView, (FrameLayout) view.findViewById(ViewIds.pulseContainer));
        bannerView = view.findViewById(ViewIds.carOnSiteBanner);

        actionText = view.findViewById(ViewIds.carOnSiteConfirm);
        ThemeUtils.applyTintBackground(actionText);
        // Tapping the banner button acknowledges the car-on-site message for the active trip; a
        // null trip makes the tap do nothing.
        actionText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Order order = TaxiApp.session.getActiveTrip();
                if (order == null)
                    return;

                TaxiApp.orderManager.carOnSiteMessageRead(order.orderId);
                TaxiApp.orderManager.requestUpdate();
                // Clearing the flag locally lets updateBanner hide the banner on the refreshAll
                // below, without waiting for the requested update to come back.
                order.confirmCarOnSiteMessage = false;
                refreshAll();
            }
        });

        refreshAll();

    }

    /**
     * Flips between the expanded and summary panel and re-renders it. The pulse restart is posted
     * with zero delay rather than called directly, so it runs on a later loop turn, after this
     * click and the rebuild have finished.
     */
    View.OnClickListener detailsClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            detailsExpanded = !detailsExpanded;
            refreshAll();
            uiHandler.postDelayed(
                    new Runnable() {
                        @Override
                        public void run() {
                            pulseOverlay.restart();
                        }
                    }, 0);
        }
    };

    @Override
    protected void setTargetPoint(GeoPoint point) {
        // Each new target restarts the 15-second auto-refresh timer. The pulse restart is posted,
        // so it runs after the current call stack has finished.
        super.setTargetPoint(point);
        scheduleAutoRefresh();
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // pulseOverlay is null until onContentInflated has run.
                if (pulseOverlay != null)
                    pulseOverlay.restart();
            }
        });
    }

    @Override
    public void onResponse(Response value)
    {
        super.onResponse(value);
        // renderOrderDetails leaves the panel empty only when there was no trip or the render
        // failed early, so a response triggers a full re-render only in that case.
        if (infoContainer.getChildCount()==0)
            refreshAll();
    }

    @Override
    protected void onMapReady() {
        super.onMapReady();
        refreshAll();
    }

    /**
     * Asks for confirmation before cancelling. The trip is captured when the dialog opens, so
     * "Yes" cancels that order even if the active trip changes while the dialog is showing.
     */
    private void showCancelDialog(){
        final Order order = TaxiApp.session.getActiveTrip();

        if (order == null)
            return;

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle("Отмена заказа")
                .setMessage("Вы действительно хотите отменить заказ?")
                .setIcon(android.R.drawable.ic_dialog_alert);

        builder.setPositiveButton("Да", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                TaxiApp.orderManager.cancelOrder(order);
                TaxiApp.orderManager.requestUpdate();
            }
        });
        // The negative button has a null listener, so it only dismisses the dialog.
        builder.setNegativeButton("Нет", null).show();
    }


    private void updateBanner(Order order){
        // Hidden first, so every early return below leaves the banner hidden.
        bannerView.setVisibility(View.GONE);
        if (order == null)
            return;

        if (!order.confirmCarOnSiteMessage) {
            TaxiApp.vibrateTimer.setView(null);
            bannerView.setVisibility(View.GONE);
            return;
        }

        // Shown only while the order still carries the unconfirmed car-on-site flag; the vibrate
        // timer is then bound to this view.
        bannerView.setVisibility(View.VISIBLE);
        TaxiApp.vibrateTimer.setView(bannerView);
    }

    /**
     * Chooses which route point to mark and show. Statuses 1 and 6 use the first next address with
     * the destination marker (kind 2); every other status uses the start point with the start
     * marker (kind 1). force lets a caller move the map even while the auto-refresh is pending.
     */
    private void updateRoute(boolean force) {
        Order order = TaxiApp.session.getActiveTrip();
        if (order == null)
            return;

        Driver driver = order.driver;
        // Without a driver an empty GeoPoint stands in for the driver position.
        GeoPoint driverLocation = driver == null ? new GeoPoint() : driver.position;
        GeoPoint destination;
        int kind = 1;

        if (order.status == 1 || order.status == 6) {
            destination = order.getNextLocationAddress(0);
            kind = 2;
        } else
            destination = order.getStartLatLng();

        // An empty destination clears both route markers, so no stale marker stays from an earlier
        // status.
        if (!destination.isEmpty())
            addRouteMarker(destination, kind);
        else
            clearRouteMarkers();

        // while the delayed auto-refresh is pending, only a forced update moves the map
        if (!autoRefreshScheduled || force)
            showRouteIfValid(destination, driverLocation);
    }

    /**
     * Обновляет вид диалога заказа
     *
     */
    @SuppressLint("DefaultLocale")
    void refreshAll() {
        // Re-renders everything in a fixed order: menu state, info panel, banner, title, driver
        // marker, then a forced route update. Any exception is logged by its message, and the
        // remaining steps of that pass are skipped.
        try {
            updateMenuState();
            Order order = TaxiApp.session.getActiveTrip();

            renderOrderDetails(order);
            updateBanner(order);

            if (order != null){
                // A requested time near now keeps the normal title. Otherwise the title becomes
                // the pre-order label, and the subtitle shows the requested time in the first
                // location's city time zone.
                if (DateFormats.isNearNow(order.reqAutoTime, order.filingTime)){
                    setTitles(getString(StringRes.titleOrder),  null);
                } else {
                    setTitles("Пред.заказ",  DateFormats.formatTimeWithZone(order.reqAutoTime, order.filingTime, order.getFirstLocation().cityInfo.timeZoneOffset));
                }
            }

            // маркер подачи
            addTargetMarker();
            // Forced, so the map follows the route on every full refresh even while the
            // auto-refresh is pending.
            updateRoute(true);

        } catch (Exception err) {
            AppUtils.logDebug(err.getMessage());
        }
    }

    /**
     * Rebuilds the panel from scratch on every call. The rows are either the expanded set (first
     * location, remaining locations, services, then cost or tariffs) or one summary row; an
     * optional driver row and a status row always follow. A null order leaves the panel empty.
     */
    private void renderOrderDetails(Order order) {
        // устанавливает данные о адресе и стоимости и прочем
        infoContainer.removeAllViews();

        if (order == null)
            return;

        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // The whole panel is the toggle target, so a tap anywhere on it expands or collapses it.
        infoContainer.setOnClickListener(detailsClickListener);

        // The primary icon tint used by most rows; the tariff rows use iconSecondary instead.
        int color = getContext().getResources().getColor(ColorRes.iconPrimary);

        if (detailsExpanded) {
            View llOrderItem;
            List<Address> locations = order.getRemainingLocations();

            llOrderItem = inflater.inflate(LayoutRes.itemFirstLocation, null);
            llOrderItem.setBackgroundColor(ColorCache.getColor(AttrIds.rowBackground));
            // The first location is bound with true and every remaining location with false, so
            // the binder can style the first row differently.
            LocationRowBinder.bind(llOrderItem, order.getFirstLocation(), true);
            infoContainer.addView(llOrderItem);
            for (int i = 0; i < locations.size(); i++) {
                llOrderItem = inflater.inflate(LayoutRes.itemLocation, null);
                llOrderItem.setBackgroundColor(ColorCache.getColor(AttrIds.rowBackground));
                LocationRowBinder.bind(llOrderItem, locations.get(i), false);
                infoContainer.addView(llOrderItem);
            }

            if (!TextUtils.isEmpty(order.getServicesText())) {
                llOrderItem = inflater.inflate(LayoutRes.itemIconText, null);
                llOrderItem.setBackgroundColor(ColorCache.getColor(AttrIds.rowBackground));
                ((ImageView) llOrderItem.findViewById(ViewIds.rowIcon)).setImageDrawable(DrawableCache.getTintedDrawable(DrawableRes.icServices, getContext().getResources().getColor(ColorRes.iconPrimary)));
                ((TextView) llOrderItem.findViewById(ViewIds.rowText)).setText(order.getServicesText());
                infoContainer.addView(llOrderItem);
            }

            // A simple order gets one cost row. Payment type 1 shows the cash icon; any other
            // type, or no active service order, shows the cashless icon. A discount line appears
            // only when the discount is above zero.
            if (order.isSimpleOrder()) {
                llOrderItem = inflater.inflate(LayoutRes.itemCost, null);
                llOrderItem.setBackgroundColor(ColorCache.getColor(AttrIds.rowBackground));
                Order.ServiceOrder serviceOrder = order.getActiveServiceOrder();

                ((ImageView) llOrderItem.findViewById(ViewIds.rowIcon)).setImageDrawable(DrawableCache.getTintedDrawable(serviceOrder != null && serviceOrder.paymentType == 1 ? DrawableRes.icCash : DrawableRes.icCashless, color));
                ((TextView) llOrderItem.findViewById(ViewIds.costText)).setText(order.getCostRange(false));
                if (serviceOrder != null && serviceOrder.discount > 0) {
                    TextView discountTextView = llOrderItem.findViewById(ViewIds.discountText);
                    discountTextView.setVisibility(View.VISIBLE);
                    discountTextView.setText(Order.formatDiscountText(serviceOrder.price, serviceOrder.discount, serviceOrder.discountType));
                }

                ((ImageView) llOrderItem.findViewById(ViewIds.expandIcon)).setImageDrawable(DrawableCache.getTintedDrawable(DrawableRes.icCollapse, color));
                infoContainer.addView(llOrderItem);
            } else {
                // Otherwise there is one row per service order. Price type 3 hides the price and
                // shows a sum icon. Type 2 prefixes "от " to the formatted fare; for example,
                // price 300 becomes "от " plus formatFare(300). Other types show the fare alone.
                for (Order.ServiceOrder serviceOrder : order.serviceOrders) {
                    llOrderItem = inflater.inflate(LayoutRes.itemTariff, null);
                    ((ImageView) llOrderItem.findViewById(ViewIds.rowIcon)).setImageDrawable(DrawableCache.getTintedDrawable(DrawableRes.icCar, getContext().getResources().getColor(ColorRes.iconSecondary)));

                    View childContainer = llOrderItem.findViewById(ViewIds.tariffContainer);
                    ((TextView) childContainer.findViewById(ViewIds.tariffName)).setText(serviceOrder.tariffName);
                    ((TextView) childContainer.findViewById(ViewIds.taxiServiceName)).setText(serviceOrder.taxiServiceName);
                    if (serviceOrder.tariffPriceType == 3) {
                        childContainer.findViewById(ViewIds.priceLayout).setVisibility(View.GONE);

                        ImageView iconImage = childContainer.findViewById(ViewIds.priceIcon);
                        iconImage.setVisibility(View.VISIBLE);
                        iconImage.setImageDrawable(DrawableCache.getTintedDrawable(DrawableRes.icSum, getContext().getResources().getColor(ColorRes.iconSecondary)));
                    } else {
                        ((TextView) childContainer.findViewById(ViewIds.priceText)).setText((serviceOrder.tariffPriceType == 2 ? "от " : "") + TaxiApp.session.formatFare(serviceOrder.price));
                        if (serviceOrder.discount > 0){
                            TextView discountTextView = llOrderItem.findViewById(ViewIds.discountText);
                            discountTextView.setVisibility(View.VISIBLE);
                            discountTextView.setText(Order.formatDiscountText(serviceOrder.price, serviceOrder.discount, serviceOrder.discountType));
                        }
                    }

                    infoContainer.addView(llOrderItem);
                }
            }
        } else {
            // The collapsed panel is a single summary row of icons with its text cleared.
            View llOrderItem = inflater.inflate(LayoutRes.itemSummary, null);

            ((ImageView) llOrderItem.findViewById(ViewIds.summaryIcon)).setImageDrawable(DrawableCache.getTintedDrawable(DrawableRes.icSummary, color));
            ImageView moreImg = llOrderItem.findViewById(ViewIds.moreIcon);

            moreImg.setImageDrawable(DrawableCache.getTintedDrawable(DrawableRes.icMore, color));
            // The more icon appears only when the route has at least two entries; a route of size
            // 1 hides it.
            moreImg.setVisibility(order.route.size() < 2 ? View.GONE : View.VISIBLE);

            ImageView img = llOrderItem.findViewById(ViewIds.servicesIcon);
            if (!TextUtils.isEmpty(order.getServicesText())) {
                img.setImageDrawable(DrawableCache.getTintedDrawable(DrawableRes.icServices, color));
            }
            else {
                img.setVisibility(View.GONE);
            }

            // A payment type is looked up only for simple orders, so a non-simple order always
            // shows the cashless icon.
            Order.ServiceOrder serviceOrder = order.isSimpleOrder() ? order.getActiveServiceOrder() : null;
            ((ImageView) llOrderItem.findViewById(ViewIds.paymentIcon)).setImageDrawable(DrawableCache.getTintedDrawable(serviceOrder != null && serviceOrder.paymentType == 1 ? DrawableRes.icCash : DrawableRes.icCashless, color));
            ((TextView) llOrderItem.findViewById(ViewIds.rowText)).setText("");

            ((ImageView) llOrderItem.findViewById(ViewIds.expandIcon)).setImageDrawable(DrawableCache.getTintedDrawable(DrawableRes.icExpand, color));
            infoContainer.addView(llOrderItem);
        }

        // Водитель
        if (order.driver != null || !TextUtils.isEmpty(order.driverAppointmentForecast)) {
            View llOrderItem = inflater.inflate(LayoutRes.itemIconText, null);
            ((ImageView) llOrderItem.findViewById(ViewIds.rowIcon)).setImageDrawable(DrawableCache.getTintedDrawable(DrawableRes.icCar, color));
            TextView tv = llOrderItem.findViewById(ViewIds.rowText);

            if (order.driver != null) {
                tv.setText(TaxiApp.session.getActiveTrip().driver.describe());
            } else {
                tv.setText(order.driverAppointmentForecast);
                // A forecast spanning several lines is drawn at the smaller text size, given in
                // pixels.
                if (order.driverAppointmentForecast.contains("\n"))
                    tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int)getResources().getDimension(DimenRes.smallTextSize));
            }

            infoContainer.addView(llOrderItem);
        }

        // Статус
        View llOrderItem;
        // The ETA variant needs all of these: not a pre-order, nonzero car-on-site minutes and
        // status 5. For example, status 5 with 7 minutes on a normal order shows the ETA row,
        // while any pre-order shows the plain status row.
        if (order.preorder || order.carOnSiteMinutes == 0 || order.status != 5) {
            llOrderItem = inflater.inflate(LayoutRes.itemStatus, null);
            ((TextView) llOrderItem.findViewById(ViewIds.rowText)).setText(order.getStatusText());
        } else {
            llOrderItem = inflater.inflate(LayoutRes.itemStatusEta, null);
            ((ImageView) llOrderItem.findViewById(ViewIds.rowIcon)).setVisibility(View.GONE);
            ((TextView) llOrderItem.findViewById(ViewIds.rowText)).setText(order.getStatusText());
            TextView etaTextView = llOrderItem.findViewById(ViewIds.etaText);
            etaTextView.setText(order.getEtaText());
            etaTextView.setVisibility(View.VISIBLE);
        }

        infoContainer.addView(llOrderItem);
    }

    @Override
    public void onStatusChanged(int status) {
        super.onStatusChanged(status);

        // Status 4 returns to the main screen once no trip is active, and otherwise refreshes the
        // pulse. Statuses 8 and 9 re-render everything. Status 10 updates only the markers and the
        // route, unforced, so a pending auto-refresh keeps control of the map. Any other code gets
        // only the base handling.
        switch (status) {
            case 4:
                if (TaxiApp.session.getActiveTrip() == null)
                    Navigator.openMainScreen();
                else
                    pulseOverlay.refresh();
                break;
            case 8:
                refreshAll();
                break;
            case 9:
                refreshAll();
                break;
            case 10:
                addTargetMarker();
                updateRoute(false);
                break;
        }
    }

    /**
     * Reached from the details menu item; does nothing when no trip is active.
     */
    private void callDriver(){
        Order order = TaxiApp.session.getActiveTrip();
        if (order != null)
            TaxiApp.orderManager.callToDriver(order);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        super.onCreateOptionsMenu(menu, menuInflater);
        menuInflater.inflate(MenuRes.order_menu, menu);

        detailsItem = menu.findItem(ViewIds.menuDetails);
        cancelItem = menu.findItem(ViewIds.menuCancel);
        callItem = menu.findItem(ViewIds.menuCall);

        // refreshAll may already have run before the menu existed, so the menu state is applied
        // right away once the items are known.
        menuReady = true;
        updateMenuState();
    }

    /**
     * Sets which menu items are enabled and visible for the current trip. Any exception is caught
     * and logged.
     */
    private void updateMenuState() {
        try {
            if (!menuReady)
                return;

            // Cancel and details are disabled first, so both stay disabled when there is no active
            // trip.
            cancelItem.setEnabled(false);
            detailsItem.setEnabled(false);

            Order order = TaxiApp.session.getActiveTrip();
            if (order == null)
                return;

            // The call item is visible only when a dispatcher phone number is known.
            callItem.setVisible(!TextUtils.isEmpty(TaxiApp.session.getDispatcherPhone()));

            if (detailsItem != null) {
                // When the settings allow details, the item is enabled only once a driver is
                // assigned; otherwise it is hidden entirely.
                if (TaxiApp.getSettings().detailsAvailable)
                    detailsItem.setEnabled(order != null && order.driver != null);
                else
                    detailsItem.setVisible(false);
            }

            // Cancelling is blocked for statuses 1, 2 and 6; for example, status 5 leaves the
            // cancel item enabled.
            if (cancelItem != null && order != null)
                cancelItem.setEnabled(!(order.status == 1 || order.status == 2 || order.status == 6));
        } catch (Exception e) {
            AppUtils.logDebug(e.getMessage());
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Returns true for the three items handled here and passes any other item to the base
        // class.
        int itemId = item.getItemId();
        if (itemId == ViewIds.menuCancel)
          showCancelDialog();
           else  if (itemId == ViewIds.menuCall)
                TaxiApp.callSupport();
            else if (itemId == ViewIds.menuDetails)
                callDriver();
            else
                return super.onOptionsItemSelected(item);
        return true;    }

    /**
     * Puts pickupMarker at the driver's current position. The previous marker is removed first, so
     * at most one is on the map. No driver, or an empty position, leaves no marker.
     */
    protected void addTargetMarker() {
        Order order = TaxiApp.session.getActiveTrip();

        clearTargetMarker();

        if (order == null || order.driver == null)
            return;

        GeoPoint driverPosition = order.driver.position;
        if (driverPosition == null || driverPosition.isEmpty())
            return;

        try {
            // установка маркера с подачей
            org.osmdroid.util.GeoPoint location = new org.osmdroid.util.GeoPoint(driverPosition.latitude.doubleValue(), driverPosition.longitude.doubleValue());

            // Statuses 4 and 6 show a plain car icon. Status 5 shows a minutes label. Any other
            // status adds nothing after the old marker has been removed.
            if (order.status == 4 || order.status == 6) {
                // mutate() gives this marker its own drawable state instead of sharing it with
                // other drawables loaded from the same resource.
                Drawable icon = getResources().getDrawable(DrawableRes.markerCar).mutate();
                pickupMarker = new OrderMarker(location, icon);
            } else if (order.status == 5) {

                // Above 5 minutes the real count is shown on the minutes icon. At 5 or below the
                // soon icon is used and the value is raised to at least 1, so 0 minutes shows "1"
                // and 3 shows "3".
                if (order.carOnSiteMinutes > 5) {
                    Drawable icon = getResources().getDrawable(DrawableRes.markerMinutes).mutate();
                    pickupMarker = new LabeledOrderMarker(location, icon, Integer.toString(order.carOnSiteMinutes));
                } else {
                    Drawable icon = getResources().getDrawable(DrawableRes.markerMinutesSoon).mutate();
                    int min = order.carOnSiteMinutes;
                    if (min <= 1)
                        min = 1;
                    pickupMarker = new LabeledOrderMarker(location, icon, Integer.toString(min));
                }
            } else
                return;
            mapView.getOverlays().add(pickupMarker);
        } catch (Exception err) {
            AppUtils.logDebug(err.getLocalizedMessage());
        }
    }

    /**
     * Removes the overlay but keeps the reference, so addTargetMarker can replace it later.
     */
    protected void clearTargetMarker() {
        try {
            if (pickupMarker != null)
                mapView.getOverlays().remove(pickupMarker);
        } catch (Exception err) {
            AppUtils.logDebug(err.getLocalizedMessage());
        }
    }

    /**
     * pickupMarker is rebuilt on every addTargetMarker call. startMarker and destinationMarker are
     * created once and reused.
     */
    OrderMarker pickupMarker, startMarker, destinationMarker;

    /**
     * Shows one route marker at a time: both are cleared first, then the start marker (kind 1) or
     * the destination marker (kind 2) is added. Any other kind returns after the clearing, so no
     * route marker stays on the map.
     */
    protected void addRouteMarker(GeoPoint target, int kind) {
        try {
            if (target.isEmpty())
                return;

            clearRouteMarkers();
            OrderMarker marker;
            switch (kind) {
                case 1:
                    // Each marker is built once and then reused, moved to the current target.
                    if (startMarker == null)
                        startMarker = new OrderMarker(new org.osmdroid.util.GeoPoint(target.latitude.doubleValue(), target.longitude.doubleValue()), getResources().getDrawable(DrawableRes.markerStart));
                    marker = startMarker;
                    break;
                case 2:
                    if (destinationMarker == null)
                        destinationMarker = new OrderMarker(new org.osmdroid.util.GeoPoint(target.latitude.doubleValue(), target.longitude.doubleValue()), getResources().getDrawable(DrawableRes.markerDestination));
                    marker = destinationMarker;
                    break;
                default:
                    return;
            }
            // The point is set again on every call because a reused marker may have been built for
            // an earlier target.
            marker.point = new org.osmdroid.util.GeoPoint(target.latitude.doubleValue(), target.longitude.doubleValue());

            mapView.getOverlays().add(marker);
        }
        catch (Exception err) {
            AppUtils.logDebug(err.getLocalizedMessage());
        }
    }

    /**
     * Both removals are guarded, so this is safe to call before either marker exists.
     */
    protected void clearRouteMarkers() {
        try {
            if (startMarker != null)
                mapView.getOverlays().remove(startMarker);
            if (destinationMarker != null)
                mapView.getOverlays().remove(destinationMarker);
        }
        catch (Exception err) {
            AppUtils.logDebug(err.getLocalizedMessage());
        }
    }

    /**
     * Restarts a single 15-second timer; every earlier callback on uiHandler, including a pending
     * pulse restart, is dropped.
     */
    protected void scheduleAutoRefresh() {
        autoRefreshScheduled = true;
        uiHandler.removeCallbacksAndMessages(null);
        uiHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Cleared first, so route updates follow normal rules again even if this run
                // returns early below.
                autoRefreshScheduled = false;
                Order order = TaxiApp.session.getActiveTrip();
                if (order != null) {

                    GeoPoint startLocation = order.getFirstLocation().getLatLng();
                    // The visible box scaled by 0.9, a slightly smaller box, so a point near the
                    // screen edge still counts as off-screen.
                    org.osmdroid.util.BoundingBox screen = mapView.getBoundingBox().increaseByScale(0.9F);
                    // If the start point or the driver is already inside that box, the map is left
                    // as the user placed it. Otherwise the route is re-centred by a forced update;
                    // with no active trip, updateRoute returns at once.
                    if (!startLocation.isEmpty() && screen.contains(startLocation.toLatLng()))
                        return;

                    GeoPoint driverPosition = order.driver == null ? null: order.driver.position;
                    if (driverPosition != null && !driverPosition.isEmpty() && screen.contains(driverPosition.toLatLng()))
                        return;
                }
                updateRoute(true);
            }
        }, 15 * 1000);
    }

    /**
     * An OrderMarker that also draws a number and the "мин" caption over its icon, both centred
     * horizontally on the map point.
     */
    public static class LabeledOrderMarker extends OrderMarker {
        protected TextPaint labelPaint, subLabelPaint;
        protected String label;

        public LabeledOrderMarker(org.osmdroid.api.IGeoPoint aGeoPoint, Drawable aDefaultMarker, String aLabelText) {
            super(aGeoPoint, aDefaultMarker);
            setLabel(aLabelText);
        }

        @Override
        public void draw(Canvas aCanvas, MapView aMapView, boolean aShadow) {
            if (aShadow) {
                return;
            }

            if (icon == null || point == null)
                return;
            aMapView.getProjection().toPixels(point, screenPoint);

            int width = icon.getIntrinsicWidth(), height = icon.getIntrinsicHeight();
            Rect destRect = new Rect(0, 0, width, height);
            // Anchors the icon so the map point sits at its horizontal centre and 90% of the way
            // down.
            destRect.offset(-(int) (width * 0.5), -(int) (height * 0.9));
            icon.setBounds(destRect);

            drawAt(aCanvas, icon, screenPoint.x, screenPoint.y, false, 0);
            if (TextUtils.isEmpty(label))
                return;

            // Both baselines are measured from the anchor as fractions of the icon height. For a
            // 100 px icon the number sits 38 px and the caption 26 px above the point, inside the
            // icon, which spans from 90 px above to 10 px below.
            aCanvas.drawText(label, screenPoint.x, screenPoint.y - height * 0.38f, labelPaint);
            aCanvas.drawText("мин", screenPoint.x, screenPoint.y - height * 0.26f, subLabelPaint);
        }

        /**
         * Stores the text and creates fresh white, anti-aliased, centred paints at 20 dp for the
         * number and 10 dp for the caption.
         */
        void setLabel(String text) {
            label = text;
            labelPaint = new TextPaint();
            labelPaint.setAntiAlias(true);
            labelPaint.setColor(0xFFFFFFFF);
            labelPaint.setTextAlign(Paint.Align.CENTER);
            labelPaint.setTypeface(Typeface.create("sans-serif-light", Typeface.NORMAL));
            labelPaint.setTextSize(TaxiApp.dpToPx(20));

            subLabelPaint = new TextPaint();
            subLabelPaint.setAntiAlias(true);
            subLabelPaint.setColor(0xFFFFFFFF);
            subLabelPaint.setTextAlign(Paint.Align.CENTER);
            subLabelPaint.setTypeface(Typeface.create("sans-serif-light", Typeface.NORMAL));
            subLabelPaint.setTextSize(TaxiApp.dpToPx(10));
        }
    }

    /**
     * An osmdroid overlay that draws one drawable at a geographic point, skipping the shadow pass
     * and any marker with no icon or point.
     */
    public static class OrderMarker extends org.osmdroid.views.overlay.Overlay {
        protected Drawable icon = null;

        protected org.osmdroid.api.IGeoPoint point = null;
        /**
         * Reused on every draw to hold the projected pixel position, so no new Point is made per
         * frame.
         */
        protected Point screenPoint = new Point();

        public OrderMarker(org.osmdroid.api.IGeoPoint aGeoPoint, Drawable aDefaultMarker) {
            new Handler();
            point = aGeoPoint;
            icon = aDefaultMarker;
        }

        @Override
        public void draw(Canvas aCanvas, MapView aMapView, boolean aShadow) {
            if (aShadow) {
                return;
            }

            if (icon == null || point == null)
                return;
            aMapView.getProjection().toPixels(point, screenPoint);
            int width = icon.getIntrinsicWidth(), height = icon.getIntrinsicHeight();
            Rect destRect = new Rect(0, 0, width, height);
            // For a 40 by 50 icon the bounds become (-20, -45) to (20, 5) around the projected
            // point before drawAt draws it there.
            destRect.offset(-(int) (width * 0.5), -(int) (height * 0.9));
            icon.setBounds(destRect);
            drawAt(aCanvas, icon, screenPoint.x, screenPoint.y, false, 0);
        }
    }

}
