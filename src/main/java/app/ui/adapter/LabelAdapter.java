/*
 * Lists TaxiService entries by name only, reusing convertView and setting the title text on each
 * call; getLabel and getItem both return the service at a position.
 */
package app.ui.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import app.core.LayoutRes;
import app.core.TaxiService;
import app.core.ViewIds;

import java.util.List;

public class LabelAdapter extends BaseAdapter {

    final Activity activity;
    List<TaxiService> labels;

    public LabelAdapter(Context context, List<TaxiService> labels) {
        // The context must be an Activity, since getView inflates rows through it; any other
        // context fails this cast.
        activity = (Activity) context;

        this.labels = labels;
    }

    public TaxiService getLabel(int position){
        return labels.get(position);
    }

    @Override
    public int getCount() {
        return labels.size();
    }

    @Override
    public Object getItem(int i) {
        return labels.get(i);
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TaxiService label = labels.get(position);
        if (convertView == null) {
            convertView = activity.getLayoutInflater().inflate(LayoutRes.labelItem, null);
        }

        TextView titleText = (TextView)convertView.findViewById(ViewIds.titleText);
        titleText.setText(label.name);

        return convertView;
    }
}
