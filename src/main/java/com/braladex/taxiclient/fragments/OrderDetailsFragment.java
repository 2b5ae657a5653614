/*
 * Shows a past order read from the "order" argument and lets the user place it again.
 * onContentInflated wires the two buttons, loads the order and builds the rows: one per route
 * point, plus services and time, and tariff and price when the status is 1. Both buttons go
 * through submitOrder, which refuses while an unfinished active trip exists and otherwise copies
 * the order into a new session. The order button then opens the entrance screen when no entrance
 * could be taken from history, while the later button always opens the order screen.
 */
package com.braladex.taxiclient.fragments;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.core.ColorRes;
import app.core.DrawableRes;
import app.core.LayoutRes;
import app.core.LocationRowBinder;
import app.core.Order;
import app.core.StringRes;
import app.core.TaxiApp;
import app.core.ViewIds;
import app.core2.AppContext;
import app.util.AppUtils;
import com.braladex.taxiclient.utils.DateFormats;
import com.braladex.taxiclient.utils.DrawableCache;
import com.braladex.taxiclient.utils.Navigator;
import com.braladex.taxiclient.utils.ThemeUtils;

public class OrderDetailsFragment extends BaseContentFragment {
    LinearLayout itemsContainer;
    Order order;
    TextView laterButton;
    TextView orderButton;

    private void loadOrder() {
        try {
            // Any failure reading the argument is only logged and leaves order unchanged.
            order = (Order) getArguments().getSerializable("order");
        } catch (Exception e) {
            AppUtils.logDebug(e.getMessage());
        }
    }

    /**
     * Returns true when no entrance is needed or one was found. An empty main location counts as
     * done; otherwise the first history order that has an entrance and whose first location
     * matches the session's main segment supplies it. Missing history or no match returns false.
     */
    private boolean fillEntranceFromHistory() {
        if(TaxiApp.session.getOrCreateSession().mainSegment.isEmptyLocation())
            return true;
        if (TaxiApp.session.history == null)
            return false;
        for (Order pastOrder : TaxiApp.session.history) {
            if (TextUtils.isEmpty(pastOrder.getFirstLocation().entrance))
                continue;
            if (pastOrder.getFirstLocation().isSameAs(TaxiApp.session.getOrCreateSession().mainSegment)) {
                TaxiApp.session.getOrCreateSession().mainSegment.entrance = pastOrder.getFirstLocation().entrance;
                return true;
            }
        }
        return false;
    }

