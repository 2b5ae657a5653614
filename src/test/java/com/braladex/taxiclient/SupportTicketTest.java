/*
 * Tests of support tickets through the UI and the test server. The first creates a ticket from the
 * ticket list's toolbar and adds a second message after the activity is recreated. It then checks
 * that the list shows one ticket with both messages. The second adds a support reply on the server
 * and follows the unread mark from the drawer and the ticket list until the ticket is opened. The
 * third checks that blank and over-long messages are refused on the device. The helpers find the
 * drawer's support row, type and send a message, and flatten a list's rows into text.
 */
package com.braladex.taxiclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;
import android.view.Gravity;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;

import androidx.appcompat.widget.Toolbar;

import com.braladex.taxiclient.activities.MainActivity;
import com.braladex.taxiclient.fragments.SupportTicketFragment;
import com.braladex.taxiclient.fragments.TicketListFragment;
import com.braladex.taxiclient.utils.Navigator;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import app.core.TaxiApp;
import app.core.ViewIds;

public class SupportTicketTest extends AppTestBase {

    @Test
    public void newTicketFromListIsSentAndListed() {
        launch();
        register("+79130000081");
        openTickets();
        Toolbar toolbar = (Toolbar) activity.findViewById(R.id.toolbar);
        // The add action appears in the toolbar only after the ticket list has set up its menu, so
        // the test waits for it.
        waitUntil(() -> toolbar.getMenu().findItem(ViewIds.action_add_ticket) != null);
        toolbar.getMenu().performIdentifierAction(ViewIds.action_add_ticket, 0);
        waitUntil(() -> screen() instanceof SupportTicketFragment);
        send("Не приехала машина");
        // The message row shows only after the server has taken it and the update has brought it
        // back.
        waitUntil(() -> rows(ViewIds.messages_list).contains("Не приехала машина"));
        // A recreated screen keeps writing to the ticket it created.
        Bundle state = new Bundle();
        // The state is saved before the teardown, so the rebuilt activity below can restore the
        // open ticket screen from it.
        controller.saveInstanceState(state).pause().stop().destroy();
        controller = Robolectric.buildActivity(MainActivity.class, activity.getIntent()).setup(state);
        // The fields are replaced so that screen(), menu() and the helpers read the new activity.
        activity = controller.get();
        send("Жду ответа");
        waitUntil(() -> rows(ViewIds.messages_list).contains("Жду ответа"));

        openTickets();
        // "Сообщений: 2" in a row proves that both messages went into one ticket; a second ticket
        // would show one message each.
        waitUntil(() -> rows(ViewIds.tickets_list).contains("Сообщений: 2"));
        ListView tickets = (ListView) activity.findViewById(ViewIds.tickets_list);
        // The row view is passed as well as its position, for listeners that read the clicked
        // view.
        tickets.performItemClick(tickets.getAdapter().getView(0, null, tickets), 0, 0);
        waitUntil(() -> screen() instanceof SupportTicketFragment);
        waitUntil(() -> rows(ViewIds.messages_list).contains("Не приехала машина"));
        assertTrue(rows(ViewIds.messages_list).contains("Жду ответа"));
    }

    @Test
    public void supportReplyIsUnreadUntilTicketIsOpened() {
        launch();
        register("+79130000082");
        // The ticket is created straight through orderManager, and the update then brings it into
        // the session with its server id.
        TaxiApp.orderManager.sendSupportTicket("Верните деньги");
        TaxiApp.orderManager.requestUpdate();
        waitUntil(() -> TaxiApp.session.getSupportTickets().size() == 1);
        // The reply is filed as a support message, so it starts unread.
        server.addSupportReply(TaxiApp.session.getSupportTickets().get(0).id, "Деньги возвращены");
        TaxiApp.orderManager.requestUpdate();
        // The drawer row carries the unread count, 1, after the title.
        waitUntil(() -> menu().contains("Служба поддержки 1 "));

        openTickets();
        // The ticket row ends with its message count, 2, and its unread count, 1.
        assertTrue(rows(ViewIds.tickets_list).endsWith("Сообщений: 2 1 \n"));
        ListView tickets = (ListView) activity.findViewById(ViewIds.tickets_list);
        tickets.performItemClick(tickets.getAdapter().getView(0, null, tickets), 0, 0);
        waitUntil(() -> screen() instanceof SupportTicketFragment && rows(ViewIds.messages_list).contains("Деньги возвращены"));
        ListView messages = (ListView) activity.findViewById(ViewIds.messages_list);
        // The user's message on the right, the support's on the left.
        assertEquals(Gravity.RIGHT, gravity(messages, 0));
        assertEquals(Gravity.LEFT, gravity(messages, 1));
        // The read mark goes to the server after the ticket is opened, so the local count reaches
        // zero only later.
        waitUntil(() -> TaxiApp.session.countUnreadMessages() == 0);
        // With nothing unread, the count text is empty and the row ends just after the title.
        assertTrue(menu().contains("Служба поддержки \n"));
    }

    @Test
    public void blankAndTooLongMessagesAreNotSent() {
        launch();
        // No registration and no ticket of id 0 on the server: both refusals must happen on the
        // device.
        Navigator.openSupportTicket(0);
        waitUntil(() -> screen() instanceof SupportTicketFragment);
        EditText input = (EditText) activity.findViewById(ViewIds.message_input);
        send("   ");
        // A blank message leaves the input untouched, so it was not sent.
        assertEquals("   ", input.getText().toString());
        StringBuilder text = new StringBuilder();
        // 1025 characters, one more than the 1024 allowed.
        for (int i = 0; i < 1025; i++) {
            text.append('а');
        }
        send(text.toString());
        // Refused before sending: the input keeps the text, which a sent message would clear.
        assertEquals("Сообщение не должно превышать 1024 знака", ShadowToast.getTextOfLatestToast());
        assertEquals(1025, input.getText().length());
    }

    /**
     * Clicks every drawer row whose text starts with the support title; the row index from menu()
     * must match the adapter position.
     */
    private void openTickets() {
        ListView list = (ListView) activity.findViewById(ViewIds.navigationList);
        waitUntil(() -> menu().contains("Служба поддержки"));
        String[] rows = menu().split("\n");
        for (int i = 0; i < rows.length; i++) {
            if (rows[i].startsWith("Служба поддержки")) {
                list.performItemClick(list.getAdapter().getView(i, null, list), i, 0);
            }
        }
        waitUntil(() -> screen() instanceof TicketListFragment);
    }

    private void send(String text) {
        ((EditText) activity.findViewById(ViewIds.message_input)).setText(text);
        activity.findViewById(ViewIds.send_button).performClick();
    }

    /** The texts of the list's rows, one row a line. */
    private String rows(int listId) {
        ListView list = (ListView) activity.findViewById(listId);
        StringBuilder result = new StringBuilder();
        // Gives an empty string while the list or its adapter is missing, so a waitUntil on it
        // keeps polling instead of throwing.
        for (int i = 0; list != null && list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            result.append(texts(list.getAdapter().getView(i, null, list))).append('\n');
        }
        return result.toString();
    }

    private static int gravity(ListView list, int position) {
        // The row's root view must be a RelativeLayout; the mask keeps only the horizontal gravity
        // bits, so vertical flags do not affect the comparison.
        return ((RelativeLayout) list.getAdapter().getView(position, null, list)).getGravity() & Gravity.HORIZONTAL_GRAVITY_MASK;
    }
}
