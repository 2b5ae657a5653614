package app.ui.adapter;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;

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
     * Reads the session's orders again.
     */
    public void refresh() {
        trips.clear();
        trips.addAll(TaxiApp.session.getTrips());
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