    private void buildOrderViews() {
        itemsContainer.removeAllViews();

        // Hidden while the rows are rebuilt and shown again after the last row is added.
        laterButton.setVisibility(View.GONE);

        final LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // first point
        final View firstRow = inflater.inflate(LayoutRes.firstLocationRow, null);

        // The first location uses its own layout with the bind flag true. Route points start at
        // index 1 with the route layout, so a one-point route adds no extra rows.
        LocationRowBinder.bind(firstRow, order.getFirstLocation(), true);
        itemsContainer.addView(firstRow);

        for (int i = 1; i < order.route.size(); i++) {
            final View rowRoute = inflater.inflate(LayoutRes.routePointRow, null);
            LocationRowBinder.bind(rowRoute, order.route.get(i), false);
            itemsContainer.addView(rowRoute);
        }

        // other services
        if (!TextUtils.isEmpty(order.getServicesText())) {
            final View row = inflater.inflate(LayoutRes.infoRow, null);
            final ImageView subicon = row.findViewById(ViewIds.rowIcon);
            subicon.setImageDrawable(DrawableCache.getTintedDrawable(DrawableRes.servicesIcon, getContext().getResources().getColor(ColorRes.primary)));

            ((TextView) row.findViewById(ViewIds.rowText)).setText(order.getServicesText());
            ((TextView) row.findViewById(ViewIds.rowText)).setHint(AppContext.getResourceString(StringRes.servicesHint));

            itemsContainer.addView(row);
        }

        // time
        {
            // The time row is always added, formatted from the requested and filing times with the
            // first location's city time zone offset.
            final View row = inflater.inflate(LayoutRes.infoRow, null);
            final ImageView subicon = row.findViewById(ViewIds.rowIcon);
            subicon.setImageDrawable(DrawableCache.getTintedDrawable(DrawableRes.timeIcon, getContext().getResources().getColor(ColorRes.primary)));

            ((TextView) row.findViewById(ViewIds.rowText)).setText(
                    DateFormats.formatTimeWithZone(order.reqAutoTime, order.filingTime,
                            order.getFirstLocation().cityInfo.timeZoneOffset));

            itemsContainer.addView(row);
        }

        // Tariff, service and price appear only for status 1; the discount line stays hidden
        // unless the discount is positive.
        if (order.status == 1) {
            final View row = inflater.inflate(LayoutRes.orderInfoRow, null);
            final ImageView subicon = row.findViewById(ViewIds.rowIcon);
            subicon.setImageDrawable(DrawableCache.getTintedDrawable(DrawableRes.orderInfoIcon, getContext().getResources().getColor(ColorRes.accent)));
            final View orderInfo = row.findViewById(ViewIds.orderInfo);

            ((TextView) orderInfo.findViewById(ViewIds.tariffName)).setText(order.tariffName);
            ((TextView) orderInfo.findViewById(ViewIds.taxiServiceName)).setText(order.taxiServiceName);
            ((TextView) orderInfo.findViewById(ViewIds.price)).setText(TaxiApp.session.formatFare(order.getPriceValue()));
            if (order.discount > 0) {
                final TextView tvDiscount = row.findViewById(ViewIds.discountText);
                tvDiscount.setVisibility(View.VISIBLE);
                tvDiscount.setText(Order.formatDiscountText(order.getPriceValue(), order.discount, order.discountType));
            }
            itemsContainer.addView(row);
        }
        laterButton.setVisibility(View.VISIBLE);
    }

    @Override
    protected ContentConfig createConfig() {
        ContentConfig cfg = new ContentConfig();
        cfg.layoutId = LayoutRes.orderDetailsFragment;
        cfg.titleId = StringRes.orderDetailsTitle;
        cfg.showBack = true;
        return cfg;
    }

    @Override
    protected void onContentInflated(View view) {
        super.onContentInflated(view);

        itemsContainer = view.findViewById(ViewIds.itemsContainer);

        laterButton = view.findViewById(ViewIds.laterButton);
        ThemeUtils.applyTintBackground(laterButton);
        laterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                submitOrder(false);
            }
        });
        orderButton = view.findViewById(ViewIds.orderButton);
        ThemeUtils.applyTintBackground(orderButton);
        orderButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                submitOrder(true);
            }
        });
        loadOrder();
        buildOrderViews();
    }

    void submitOrder(final boolean immediately) {
        try {
            // An active trip that is not finished blocks repeating the order and shows a dialog
            // instead.
            if (TaxiApp.session.hasActiveTrip() && !TaxiApp.session.isActiveOrderFinished()) {
                AppUtils.showMessageDialog(getActivity(),
                        "Ошибка",
                        "У вас уже есть текущий заказ.");
                return;
            }

            TaxiApp.session.createSession(order, false);

            if (immediately) {
                // An immediate order needs an entrance, so the entrance screen comes first when
                // history could not supply one.
                if (fillEntranceFromHistory()) {
                    Navigator.openOrder(false);
                } else {
                    Navigator.openEntrance();
                }
            } else {
                Navigator.openOrder(false);
            }

        } catch (Exception e) {
            // Any exception while creating the session or navigating shows a toast and is logged.
            TaxiApp.showToast("Не удалось повторить заказ");
            AppUtils.logDebug(e.getMessage());
        }
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

}
