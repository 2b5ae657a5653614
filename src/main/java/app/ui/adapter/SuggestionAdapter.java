/*
 * Shows each offered option as a checkbox row with its cost and keeps OrderState.extras in step
 * with the boxes. The checked state is read from extras when a row is drawn and written back when
 * the user taps. One shared listener serves every row and finds its option through the view tag.
 */
package app.ui.adapter;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import app.core.ItemStore;
import app.core.LayoutRes;
import app.core.OrderState;
import app.core.TaxiApp;
import app.core.ViewIds;

import java.util.ArrayList;

/**
 * The wishes (extra services) that the order's offers hold. Ticking a row puts the option into
 * the order's extras, unticking takes it out.
 */
public class SuggestionAdapter extends BaseAdapter {

    final Activity activity;
    final OrderState orderState;
    /**
     * Replaced by orderState.offers.options when offers exist, and that is the same list object,
     * not a copy; otherwise it stays empty.
     */
    ArrayList<ItemStore.Option> options = new ArrayList<>();

    public SuggestionAdapter(Activity activity, OrderState orderState) {
        this.activity = activity;
        this.orderState = orderState;
        if (orderState.offers != null)
            options = orderState.offers.options;
    }

    View.OnClickListener checkListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            ItemStore.Option option = (ItemStore.Option) view.getTag();
            // isChecked already holds the new state when onClick runs, since a CheckBox toggles
            // before calling its listener. extras is keyed by option.key(), so ticking twice
            // replaces the entry instead of adding a second one.
            if (((CheckBox) view).isChecked())
                orderState.extras.put(option.key(), option.toOrderLine(1));
            else
                orderState.extras.remove(option.key());
        }
    };

    @Override
    public int getCount() {
        return options.size();
    }

    @Override
    public Object getItem(int i) {
        return options.get(i);
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ItemStore.Option option = options.get(position);
        if (convertView == null) {
            convertView = activity.getLayoutInflater().inflate(LayoutRes.suggestionItem, null);
        }
        CheckBox checkBox = (CheckBox) convertView.findViewById(ViewIds.optionCheck);
        checkBox.setText(option.name);
        checkBox.setTag(option);
        // setChecked does not fire the click listener, so redrawing a recycled row never changes
        // extras.
        checkBox.setChecked(orderState.extras.containsKey(option.key()));
        checkBox.setOnClickListener(checkListener);
        ((TextView) convertView.findViewById(ViewIds.optionCost)).setText(TaxiApp.session.formatCost(option.cost));
        return convertView;
    }
}
