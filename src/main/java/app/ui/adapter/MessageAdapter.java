/*
 * Shows support-chat messages as bubbles and builds each row only once. The constructor creates
 * one ViewHolder per message present at that time. getView ignores convertView, fills a holder's
 * rowView on the first request and returns that same view for the position afterwards. Type 1
 * messages are right-aligned on a backgroundPrimary-tinted right bubble; every other type is
 * left-aligned on an accent-tinted left bubble.
 */
package app.ui.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.core.AttrIds;
import app.core.ColorRes;
import app.core.DrawableRes;
import app.core.LayoutRes;
import app.core.TicketMessage;
import app.core.ViewIds;

import app.core2.AppContext;

import com.braladex.taxiclient.utils.ColorCache;
import com.braladex.taxiclient.utils.DateFormats;

import java.util.ArrayList;

public class MessageAdapter extends BaseAdapter {
    
    final Activity activity;
    ArrayList<TicketMessage> messages;
    /**
     * One holder per position, sized to the message count at construction; getView indexes holders
     * and messages by the same position, so both lists must stay the same length.
     */
    ArrayList<ViewHolder> holders = new ArrayList<ViewHolder>();
    
    public MessageAdapter(Context context, ArrayList<TicketMessage> messages) {
        activity = (Activity) context;
        
        for (int i = 0; i < messages.size(); i++){
            holders.add(new ViewHolder());            
        }
        
        this.messages = messages;
    }

    @Override
    public int getCount() {
        return messages.size();
    }

    @Override
    public Object getItem(int i) {
        return messages.get(i);
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = holders.get(position);
        // A cached row is returned unchanged, so later edits to that message's text or type do not
        // reach the screen.
        if (holder.rowView != null) {
            return holder.rowView;
        }

        TicketMessage message = messages.get(position);

        holder.rowView = (RelativeLayout) activity.getLayoutInflater().inflate(LayoutRes.messageItem, null);

        TextView timeView = (TextView)holder.rowView.findViewById(ViewIds.timeText);
        TextView messageText = (TextView)holder.rowView.findViewById(ViewIds.messageText);
        LinearLayout bubbleLayout = (LinearLayout)holder.rowView.findViewById(ViewIds.messageBubble);

        timeView.setText(DateFormats.formatDateTime(message.timestamp));
        messageText.setText(message.text);

        Resources resources  = AppContext.getContext().getResources();
        if (message.type == 1){
            holder.rowView.setGravity(Gravity.RIGHT);
            bubbleLayout.setGravity(Gravity.RIGHT);
            
            int foreColor = resources.getColor(ColorRes.textPrimary);
            timeView.setTextColor(foreColor);
            messageText.setTextColor(foreColor);
            
            // mutate() gives this row its own drawable state, so the color filter set next does
            // not tint other bubbles loaded from the same resource.
            Drawable bubbleDrawable = AppContext.getContext().getResources().getDrawable(DrawableRes.bubbleRight).mutate();
            // MULTIPLY scales each bubble pixel by the color, so white areas take exactly the
            // backgroundPrimary color.
            bubbleDrawable.setColorFilter(new PorterDuffColorFilter(resources.getColor(ColorRes.backgroundPrimary), PorterDuff.Mode.MULTIPLY));
            bubbleLayout.setBackgroundDrawable(bubbleDrawable);
        } else {
            holder.rowView.setGravity(Gravity.LEFT);
            bubbleLayout.setGravity(Gravity.LEFT);
            
            int foreColor = resources.getColor(ColorRes.backgroundSecondary);
            timeView.setTextColor(foreColor);
            messageText.setTextColor(foreColor);

            Drawable bubbleDrawable = AppContext.getContext().getResources().getDrawable(DrawableRes.bubbleLeft).mutate();
            // The incoming bubble is tinted with the theme's accent color instead of a fixed
            // resource color.
            bubbleDrawable.setColorFilter(new PorterDuffColorFilter(ColorCache.getColor(AttrIds.accentColor), PorterDuff.Mode.MULTIPLY));
            bubbleLayout.setBackgroundDrawable(bubbleDrawable);
        }

        return holder.rowView;
    }

    class ViewHolder{
        RelativeLayout rowView;
    }
}
