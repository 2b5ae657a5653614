package com.braladex.taxiclient.fragments;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import app.core.TaxiService;
import app.core.TaxiApp;
import app.core.ViewIds;
import app.core.LayoutRes;
import app.ui.adapter.LabelAdapter;
import com.braladex.taxiclient.utils.Navigator;

import java.util.ArrayList;

// Список служб, у которых есть описание тарифов
public class ItemListFragment extends BaseContentFragment implements AdapterView.OnItemClickListener {

    /**
     * titleId and command come from the arguments read in onCreate. They stay 0 and null if reading
     * fails.
     */
    int titleId;

    String command;
    ListView listView;
    LabelAdapter adapter;

    @Override
    public void onResume() {
        super.onResume();

        // A missing command, or an empty filtered list, triggers a back press.
        if(command == null) {
            getActivity().onBackPressed();
        }
        // The filtered list is built once per instance. Later onResume calls reuse the adapter, so
        // services added afterwards are not shown.
        if(adapter == null) {
            ArrayList<TaxiService> list = new ArrayList<>();
            for (TaxiService service: TaxiApp.dataManager.getTaxiServices()) {
                if(service.hasTariffDescription) list.add(service);
            }
            if(list.size() == 0) getActivity().onBackPressed();

            adapter = new LabelAdapter(getActivity(), list);
        }

        listView.setAdapter(adapter);
    }

    @Override
    protected ContentConfig createConfig() {
        ContentConfig res = new ContentConfig();
        res.layoutId = LayoutRes.itemListLayout;
        res.titleId = titleId;
        return res;
    }

    @Override
    protected void onContentInflated(View res) {
        super.onContentInflated(res);

        listView = res.findViewById(ViewIds.itemList);
        listView.setOnItemClickListener(this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        TaxiService item = adapter.getLabel(position);
        // A position with no label is ignored.
        if(item == null) return;

        Navigator.openDescription(command, titleId, item.name, false);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Any failure reading the arguments is swallowed, leaving the defaults.
        try {
            Bundle bd = getArguments();
            titleId = bd.getInt("titleId");
            command = bd.getString("command", null);
        } catch (Exception ignore) {}
    }
}
