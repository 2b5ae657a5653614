/*
 * Lists the user's past trips and opens the detail screen for a tapped trip. History is requested
 * from the order manager only while no adapter exists. The "getHistory" response builds the
 * adapter, and later resumes reattach that same adapter and restore the list state saved in
 * onPause instead of fetching the history again.
 */
package com.braladex.taxiclient.fragments;

import android.os.Bundle;
import android.os.Parcelable;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import app.ui.adapter.TripAdapter;
import app.network.api.HistoryResponse;
import app.network.api.Response;
import app.core.LayoutRes;
import app.core.Order;
import app.core.StringRes;
import app.core.TaxiApp;
import app.core.ViewIds;
import com.braladex.taxiclient.utils.Navigator;

public class HistoryFragment extends BaseContentFragment implements AdapterView.OnItemClickListener {
    ListView historyList;
    TripAdapter historyAdapter;
    Parcelable listState;

    /**
     * Builds a fresh adapter over the response's orders and replaces the current one; runs for
     * every getHistory response that reaches this fragment.
     */
    private void showHistory(final HistoryResponse history) {
        historyAdapter = new TripAdapter(getActivity(), history.orders);
        historyList.setAdapter(historyAdapter);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Captured while the list still exists, so that onResume can restore it after reattaching
        // the adapter.
        listState = historyList.onSaveInstanceState();
    }

    @Override
    public void onResume() {
        super.onResume();
        // A null adapter means no history has arrived yet, so the list is filled later by
        // onResponse; otherwise the kept adapter and saved state are put back.
        if (historyAdapter == null) {
            // первый запуск
            TaxiApp.orderManager.requestHistory();
        } else {
            historyList.setAdapter(historyAdapter);
            if (listState != null) {
                historyList.onRestoreInstanceState(listState);
            }
        }
    }

    @Override
    protected ContentConfig createConfig() {
        ContentConfig cfg = new ContentConfig();
        cfg.layoutId = LayoutRes.historyFragment;
        cfg.titleId = StringRes.historyTitle;
        return cfg;
    }

    @Override
    protected void onContentInflated(View view) {
        super.onContentInflated(view);

        historyList = (ListView) view.findViewById(ViewIds.historyList);
        historyList.setOnItemClickListener(this);
    }

    @Override
    public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
        // A null trip for the tapped position is ignored.
        final Order order = historyAdapter.getTrip(position);
        if (order != null) {
            Navigator.openOrderDetail(order);
        }
    }

    @Override
    public void onResponse(final Response r) {
        super.onResponse(r);
        switch (r.getCommand()) {
            case "getHistory": {
                showHistory((HistoryResponse) r);
                break;
            }
        }
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }
}
