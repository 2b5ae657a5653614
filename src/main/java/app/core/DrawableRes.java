/*
 * Gathers drawable resource ids as public static final ints, with no state or methods. Field names
 * are camelCase or snake_case and often differ from the resource name on the right, so trace a
 * resource by its right-hand side.
 */
package app.core;

/**
 * Drawable resources, under the names the screens use.
 */
public final class DrawableRes {
    public static final int badgeBackground = R.drawable.badge_background;
    public static final int bubbleLeft = R.drawable.bubble_left;
    public static final int bubbleRight = R.drawable.bubble_right;
    public static final int current_order_pin = R.drawable.current_order_pin;
    /**
     * Each flag constant is a separate drawable, one per country; nothing in this class selects
     * among them.
     */
    public static final int flag_belarus = R.drawable.flag_belarus;
    public static final int flag_kazakhstan = R.drawable.flag_kazakhstan;
    public static final int flag_moldova = R.drawable.flag_moldova;
    public static final int flag_russia = R.drawable.flag_russia;
    public static final int flag_ukraine = R.drawable.flag_ukraine;
    /**
     * The ic* names here and the menu* strings in StringRes share suffixes such as About, Bonus
     * and Trips, but the pairing is by name only; nothing in these classes links an icon to its
     * string.
     */
    public static final int icAbout = R.drawable.ic_about;
    public static final int icBonus = R.drawable.ic_bonus;
    public static final int icCar = R.drawable.ic_car;
    public static final int icCash = R.drawable.ic_cash;
    public static final int icCashless = R.drawable.ic_cashless;
    public static final int icCities = R.drawable.ic_cities;
    public static final int icCollapse = R.drawable.ic_collapse;
    public static final int icDiscount = R.drawable.ic_discount;
    public static final int icExpand = R.drawable.ic_expand;
    public static final int icExtended = R.drawable.ic_extended;
    public static final int icFeedback = R.drawable.ic_feedback;
    public static final int icMore = R.drawable.ic_more;
    public static final int icOnline = R.drawable.ic_online;
    public static final int icOrder = R.drawable.ic_order;
    public static final int icPayment = R.drawable.ic_payment;
    public static final int icPhone = R.drawable.ic_phone;
    public static final int icPurchases = R.drawable.ic_purchases;
    public static final int icServices = R.drawable.ic_services;
    public static final int icShare = R.drawable.ic_share;
    public static final int icSum = R.drawable.ic_sum;
    public static final int icSummary = R.drawable.ic_summary;
    public static final int icTrips = R.drawable.ic_trips;
    /**
     * ic_add and iconAdd point at different drawables, as do ic_address and iconAddress, icBonus
     * and iconBonus, and icCash and iconCash; choose by the resource name on the right, not by the
     * meaning of the field name.
     */
    public static final int ic_add = R.drawable.ic_add;
    public static final int ic_address = R.drawable.ic_address;
    public static final int ic_send = R.drawable.ic_send;
    /**
     * CardAdapter uses iconAdd on its add-card row and iconRemove as the delete button on each
     * card row.
     */
    public static final int iconAdd = R.drawable.icon_add;
    public static final int iconAddress = R.drawable.icon_address;
    public static final int iconBack = R.drawable.icon_back;
    public static final int iconBonus = R.drawable.icon_bonus;
    public static final int iconCard = R.drawable.icon_card;
    public static final int iconCash = R.drawable.icon_cash;
    public static final int iconClear = R.drawable.icon_clear;
    public static final int iconComment = R.drawable.icon_comment;
    public static final int iconHouse = R.drawable.icon_house;
    public static final int iconRemove = R.drawable.icon_remove;
    public static final int iconTariffStatus = R.drawable.icon_tariff_status;
    public static final int iconTime = R.drawable.icon_time;
    /**
     * The marker* constants are distinct drawables; markerMinutes and markerMinutesSoon are two
     * ids, and which one a screen shows is decided outside this class.
     */
    public static final int markerCar = R.drawable.marker_car;
    public static final int markerDestination = R.drawable.marker_destination;
    public static final int markerMinutes = R.drawable.marker_minutes;
    public static final int markerMinutesSoon = R.drawable.marker_minutes_soon;
    public static final int markerStart = R.drawable.marker_start;
    public static final int notificationLargeIcon = R.drawable.notification_large_icon;
    public static final int notificationSmallIcon = R.drawable.notification_small_icon;
    public static final int orderInfoIcon = R.drawable.order_info_icon;
    public static final int panelBackground = R.drawable.panel_background;
    public static final int pulseCenter = R.drawable.pulse_center;
    public static final int pulseRing = R.drawable.pulse_ring;
    public static final int servicesIcon = R.drawable.services_icon;
    public static final int tariffDefault = R.drawable.tariff_default;
    public static final int timeIcon = R.drawable.time_icon;
    /**
     * variantBackground and variantBackgroundSelected are separate drawables, so code that
     * switches a row between them must set the id itself.
     */
    public static final int variantBackground = R.drawable.variant_background;
    public static final int variantBackgroundSelected = R.drawable.variant_background_selected;
}
