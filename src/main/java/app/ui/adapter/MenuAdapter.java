/*
 * Builds the side menu from current session and settings state and draws it as icon, title and
 * badge rows split by divider lines. rebuild clears the list and refills it in a fixed order, with
 * null entries standing for dividers; the constructor runs it, and the menu changes only when it
 * runs again. getView turns each null into a thin colored divider and each MenuEntry into a newly
 * inflated row, and getEntry returns the entry at a clicked position, which is null for a divider.
 */
package app.ui.adapter;

import android.app.Activity;
import android.content.res.Resources;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.core.AttrIds;
import app.core.Cashback;
import app.core.ColorRes;
import app.core.DrawableRes;
import app.core.LayoutRes;
import app.core.StringRes;
import app.core.TaxiApp;
import app.core.ViewIds;

import app.core2.AppContext;

import com.braladex.taxiclient.utils.ColorCache;
import com.braladex.taxiclient.utils.DrawableCache;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class MenuAdapter extends BaseAdapter {

    private ArrayList<MenuEntry> items = new ArrayList<MenuEntry>();

    /**
     * Held weakly, so the adapter does not keep the activity from being collected; getView returns
     * null once it is gone.
     */
    private WeakReference<Activity> activityRef;

    public MenuAdapter(Activity activity) {
        activityRef = new WeakReference<Activity>(activity);
        rebuild();
    }

    public void rebuild(){
        items.clear();
        // The order entry appears when there is no active trip, or when there are several trips.
        if (TaxiApp.session.getActiveTrip() == null || TaxiApp.session.hasMultipleTrips()){
            items.add(new MenuEntry(StringRes.menuOrder, DrawableRes.icOrder));
        }
        // At most one trips entry is added: the multiple-trips title when there are several, the
        // plain title when there are only some.
        if (TaxiApp.session.hasMultipleTrips()){
            items.add(new MenuEntry(StringRes.menuMultipleTrips, DrawableRes.icTrips));
        } else if (TaxiApp.session.hasTrips()){
            items.add(new MenuEntry(StringRes.menuTrips, DrawableRes.icTrips));
        }

        // With a phone number the menu gets phone, possibly extended and purchases entries;
        // without one it gets the online entry instead.
        if (TaxiApp.session.hasPhoneNumber()) {
            items.add(new MenuEntry(StringRes.menuPhone, DrawableRes.icPhone));
            if (TaxiApp.session.isSupportsExtended() && !TaxiApp.session.hasActiveTrip()) {
                items.add(new MenuEntry(StringRes.menuExtended, DrawableRes.icExtended));
            }

            if (TaxiApp.getSettings().purchasesEnabled){
                // The third argument is the badge count, so the unread message count appears as the
                // badge number.
                items.add(new MenuEntry(StringRes.menuPurchases, DrawableRes.icPurchases, TaxiApp.session.countUnreadMessages()));
            }
        } else {
            items.add(new MenuEntry(StringRes.menuOnline, DrawableRes.icOnline));
        }
        if (TaxiApp.session.getServicesWithPhone().size() > 0){
            items.add(new MenuEntry(StringRes.menuPayment, DrawableRes.icPayment));
        }

        items.add(null);     // Разделитель

        if (TaxiApp.session.hasDiscount){
            items.add(new MenuEntry(StringRes.menuDiscount, DrawableRes.icDiscount));
        }

        if (TaxiApp.session.hasBonus){
            String bonusTitle = AppContext.getContext().getResources().getString(StringRes.menuBonus);
            List<Cashback> cashBacks = TaxiApp.session.cashBackList;
            // The tab, a space and the formatted balance of the first cashback follow the bonus
            // title; with a null or empty list the title stands alone.
            if (cashBacks != null && cashBacks.size() != 0){
                bonusTitle += "\t " + TaxiApp.session.formatFare(cashBacks.get(0).balance);
            }
            items.add(new MenuEntry(StringRes.menuBonus, bonusTitle, DrawableRes.icBonus));
        }

        // Entries from settings go after discount and bonus, in the order settings lists them.
        for (MenuEntry menuItem : TaxiApp.getSettings().menuItems)
            items.add(menuItem);

        // The share entry gets its own divider before it and appears only when share text is set.
        if (!TextUtils.isEmpty(TaxiApp.getSettings().shareText)) {
            items.add(null);
            items.add(new MenuEntry(StringRes.menuShare, DrawableRes.icShare));
        }
        items.add(new MenuEntry(StringRes.menuCities, DrawableRes.icCities));
        items.add(new MenuEntry(StringRes.menuAbout, DrawableRes.icAbout));

        items.add(null);     // Разделитель
        items.add(new MenuEntry(StringRes.menuFeedback, DrawableRes.icFeedback));

        notifyDataSetChanged();
    }

    public MenuEntry getEntry(int position) {
        return items.get(position);
    }

    @Override
    public int getCount() {
        return items.size();
    }

    /**
     * Always null; callers read entries with getEntry instead.
     */
    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Activity activity = (activityRef != null) ? activityRef.get() : null;
        if (activity == null)
            return null;

        MenuEntry item = items.get(position);
        // A null entry becomes a full-width FrameLayout 2 dp tall filled with textPrimary, created
        // anew on each call.
        if (item == null){
            FrameLayout division = new FrameLayout(activity);
            division.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, TaxiApp.dpToPx(2.0F)));
            division.setBackgroundColor(ColorCache.getColor(ColorRes.textPrimary));
            return division;
        }

        // convertView is not reused, since a recycled view may be a divider frame rather than a
        // menu row.
        convertView = activity.getLayoutInflater().inflate(LayoutRes.menuItem, null);

        Resources resources = AppContext.getContext().getResources();        
        int iconColor = resources.getColor(ColorRes.textPrimary);
        // Находим изображение
        ImageView menuImage = (ImageView) convertView.findViewById(ViewIds.menuIcon);
        TextView menuText = (TextView) convertView.findViewById(ViewIds.menuText);
        TextView menuBadge = (TextView) convertView.findViewById(ViewIds.badgeText);
        menuText.setTextColor(iconColor);
        menuBadge.setTextColor(iconColor);
        menuBadge.setVisibility(View.GONE);

        // Only a nonzero count shows the badge, drawn on an accent-tinted background with
        // backgroundSecondary text.
        if (item.badgeCount != 0){
            menuBadge.setBackgroundDrawable(DrawableCache.getTintedDrawable(DrawableRes.badgeBackground, ColorCache.getColor(AttrIds.accentColor)));
            menuBadge.setText(Integer.toString(item.badgeCount));
            menuBadge.setTextColor(resources.getColor(ColorRes.backgroundSecondary));
            menuBadge.setVisibility(View.VISIBLE);
        }

        // Устанавливаем изображение
        menuImage.setImageDrawable(DrawableCache.getTintedDrawable(item.iconRes, iconColor));

        // Устанавливаем текст элемента
        if (TextUtils.isEmpty(item.title))
            menuText.setText(item.titleRes);
        else
            menuText.setText(item.title);

        return convertView;
    }

    /**
     * Data for one menu row; no constructor sets fragmentClass, so it stays null unless assigned
     * directly.
     */
    public static class MenuEntry{
        public int iconRes;
        public int titleRes;
        public int badgeCount;
        public String title;
        public Class<? extends Fragment> fragmentClass;

        public MenuEntry(int titleRes, int iconRes){
            this.iconRes = iconRes;
            this.titleRes = titleRes;
            this.badgeCount = 0;
        }

        /**
         * Takes a ready-made title, which getView shows instead of titleRes; rebuild uses it for
         * the bonus entry with its balance.
         */
        public MenuEntry(int titleRes, String titleStr, int iconRes){
            this.iconRes = iconRes;
            this.titleRes = titleRes;
            this.badgeCount = 0;
            this.title = titleStr;
        }

        public MenuEntry(int titleRes, int iconRes, int badgeCount){
            this.iconRes = iconRes;
            this.titleRes = titleRes;
            this.badgeCount = badgeCount;
        }
    }
}
