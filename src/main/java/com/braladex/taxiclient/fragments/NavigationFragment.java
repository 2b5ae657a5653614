/*
 * Shows the menu list and reports taps to the host activity, which must implement
 * OnItemSelectedListener or onAttach throws. It registers for the theme-changed broadcast, which
 * redraws the list, and rebuilds the menu entries on certain status codes. The adapter is created
 * in onCreateView, and both handlers use it.
 */
package com.braladex.taxiclient.fragments;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import app.core.LayoutRes;
import app.core.ViewIds;
import app.ui.adapter.MenuAdapter;

// Вывод меню
public class NavigationFragment extends BaseListenerFragment {

    /**
     * Слушатель выбора пункта
     */
    public interface OnItemSelectedListener {
        void onItemSelected(MenuAdapter.MenuEntry item);
    }

    /**
     * Set in onAttach and cleared in onDetach; the click handler checks for null, so clicks after onDetach
     * notify nobody.
     */
    private OnItemSelectedListener listener = null;
    private MenuAdapter adapter;
    private ListView listView;

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    @Override
    protected void onBroadcastReceived(Intent intent) {
        String action = intent.getAction();
        // Only the theme-changed action is handled; the entries are kept and only redrawn.
        switch (action) {
            case "com.braladex.taxiclient.ACTION_APP_THEME_CHANGED":
                adapter.notifyDataSetChanged();
                break;
        }
    }

    @Override
    public void onStatusChanged(int state) {
        super.onStatusChanged(state);
        // The menu is rebuilt only for these five status codes; any other code leaves it
        // unchanged.
        if(state == 1 || state == 8 || state == 11 || state == 3 || state == 4) {
            adapter.rebuild();
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if(activity instanceof OnItemSelectedListener) {
            listener = (OnItemSelectedListener)activity;

            // Подписываемся на изменение темы
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.braladex.taxiclient.ACTION_APP_THEME_CHANGED");
            // registerReceiver adds this same action again before registering.
            registerReceiver(filter);

        } else throw new IllegalStateException("Activity must implement fragment's callbacks.");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A new adapter is made on each view creation, replacing the one the broadcast and status
        // handlers used before.
        adapter = new MenuAdapter(getActivity());

        View res = inflater.inflate(LayoutRes.navigationLayout, container, false);

        listView = res.findViewById(ViewIds.navigationList);

        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The tapped row is marked checked even with no listener attached; the entry is
                // passed on only while a listener is set.
                listView.setItemChecked(position, true);
                if(listener != null) {
                    MenuAdapter.MenuEntry item = adapter.getEntry(position);
                    listener.onItemSelected(item);
                }
            }
        });

        return res;
    }
}
