/*
 * Reuses TripAdapter rows for the session's orders and adds each order's status after the time.
 * The list is a copy taken from the session, so it changes only when refresh is called.
 */
package app.ui.adapter;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;

import app.core.Order;
import app.core.TaxiApp;
import app.core.ViewIds;

/**
 * The session's current orders: each row is a trip row with the order's status after its time.
 */
public class ItemAdapter extends TripAdapter {

    public ItemAdapter(Activity activity) {
        super(activity, new ArrayList<>(TaxiApp.session.getTrips()));
    }

    /**
     * Reads the session's orders again, newest first as TripAdapter sorts them.
     */
    public void refresh() {
        trips.clear();
        trips.addAll(TaxiApp.session.getTrips());
        // Sorts by filingTime, largest first, because b is compared with a; orders with equal
        // times keep their order, since the sort is stable.
        Collections.sort(trips, (a, b) -> Long.compare(b.filingTime, a.filingTime));
        notifyDataSetChanged();
    }

    public Order getOrder(int position) {
        return getTrip(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = super.getView(position, convertView, parent);
        ((TextView) view.findViewById(ViewIds.timeText)).append(", " + getOrder(position).getStatusText());
        return view;
    }
}
