/*
 * Gathers layout resource ids as public static final ints for inflation, with no state or logic.
 * Some names are camelCase and some keep the snake_case resource name, so a field name does not
 * always match the layout it points to.
 */
package app.core;

/**
 * Layout resources, under the names the screens use.
 */
public final class LayoutRes {
    public static final int aboutLayout = R.layout.about_layout;
    /**
     * CityAdapter inflates addressItem for its city rows and hides the addressType view, so a
     * change to this layout also affects the city list.
     */
    public static final int addressItem = R.layout.address_item;
    public static final int calcPriceFragment = R.layout.calc_price_fragment;
    /**
     * CardAdapter inflates cardItem for both card rows and its add-card row and looks up checkBox,
     * titleText, rowText and rowIcon in it, so those ids must stay in the layout.
     */
    public static final int cardItem = R.layout.card_item;
    public static final int checkBoxRow = R.layout.check_box_row;
    public static final int choiceItem = R.layout.choice_item;
    /**
     * finishLocationRow, firstLocationRow, mainLocationRow, startLocationRow and stopLocationRow
     * are five separate layouts, and itemFirstLocation and itemLocation are two more; none is an
     * alias of another.
     */
    public static final int finishLocationRow = R.layout.finish_location_row;
    public static final int firstLocationRow = R.layout.first_location_row;
    public static final int fragmentAddressSearch = R.layout.fragment_address_search;
    public static final int fragmentOrder = R.layout.fragment_order;
    public static final int fragment_address = R.layout.fragment_address;
    public static final int fragment_asset_html = R.layout.fragment_asset_html;
    public static final int fragment_card_binding = R.layout.fragment_card_binding;
    public static final int fragment_current_order = R.layout.fragment_current_order;
    public static final int fragment_custom_position = R.layout.fragment_custom_position;
    public static final int fragment_device_registration = R.layout.fragment_device_registration;
    public static final int fragment_entrance = R.layout.fragment_entrance;
    public static final int fragment_html_text = R.layout.fragment_html_text;
    public static final int fragment_order_list = R.layout.fragment_order_list;
    public static final int fragment_phone_auth = R.layout.fragment_phone_auth;
    public static final int fragment_support_ticket = R.layout.fragment_support_ticket;
    public static final int fragment_support_tickets = R.layout.fragment_support_tickets;
    public static final int fragment_tariff = R.layout.fragment_tariff;
    public static final int fragment_time = R.layout.fragment_time;
    public static final int historyFragment = R.layout.history_fragment;
    /**
     * iconTextRow and itemIconText are distinct layouts despite their similar names.
     */
    public static final int iconTextRow = R.layout.icon_text_row;
    public static final int infoRow = R.layout.info_row;
    public static final int itemCost = R.layout.item_cost;
    public static final int itemFirstLocation = R.layout.item_first_location;
    public static final int itemIconText = R.layout.item_icon_text;
    public static final int itemListLayout = R.layout.item_list_layout;
    public static final int itemLocation = R.layout.item_location;
    public static final int itemStatus = R.layout.item_status;
    public static final int itemStatusEta = R.layout.item_status_eta;
    public static final int itemSummary = R.layout.item_summary;
    public static final int itemTariff = R.layout.item_tariff;
    /**
     * item_country and item_country_dropdown are separate layouts; nothing here decides which one
     * serves a view or its dropdown.
     */
    public static final int item_country = R.layout.item_country;
    public static final int item_country_dropdown = R.layout.item_country_dropdown;
    public static final int labelItem = R.layout.label_item;
    public static final int mainLocationRow = R.layout.main_location_row;
    public static final int menuItem = R.layout.menu_item;
    public static final int messageItem = R.layout.message_item;
    public static final int navigationLayout = R.layout.navigation_layout;
    public static final int orderDetailsFragment = R.layout.order_details_fragment;
    public static final int orderInfoRow = R.layout.order_info_row;
    public static final int plainFragment = R.layout.plain_fragment;
    public static final int routePointRow = R.layout.route_point_row;
    public static final int savedAddressLayout = R.layout.saved_address_layout;
    public static final int startLocationRow = R.layout.start_location_row;
    public static final int stopLocationRow = R.layout.stop_location_row;
    /**
     * SuggestionAdapter inflates suggestionItem and needs optionCheck to be a CheckBox and
     * optionCost a TextView.
     */
    public static final int suggestionItem = R.layout.suggestion_item;
    public static final int tariffRow = R.layout.tariff_row;
    public static final int threadItem = R.layout.thread_item;
    public static final int tripItem = R.layout.trip_item;
    public static final int variantItem = R.layout.variant_item;
}
