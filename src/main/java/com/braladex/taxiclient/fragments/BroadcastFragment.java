package com.braladex.taxiclient.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.fragment.app.Fragment;

import app.core2.AppContext;

public abstract class BroadcastFragment extends Fragment {

    /**
     * At most one receiver exists, registered on the app context. onDetach must remove it.
     */
    private BroadcastReceiver receiver;

    @Override
    public void onDetach() {
        // The null check lets onDetach run without any prior registration.
        if (receiver != null) {
            AppContext.getContext().unregisterReceiver(receiver);
            receiver = null;
        }
        super.onDetach();
    }

    public void registerReceiver(IntentFilter filter) {
        // Registering again replaces the old receiver instead of adding a second one.
        if (receiver != null) {
            AppContext.getContext().unregisterReceiver(receiver);
            receiver = null;
        }
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                onBroadcastReceived(intent);
            }
        };
        // Добавляем действие на изменение темы
        filter.addAction("com.braladex.taxiclient.ACTION_APP_THEME_CHANGED");
        AppContext.getContext().registerReceiver(receiver, filter);
    }

    /**
     * Ignores everything by default. The theme action is always in the filter, so subclasses
     * receive it.
     */
    protected void onBroadcastReceived(Intent intent) {

    }
}
