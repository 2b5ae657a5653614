/*
 * Feeds a spinner with a fixed number of days counted from today. The closed view and the dropdown
 * view both go through bind and differ only in the platform layout; the text comes from
 * DateFormats applied to the date at that position.
 */
package app.ui.adapter;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.braladex.taxiclient.utils.DateFormats;

import java.util.Calendar;

/**
 * Days for a pre-order: the position is the number of days from today, shown as "Сегодня" or
 * "пн 5 фев".
 */
public class DateAdapter extends BaseAdapter {

    final Activity activity;
    /**
     * The row count, set only in the constructor; 0 gives an empty spinner.
     */
    int days;

    public DateAdapter(Activity activity, int days) {
        this.activity = activity;
        this.days = days;
    }

    /**
     * Local midnight of the day at this position.
     */
    public Calendar getDate(int position) {
        return DateFormats.daysFromNow(position);
    }

    @Override
    public int getCount() {
        return days;
    }

    @Override
    public Object getItem(int i) {
        return getDate(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return bind(position, convertView, parent, android.R.layout.simple_spinner_item);
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return bind(position, convertView, parent, android.R.layout.simple_spinner_dropdown_item);
    }

    /**
     * The platform spinner layouts are a single TextView, which is why convertView is cast
     * directly; a custom layout with a different root would fail this cast.
     */
    private View bind(int position, View convertView, ViewGroup parent, int layout) {
        if (convertView == null) {
            convertView = activity.getLayoutInflater().inflate(layout, parent, false);
        }
        ((TextView) convertView).setText(DateFormats.formatRelativeDate(getDate(position).getTimeInMillis(), true));
        return convertView;
    }
}
