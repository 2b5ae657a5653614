/*
 * Shows selectable options with group name, title, cost, unit, icon and a checkbox, keeping their
 * checked state in a map shared with the caller. getView ties each checkbox to its option through
 * the view tag and one shared click listener. A click writes the new state into the map, unchecks
 * the other options of the same category when checking, and then invalidates the list so every row
 * redraws from the map.
 */
package app.ui.adapter;

import android.app.Activity;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import app.core.ItemStore;
import app.core.LayoutRes;
import app.core.TaxiApp;
import app.core.ViewIds;

import java.util.ArrayList;
import java.util.HashMap;

public class ChoiceAdapter extends BaseAdapter {
    final Activity activity;
    ArrayList<ItemStore.Item> choices;
    /**
     * Every displayed option needs an entry here, because getView unboxes the stored value into
     * setChecked.
     */
    HashMap<ItemStore.Item, Boolean> checkedStates;

    public ChoiceAdapter(Activity activity, ArrayList<ItemStore.Item> choices, HashMap<ItemStore.Item, Boolean> checkedStates){
        this.activity = activity;
        this.choices = choices;
        this.checkedStates = checkedStates;
    }

    @SuppressWarnings("deprecation")
    @Override
    public int getCount() {
        return choices.size();
    }

    @Override
    public Object getItem(int i) {
        return choices.get(i);
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }
    
    View.OnClickListener checkListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            CheckBox checkBox = (CheckBox)view;
            if (checkBox == null)
                return;
            
            // The tag set in getView tells which option this possibly recycled checkbox currently
            // shows.
            ItemStore.Item option = (ItemStore.Item)view.getTag();
            if (option == null)
                return;

            checkedStates.put(option, checkBox.isChecked());
            // For example, checking option A of category "size" sets option B of "size" to false;
            // unchecking changes only the clicked option, so a category can end up with nothing
            // checked.
            if (checkBox.isChecked()){
                // Only one option per category may stay checked
                for (ItemStore.Item oneOption : choices){
                    if (oneOption != option && TextUtils.equals(oneOption.category, option.category))
                        checkedStates.put(oneOption, false);
                }
            }
            // All visible rows are redrawn, so checkboxes of siblings cleared above pick up their
            // new false state from the map.
            notifyDataSetInvalidated();
        }
    };

    @SuppressWarnings("deprecation")
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ItemStore.Item option = choices.get(position);
        if (convertView == null) {
            convertView = activity.getLayoutInflater().inflate(LayoutRes.choiceItem, null);
        }

        TextView optionGroup = (TextView)convertView.findViewById(ViewIds.optionGroup);
        optionGroup.setText(option.groupName); // Название группы

        TextView optionName = (TextView)convertView.findViewById(ViewIds.optionName);
        optionName.setText(option.title);
        // An empty title collapses its view so the row does not keep a blank line.
        optionName.setVisibility(TextUtils.isEmpty(option.title) ? View.GONE : View.VISIBLE);

        TextView optionCost = (TextView)convertView.findViewById(ViewIds.optionCost);// Стоимость

        CheckBox checkBox = (CheckBox)convertView.findViewById(ViewIds.optionCheck);

        checkBox.setTag(option);

        // Сначала убираем обработчик, потом устанавливаем состояние, а затем назначаем
        checkBox.setOnClickListener(null);
        checkBox.setChecked(checkedStates.get(option));
        checkBox.setOnClickListener(checkListener);

        String optionRate = TaxiApp.session.formatCost(option.startTime);
        // Rank 3 hides the cost but keeps its space (INVISIBLE rather than GONE); rank 2 prefixes
        // "от" to the formatted startTime, and any other rank shows it plain.
        if (option.rank == 3) {
            optionCost.setVisibility(View.INVISIBLE);
        } else {
            optionCost.setVisibility(View.VISIBLE);
            if (option.rank == 2)
                optionRate = "от " + optionRate;
            optionCost.setText(optionRate);
        }

        // Единицы измерения
        TextView optionUnit = (TextView)convertView.findViewById(ViewIds.optionUnit);
        if (!TextUtils.isEmpty(option.unit)){
            optionUnit.setText(option.unit);
            optionUnit.setVisibility(View.VISIBLE);
        } else
            optionUnit.setVisibility(View.GONE);

        // Иконка
        TextView optionIcon = (TextView)convertView.findViewById(ViewIds.optionIcon);
        if (!TextUtils.isEmpty(option.icon)){
            optionIcon.setText(option.icon);
            optionIcon.setVisibility(View.VISIBLE);
        } else
            optionIcon.setVisibility(View.GONE);

        return convertView;
    }

}
