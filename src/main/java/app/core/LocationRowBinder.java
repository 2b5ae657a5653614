package app.core;

import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.braladex.taxiclient.utils.DrawableCache;

public class LocationRowBinder {
    /** Заполняет строку адреса: иконка, заголовок и детали. */
    public static void bind(View root, Address loc, boolean isFirst) {
        bindWithIds(root, loc, isFirst, R.id.title, R.id.details);
    }

    /** Версия с заданными id под заголовок и детали. Те же шаги: иконка, заголовок, вторая строка. */
    public static void bindWithIds(View root, Address loc, boolean isFirst,
                                   int titleId, int detailsId) {
        // The icon view is optional in the layout, but the title view must exist.
        ImageView icon = (ImageView) root.findViewById(R.id.ic);
        if (icon != null) {
            // The first route point gets its own icon, and both icons are tinted with the primary
            // color.
            Drawable d = DrawableCache.getTintedDrawable(
                    isFirst ? R.drawable.ic_location_first : R.drawable.ic_location,
                    root.getContext().getResources().getColor(R.color.color_primary));
            icon.setImageDrawable(d);
        }

        TextView title = (TextView) root.findViewById(titleId);
        // A null location hides the title and leaves the details view as it was.
        if (loc == null) {
            title.setVisibility(View.GONE);
            return;
        }
        title.setVisibility(View.VISIBLE);
        title.setText(loc.getTitle());

        String details = loc.getDetailsText();
        if (!TextUtils.isEmpty(details)) {
            // The details view is shown only when there is text, and hidden otherwise, so a
            // rebound row shows no earlier location's details.
            TextView detailsView = (TextView) root.findViewById(detailsId);
            detailsView.setText(details);
            detailsView.setVisibility(View.VISIBLE);
        } else {
            root.findViewById(detailsId).setVisibility(View.GONE);
        }
    }
}
