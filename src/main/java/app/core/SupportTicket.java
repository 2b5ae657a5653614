/*
 * Holds one support ticket: its id, its last update time and its message list. countUnread scans
 * the list on every call, so the count always follows the list's current content.
 */
package app.core;

import java.util.ArrayList;

public class SupportTicket {
    public ArrayList<TicketMessage> messages = new ArrayList<TicketMessage>();
    public long updatedAt;
    public int id;

    /**
     * Counts unread messages of type 2; an empty list gives 0.
     */
    public int countUnread() {
        int n = 0;
        for (int i = 0; i < messages.size(); i++) {
            TicketMessage message = messages.get(i);
            if (message.type == 2 && !message.read) {
                n++;
            }
        }
        return n;
    }
}
