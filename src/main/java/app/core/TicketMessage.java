/*
 * A plain mutable message record with public fields and no checks.
 */
package app.core;

/**
 * SupportTicket counts a message as unread when type is 2 and read is false.
 */
public class TicketMessage {
    public int id;
    public int type;
    public String text;
    public long timestamp;
    public boolean read;
}
