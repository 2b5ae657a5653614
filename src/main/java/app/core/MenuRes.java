/*
 * Two menu resource ids kept as constants, with no behaviour.
 */
package app.core;

/**
 * Menu resources.
 */
public final class MenuRes {
    public static final int order_menu = R.menu.order_menu;
    public static final int support_tickets = R.menu.support_tickets;
}
