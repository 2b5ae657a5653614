/*
 * Shows orders in a ListView backed by ItemAdapter and redraws the list whenever an "update"
 * response reaches onResponse. onContentInflated creates both the list and the adapter, so it must
 * run before onPause, onResume, onResponse or a row tap use them. onPause and onResume carry the
 * list's scroll state across a pause. onResume also clears the session's active trip, so a trip is
 * active only after a row tap sets it.
 */
package com.braladex.taxiclient.fragments;

import android.os.Bundle;
import android.os.Parcelable;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import app.core.LayoutRes;
import app.core.Order;
import app.core.StringRes;
import app.core.TaxiApp;
import app.core.ViewIds;
import app.network.api.Response;
import app.ui.adapter.ItemAdapter;
import com.braladex.taxiclient.utils.Navigator;

/**
 * Lists orders from ItemAdapter. Tapping a row makes that order the session's active trip and
 * opens the current-order screen.
 */
public class OrderListFragment extends BaseContentFragment implements AdapterView.OnItemClickListener {

    /**
     * Set in onContentInflated. Every other method here uses it without a check, so that call must
     * come first.
     */
    ListView listView;
    ItemAdapter adapter;
    /**
     * Holds whatever ListView.onSaveInstanceState returned. Each pause replaces it.
     */
    Parcelable listState;


    /**
     * Reloads the adapter's data, then invalidates the list so rows already on screen are redrawn
     * as well.
     */
    private void refreshList() {

        adapter.refresh();
        listView.invalidateViews();
    }

    @Override
    public void onPause() {

        super.onPause();
        // Saves the list's view state, such as scroll position, so onResume can restore it later.
        listState = listView.onSaveInstanceState();
    }

    @Override
    public void onResume() {

        super.onResume();

        // This is null until onPause has run once, so on first show the list keeps its default
        // position.
        if (null != listState) {
            listView.onRestoreInstanceState(listState);
        }
        // Every onResume clears the active trip. onItemClick sets it again just before navigating.
        TaxiApp.session.setActiveTrip(null);
    }

    @Override
    protected ContentConfig createConfig() {
        ContentConfig config = new ContentConfig();
        config.layoutId = LayoutRes.fragment_order_list;
        config.titleId = StringRes.title_order_list;
        return config;
    }

    @Override
    protected void onContentInflated(View parentView) {

        super.onContentInflated(parentView);

        listView = parentView.findViewById(ViewIds.order_list);
        adapter = new ItemAdapter(getActivity());
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
    }

    @Override
    public void onResponse(Response message) {

        // The base class handles every message first. This switch only adds the list refresh.
        super.onResponse(message);
        switch (message.getCommand()) {

            // Only "update" messages refresh the list. Other commands are ignored here.
            case "update":
                refreshList();
                break;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        // The clicked position goes straight to ItemAdapter.getOrder. The trip is stored before
        // openCurrentOrder runs, and onResume clears it again when this list shows once more.
        Order item = adapter.getOrder(position);
        TaxiApp.session.setActiveTrip(item);
        Navigator.openCurrentOrder();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        // Adds nothing to the inherited onCreate. savedInstanceState is only passed on.
        super.onCreate(savedInstanceState);
    }
}
