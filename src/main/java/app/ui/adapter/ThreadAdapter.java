/*
 * Lists support tickets as rows with an alternating background, last-update time, message count
 * and unread badge. getView reuses convertView and resets every part it may change, so a reused
 * row shows only the current ticket.
 */
package app.ui.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import app.core.AttrIds;
import app.core.ColorRes;
import app.core.DrawableRes;
import app.core.LayoutRes;
import app.core.SupportTicket;
import app.core.ViewIds;

import com.braladex.taxiclient.utils.ColorCache;
import com.braladex.taxiclient.utils.DateFormats;
import com.braladex.taxiclient.utils.DrawableCache;

import java.util.ArrayList;

public class ThreadAdapter extends BaseAdapter {
    final Activity activity;
    ArrayList<SupportTicket> threads;
    
    public ThreadAdapter(Context context, ArrayList<SupportTicket> threads) {
        activity = (Activity) context;
        this.threads = threads;
    }

    public SupportTicket getThread(int position){
        return threads.get(position);
    }

    @Override
    public int getCount() {
        return threads.size();
    }

    @Override
    public Object getItem(int i) {
        return threads.get(i);
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        SupportTicket thread = threads.get(position);
        if (convertView == null) {
            convertView = activity.getLayoutInflater().inflate(LayoutRes.threadItem, null);
        }
        
        Resources res = activity.getResources();
        TextView countView = (TextView)convertView.findViewById(ViewIds.countText);
        // Bound to the titleText view, but it shows the ticket's update time.
        TextView timeView = (TextView)convertView.findViewById(ViewIds.titleText);
        
        // Even positions get backgroundPrimary and odd ones backgroundSecondary: 0 primary, 1
        // secondary, 2 primary.
        convertView.setBackgroundColor(res.getColor((position % 2 == 0) ? ColorRes.backgroundPrimary : ColorRes.backgroundSecondary));
        timeView.setText(DateFormats.formatDateTime(thread.updatedAt));
        // The label is followed by the ticket's total message count, read and unread alike.
        countView.setText("Сообщений: " + thread.messages.size());
        
        TextView badgeView = (TextView)convertView.findViewById(ViewIds.badgeText);
        // Hidden first so a reused row does not keep an earlier ticket's badge; a count above zero
        // shows it again.
        badgeView.setVisibility(View.GONE);
        int unreadCount = thread.countUnread();
        if (unreadCount > 0){
            badgeView.setBackgroundDrawable(DrawableCache.getTintedDrawable(DrawableRes.badgeBackground, ColorCache.getColor(AttrIds.accentColor)));
            badgeView.setText(Integer.toString(unreadCount));
            badgeView.setTextColor(res.getColor(ColorRes.backgroundSecondary));
            badgeView.setVisibility(View.VISIBLE);
        }
        
        return convertView;
    }

}
