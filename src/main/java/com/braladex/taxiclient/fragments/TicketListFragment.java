/*
 * Lists the session's support tickets and opens the ticket screen for a tapped one, or with id 0
 * from the add menu item to start a new ticket. The adapter is rebuilt from the session on each
 * resume and whenever status 11 is reported. The scroll position saved on pause is restored after
 * the rebuild on resume. The options menu is enabled in onCreate, and its add icon is tinted when
 * the menu is inflated.
 */
package com.braladex.taxiclient.fragments;

import android.os.Bundle;
import android.os.Parcelable;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.braladex.taxiclient.utils.DrawableCache;
import com.braladex.taxiclient.utils.Navigator;

import app.ui.adapter.ThreadAdapter;
import app.core.ColorRes;
import app.core.DrawableRes;
import app.core.LayoutRes;
import app.core.MenuRes;
import app.core.SupportTicket;
import app.core.StringRes;
import app.core.TaxiApp;
import app.core.ViewIds;

public class TicketListFragment extends BaseContentFragment implements
        AdapterView.OnItemClickListener {

    ThreadAdapter ticketAdapter;
    ListView ticketList;
    Parcelable listState;

    /**
     * A new adapter is built over the session's current ticket list on each call, which resets the
     * list's scroll.
     */
    private void loadTickets() {
        ticketAdapter = new ThreadAdapter(getActivity(), TaxiApp.session.getSupportTickets());
        ticketList.setAdapter(ticketAdapter);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == ViewIds.action_add_ticket) {
            // Id 0 makes the ticket screen treat the next send as a new ticket.
            Navigator.openSupportTicket(0);
            return true;
        }else {
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // Сохраняем позицию scroll перед уходом
        listState = ticketList.onSaveInstanceState();
    }

    @Override
    public void onResume() {
        super.onResume();
        loadTickets();
        // Restored after loadTickets so the position saved in onPause applies to the new adapter.
        if (listState != null)
            ticketList.onRestoreInstanceState(listState);
    }

    @Override
    protected ContentConfig createConfig() {
        ContentConfig config = new ContentConfig();
        config.layoutId = LayoutRes.fragment_support_tickets;
        config.titleId = StringRes.title_support_tickets;
        return config;
    }

    @Override
    protected void onContentInflated(View content) {
        super.onContentInflated(content);

        ticketList = content.findViewById(ViewIds.tickets_list);
        ticketList.setOnItemClickListener(this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
                            long id) {
        // A null thread for the position means the tap does nothing.
        SupportTicket thread = ticketAdapter.getThread(position);
        if (thread != null)
            Navigator.openSupportTicket(thread.id);
    }

    @Override
    public void onStatusChanged(int status) {
        super.onStatusChanged(status);
        // Status 11 reloads the list from the session.
        if (status == 11)
            loadTickets();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this call onCreateOptionsMenu is not invoked, and the add action would not
        // appear.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(MenuRes.support_tickets, menu);

        MenuItem item = menu.findItem(ViewIds.action_add_ticket);
        // The add icon is tinted with the menu icon color after the menu resource is inflated, so
        // the item exists when it is looked up.
        item.setIcon(DrawableCache.getTintedDrawable(DrawableRes.ic_add, getResources().getColor(ColorRes.menu_icon)));
    }
}
