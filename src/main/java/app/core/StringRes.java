/*
 * Gathers string resource ids as public static final ints so screens can look up text through one
 * class; no state or logic lives here. Names mix camelCase and snake_case and follow the resource
 * name on the right exactly.
 */
package app.core;

/**
 * String resources, under the names the screens use.
 */
public final class StringRes {
    public static final int aboutText = R.string.aboutText;
    public static final int acquiringDescriptionTitle = R.string.acquiringDescriptionTitle;
    public static final int addressTitle = R.string.addressTitle;
    public static final int appName = R.string.appName;
    public static final int calcPriceTitle = R.string.calcPriceTitle;
    /**
     * car_on_site is a string id, while SoundRes.car_arrived is a separate sound id; nothing here
     * plays one with the other.
     */
    public static final int car_on_site = R.string.car_on_site;
    public static final int cashbackDescriptionTitle = R.string.cashbackDescriptionTitle;
    public static final int commentHint = R.string.commentHint;
    /**
     * defaultTheme is a string id, not a style id.
     */
    public static final int defaultTheme = R.string.defaultTheme;
    public static final int defaultTitle = R.string.defaultTitle;
    public static final int historyTitle = R.string.historyTitle;
    /**
     * The menu* strings share suffixes with the ic* drawables in DrawableRes, but nothing in these
     * classes pairs them; menuMultipleTrips has no ic* counterpart there.
     */
    public static final int menuAbout = R.string.menuAbout;
    public static final int menuBonus = R.string.menuBonus;
    public static final int menuCities = R.string.menuCities;
    public static final int menuDiscount = R.string.menuDiscount;
    public static final int menuExtended = R.string.menuExtended;
    public static final int menuFeedback = R.string.menuFeedback;
    public static final int menuMultipleTrips = R.string.menuMultipleTrips;
    public static final int menuOnline = R.string.menuOnline;
    public static final int menuOrder = R.string.menuOrder;
    public static final int menuPayment = R.string.menuPayment;
    public static final int menuPhone = R.string.menuPhone;
    public static final int menuPurchases = R.string.menuPurchases;
    public static final int menuShare = R.string.menuShare;
    public static final int menuTrips = R.string.menuTrips;
    public static final int orderDetailsTitle = R.string.orderDetailsTitle;
    public static final int plainTitle = R.string.plainTitle;
    /**
     * privacyUrl and siteUrl are ids of string resources, not the text itself, and turning them
     * into text needs a Context.
     */
    public static final int privacyUrl = R.string.privacyUrl;
    public static final int servicesHint = R.string.servicesHint;
    public static final int siteName = R.string.siteName;
    public static final int siteUrl = R.string.siteUrl;
    public static final int taxiListDescriptionTitle = R.string.taxiListDescriptionTitle;
    /**
     * titleAddressSearch, titleOrder and the title_* constants are strings separate from the
     * *Title ones above, such as addressTitle and historyTitle.
     */
    public static final int titleAddressSearch = R.string.titleAddressSearch;
    public static final int titleOrder = R.string.titleOrder;
    public static final int title_cards = R.string.title_cards;
    public static final int title_custom_position = R.string.title_custom_position;
    public static final int title_entrance = R.string.title_entrance;
    public static final int title_order_list = R.string.title_order_list;
    public static final int title_phone_registration = R.string.title_phone_registration;
    public static final int title_support_ticket = R.string.title_support_ticket;
    public static final int title_support_tickets = R.string.title_support_tickets;
    public static final int title_tariffs = R.string.title_tariffs;
    public static final int title_time = R.string.title_time;
}
