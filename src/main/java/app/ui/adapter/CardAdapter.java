/*
 * Backs a list of bound cards with one extra row at the end for adding a card. getItem returns
 * null past the last card, and getView uses that null to choose the add-row form. Row taps and the
 * icon report to CardListener, and setSelected stores the current card and redraws so the check
 * mark follows it.
 */
package app.ui.adapter;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import app.core.CardBinding;
import app.core.DrawableRes;
import app.core.LayoutRes;
import app.core.ViewIds;

import java.util.List;

/**
 * The bound cards, the selected one marked, and a last row that adds a card.
 */
public class CardAdapter extends BaseAdapter {

    public interface CardListener {
        void onBindingCreated();

        void setSelectedCard(CardBinding card);

        void confirmDelete(CardBinding card);
    }

    final Activity activity;
    final List<CardBinding> cards;
    final CardListener listener;
    /**
     * Starts null, so no card is checked until setSelected is called; getView compares every card
     * with it through isSameBinding.
     */
    CardBinding selected;

    public CardAdapter(Activity activity, List<CardBinding> cards, CardListener listener) {
        this.activity = activity;
        this.cards = cards;
        this.listener = listener;
    }

    public void setSelected(CardBinding card) {
        selected = card;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        // The extra row always exists, so an empty card list still shows one row, the add row.
        return cards.size() + 1;
    }

    @Override
    public Object getItem(int i) {
        return i < cards.size() ? cards.get(i) : null;
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Views are recycled between the add row and card rows, so each branch below sets
        // visibility, text, icon and both click listeners again instead of relying on the inflated
        // state.
        if (convertView == null) {
            convertView = activity.getLayoutInflater().inflate(LayoutRes.cardItem, parent, false);
        }
        CompoundButton check = (CompoundButton) convertView.findViewById(ViewIds.checkBox);
        TextView titleText = (TextView) convertView.findViewById(ViewIds.titleText);
        TextView expiryText = (TextView) convertView.findViewById(ViewIds.rowText);
        ImageView icon = (ImageView) convertView.findViewById(ViewIds.rowIcon);
        final CardBinding card = (CardBinding) getItem(position);
        if (card == null) {
            check.setVisibility(View.GONE);
            expiryText.setVisibility(View.GONE);
            titleText.setText("Добавить карту");
            icon.setImageResource(DrawableRes.iconAdd);
            // Clears the delete listener that a recycled card row may have left, so tapping the
            // add row's icon does not delete a card.
            icon.setOnClickListener(null);
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onBindingCreated();
                }
            });
            return convertView;
        }
        check.setVisibility(View.VISIBLE);
        check.setChecked(card.isSameBinding(selected));
        expiryText.setVisibility(View.VISIBLE);
        expiryText.setText(card.expiryDate);
        titleText.setText(card.maskedPan);
        icon.setImageResource(DrawableRes.iconRemove);
        icon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.confirmDelete(card);
            }
        });
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.setSelectedCard(card);
            }
        });
        return convertView;
    }
}
