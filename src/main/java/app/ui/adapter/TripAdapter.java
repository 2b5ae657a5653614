/*
 * Lists orders newest first, each row showing a pickup time and a column of location rows. The
 * constructor sorts the given list in place by filingTime, descending, so the caller's list order
 * changes too. getView rebuilds the location column on every call: one start row for the first
 * location, then one finish row for each remaining location, each filled by LocationRowBinder.
 */
package app.ui.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.core.Address;
import app.core.ColorRes;
import app.core.LayoutRes;
import app.core.LocationRowBinder;
import app.core.Order;
import app.core.ViewIds;

import com.braladex.taxiclient.utils.DateFormats;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.TimeZone;

public class TripAdapter extends BaseAdapter {

    final Activity activity;
    LayoutInflater inflater;
    ArrayList<Order> trips;

    public TripAdapter(Context context, ArrayList<Order> trips) {
        activity = (Activity) context;

        this.trips = trips;
        inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        Collections.sort(trips, new Comparator<Order>() {
            @Override
            public int compare(Order o1, Order o2) {
                // Long.compareTo returns -1, 0 or 1, so negating it cannot overflow and yields
                // descending order: filingTime 200 sorts before 100.
                return -Long.valueOf(o1.filingTime).compareTo(Long.valueOf(o2.filingTime));
            }
        });
   }

    public Order getTrip(int position){
        return trips.get(position);
    }

    @Override
    public int getCount() {
        return trips.size();
    }

    @Override
    public Object getItem(int i) {
        return trips.get(i);
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Order trip = trips.get(position);
        if (convertView == null) {
            convertView = activity.getLayoutInflater().inflate(LayoutRes.tripItem, null);
        }

        TextView timeView = (TextView)convertView.findViewById(ViewIds.timeText);
        LinearLayout linesLayout = (LinearLayout)convertView.findViewById(ViewIds.locationsLayout);
        // A recycled view still holds the previous trip's location rows, which would pile up
        // without this.
        linesLayout.removeAllViews();

        View startLine = inflater.inflate(LayoutRes.startLocationRow, null);
        LocationRowBinder.bind(startLine, trip.getFirstLocation(), true);
        linesLayout.addView(startLine);
        List<Address> finishLocations = trip.getRemainingLocations();
        for (int i = 0; i < finishLocations.size(); i++) {
            View line = inflater.inflate(LayoutRes.finishLocationRow, null);
            LocationRowBinder.bind(line, finishLocations.get(i), false);
            linesLayout.addView(line);
        }

        convertView.setBackgroundColor(activity.getResources().getColor((position % 2 == 0) ? ColorRes.backgroundPrimary : ColorRes.backgroundSecondary));

        // Shift the time from the device time zone into the time zone of the start city
        long currentTimeZoneOffset = TimeZone.getDefault().getOffset(trip.reqAutoTime);
        // The city offset must be in milliseconds like getOffset. Example: device at UTC+3
        // (10,800,000 ms), city at UTC+5 (18,000,000 ms), so reqTime = reqAutoTime + 7,200,000 and
        // formatting in the device zone shows the city's clock time.
        long reqTime = trip.reqAutoTime - (currentTimeZoneOffset - trip.getFirstLocation().cityInfo.timeZoneOffset);
        timeView.setText(DateFormats.formatDateTime(reqTime));

        return convertView;
    }
}
