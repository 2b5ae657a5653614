package app.core;

/**
 * Menu resources.
 */
public final class MenuRes {
    public static final int support_tickets = R.menu.support_tickets;
}
