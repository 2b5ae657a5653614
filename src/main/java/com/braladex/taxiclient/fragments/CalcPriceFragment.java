/*
 * Builds the order-pricing screen from the session's order: a pickup row, stop rows, comment,
 * pickup time, an optional payment row, then either priced tariff rows or a status message. All
 * order data lives in TaxiApp.session's order, and refreshView clears and rebuilds every row from
 * it on each call. priceState tracks the price request: recalculate sends a request only from None
 * and moves to Calculating, status 6 sets Ok, and a "getPrice" error sets Fail. Listeners that
 * edit the order reset the state to None, so the next recalculate, direct or from onResume,
 * requests a fresh price. The state is saved in and restored from the instance-state bundle.
 */
package com.braladex.taxiclient.fragments;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.util.ArrayList;
import java.util.List;

import app.core.Address;
import app.core.ColorRes;
import app.core.DrawableRes;
import app.core.ItemStore;
import app.core.LayoutRes;
import app.core.LocationRowBinder;
import app.core.OrderState;
import app.core.StringRes;
import app.core.TaxiApp;
import app.core.ViewIds;
import app.core2.AppContext;
import app.network.api.ErrorInfo;
import app.util.AppUtils;
import com.braladex.taxiclient.utils.DrawableCache;
import com.braladex.taxiclient.utils.Navigator;
import com.braladex.taxiclient.utils.ThemeUtils;

public class CalcPriceFragment extends BaseContentFragment {

    /**
     * Lifecycle of the price request; only None makes recalculate send a new request.
     */
    enum CalcPriceState {
        None,
        Calculating,
        Ok,
        Fail
    }

    LinearLayout itemsContainer;
    TextView statusText;
    TextView orderButton;
    View progressLayout;

    /**
     * Starts at None so the first onResume requests a price; restoreState may replace it after
     * recreation.
     */
    CalcPriceState priceState = CalcPriceState.None;

    // ========== ОБРАБОТЧИКИ СОБЫТИЙ ==========

    // Добавление остановки
    View.OnClickListener addStopListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Passes the current stop count, the position just past the last stop; with two stops
            // it passes 2. The button's tag is not read here.
            Navigator.openToAddress(TaxiApp.session.getOrCreateSession().segments.size());
        }
    };

    // Клик по элементу маршрута
    View.OnClickListener itemClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The tag is the stop's position, set in refreshView when the row was built.
            Integer index = (Integer)v.getTag();
            OrderState order = TaxiApp.session.getOrCreateSession();

            // Ignores a tag that no longer points inside the stop list.
            if (index >= order.segments.size())
                return;

            Address segment = order.segments.get(index);

            // Street-only stops go to openToAddressMap; all others go to openToAddress with the
            // same index.
            if (segment.isStreetOnly())
                Navigator.openToAddressMap(index);
            else
                Navigator.openToAddress(index);
        }
    };

    // Удаление остановки
    View.OnClickListener removeStopListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int index = (Integer)v.getTag();
            OrderState order = TaxiApp.session.getOrCreateSession();

            if (index > order.segments.size() - 1)
                return;

            // Shifts each later stop one slot left, then drops the now-duplicated last entry.
            // Removing index 0 from [A,B,C] gives [B,C,C] and then [B,C].
            for (int i = index; i < order.segments.size() - 1; i++)
                order.segments.set(i, order.segments.get(i + 1));
            order.segments.remove(order.segments.size() - 1);

            // Resetting to None is what lets recalculate send a new request; from Ok or Fail it
            // would only redraw.
            priceState = CalcPriceState.None;
            recalculate();
        }
    };

    // Клик по адресу подачи
    View.OnClickListener pickupClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            OrderState order = TaxiApp.session.getOrCreateSession();
            if (order.mainSegment.isStreetOnly()) {
                Navigator.openFromAddressMap(false);
            } else {
                Navigator.openFromAddress(null, false);
            }
        }
    };

    // Клик по строке «Тариф»
    View.OnClickListener tariffClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Navigator.openChoiceTariff();
        }
    };

    // CheckBox применить/отменить
    View.OnClickListener checkBoxListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            CheckBox checkBox = (CheckBox)v;
            // The box has already toggled itself when this runs, so a flag that matches its new
            // state means nothing to do. Otherwise the flag is flipped to match. No new request is
            // sent: refreshView just redraws, and getEffectivePrice reads this flag.
            if (TaxiApp.session.getOrCreateSession().active == checkBox.isChecked())
                return;
            TaxiApp.session.getOrCreateSession().active = !TaxiApp.session.getOrCreateSession().active;
            refreshView();
        }
    };

    // Клик по строке «Время подачи»
    View.OnClickListener timeClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            OrderState order = TaxiApp.session.getOrCreateSession();
            // The list dialog needs loaded offers and shared times. While offers are null, for
            // example during a calculation, the general time chooser opens.
            if (order.offers != null && order.getCommonTimes() != null) {
                showTimeDialog();
            } else {
                Navigator.openChoiceReqTime();
            }
        }
    };

    // Клик «Комментарий к заказу»
    View.OnClickListener commentClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Editing the comment resets the state, so onResume requests a new price on return.
            priceState = CalcPriceState.None;
            Navigator.openComment();
        }
    };

    @Override
    protected ContentConfig createConfig() {
        ContentConfig config = new ContentConfig();
        config.layoutId = LayoutRes.calcPriceFragment;
        config.titleId = StringRes.calcPriceTitle;
        config.showBack = false;
        return config;
    }

    @Override
    protected void onContentInflated(View rootView) {
        super.onContentInflated(rootView);
        itemsContainer = (LinearLayout)rootView.findViewById(ViewIds.itemsContainer);
        statusText = (TextView)rootView.findViewById(ViewIds.statusText);
        progressLayout =  (LinearLayout)rootView.findViewById(ViewIds.progressLayout);

        orderButton = (TextView) rootView.findViewById(ViewIds.orderButton);
        ThemeUtils.applyTintBackground(orderButton);
        orderButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitOrder();
            }
        });
        // Runs after the views are bound, so a redirect below still leaves them initialised.
        OrderState order = TaxiApp.session.getOrCreateSession();

        // An order that cannot be submitted sends the user to pickup entry and skips refreshView.
        if (!order.canSubmit()) {
            Navigator.openFromAddress(null, true);
            return;
        }
        // Unless settings skip the destination, an incomplete order gets a blank destination at
        // position 0 with the pickup's city. Its selected flag makes refreshView show an empty
        // field with a hint and hide that row's add-stop button.
        if (!order.isSegmentsComplete()) {
            if (!TaxiApp.getSettings().skipDestination) {
                Address segment = new Address();
                segment.cityInfo = order.mainSegment.cityInfo.copy();
                segment.selected = true;
                order.setSegment(segment, 0);
            }
        }

        refreshView();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // The key must match the one read in restoreState.
        savedInstanceState.putSerializable("calcPriceState",priceState);
        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        restoreState(savedInstanceState);
    }

    private void restoreState(Bundle savedInstanceState) {
        try {
            // On first creation the bundle is null, so this call throws NullPointerException. The
            // catch swallows it and priceState keeps its initial None. A missing key returns null,
            // which is also mapped to None.
            priceState = (CalcPriceState) savedInstanceState.getSerializable("calcPriceState");
            if (priceState==null)
                priceState = CalcPriceState.None;
        }
        catch (Exception ignored) {

        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // An active trip redirects away. Otherwise recalculate requests only when the state is
        // None, so returning after Ok or Fail just redraws.
        if (TaxiApp.session.hasActiveTrip()) {
            Navigator.openCurrentOrder();
        }
        else {
            recalculate();
        }
    }

    private void recalculate() {
        if (priceState == CalcPriceState.None) {
            // Clears old offers before requesting. Until new ones arrive, the time row uses the
            // general chooser and addVariantViews adds nothing.
            TaxiApp.session.getOrCreateSession().offers = null;
            TaxiApp.orderManager.requestPrice(TaxiApp.session.getOrCreateSession());

            priceState = CalcPriceState.Calculating;
        }

        // Redraws in every state, so the Calculating message appears at once.
        refreshView();
    }

    private void submitOrder() {
        // Without a phone number the order is not sent and registration handling takes over. After
        // sending, requestUpdate is also called and the view redrawn.
        if (TaxiApp.session.hasPhoneNumber()) {
            TaxiApp.orderManager.sendOrder(TaxiApp.session.getOrCreateSession());
            TaxiApp.orderManager.requestUpdate();
            refreshView();
        }
        else {
            TaxiApp.onRegistrationChanged();
        }
    }

    @Override
    public void onStatusChanged(int status) {
        super.onStatusChanged(status);

        // Status codes other than 4, 6, 7 and 8 are ignored here. Codes 4 and 8 redirect only when
        // a trip is active. Code 7 opens the orders list when several trips exist, otherwise the
        // single order.
        switch (status) {
            case 4:
            case 8:
                if (TaxiApp.session.hasActiveTrip())
                    Navigator.openCurrentOrder();
                break;

            case 6:
                refreshView();
                priceState = CalcPriceState.Ok;
                break;

            case 7:
                if (TaxiApp.session.hasMultipleTrips())
                    Navigator.openCurrentOrders();
                else
                    Navigator.openCurrentOrder();
                break;
        }
    }

    @Override
    public void onError(ErrorInfo error) {
        super.onError(error);

        // Only the "getPrice" code is handled here. Fail makes an invalid order show the
        // dispatcher message in place of the calculating text.
        switch (error.code) {
            case "getPrice":
                priceState = CalcPriceState.Fail;
                refreshView();
                break;
        }
    }

    // ========== ОБНОВЛЕНИЕ UI ==========

    private void refreshView() {
        // Rows are added in a fixed order: pickup, stops, comment, time, payment, then an optional
        // cashback checkbox and the tariffs, or the status text.
        final OrderState order = TaxiApp.session.getOrCreateSession();

        // Same guard as in onContentInflated, so nothing is drawn for an order that cannot be
        // submitted.
        if (!order.canSubmit())
            return;

        LayoutInflater inflater = (LayoutInflater) getContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Clearing first keeps repeated calls from duplicating rows.
        itemsContainer.removeAllViews();

        // Главный сегмент
        View line = inflater.inflate(LayoutRes.mainLocationRow, null);
        line.setOnClickListener(pickupClickListener);
        LocationRowBinder.bind(line, order.mainSegment, true);
        itemsContainer.addView(line);

        // Доп. остановки
        for (int i = 0; i < order.segments.size(); i++) {
            line = inflater.inflate(LayoutRes.stopLocationRow, null);
            line.setOnClickListener(itemClickListener);
            // The index tag is read back by itemClickListener.
            line.setTag(i);

            Address segment = order.segments.get(i);
            LocationRowBinder.bind(line, segment, false);
            // A selected stop shows an empty field with a hint in place of its bound address.
            if (segment.selected) {
                TextView addressTextView = (TextView) line.findViewById(ViewIds.addressText);
                addressTextView.setText("");
                addressTextView.setHint("Введите адрес назначения");
            }

            View button = line.findViewById(ViewIds.addStopButton);
            button.setTag(i);
            // The add-stop button shows only on the last row, while there are fewer than 4 stops
            // and that row is not a blank selected one. With 3 filled stops it shows on row 2;
            // with 4 stops it shows nowhere.
            button.setVisibility(i == order.segments.size() - 1
                    && order.segments.size() < 4
                    && !segment.selected ? View.VISIBLE : View.GONE);
            button.setOnClickListener(addStopListener);

            ImageView imageView = (ImageView)line.findViewById(ViewIds.addStopIcon);
            imageView.setImageDrawable(
                    DrawableCache.getTintedDrawable(
                            DrawableRes.iconAdd,
                            getContext().getResources().getColor(ColorRes.primary)));

            button = line.findViewById(ViewIds.removeStopButton);
            button.setTag(i);
            // Remove buttons show only when more than one stop exists, so the last stop cannot be
            // removed.
            button.setVisibility(order.segments.size() > 1 ? View.VISIBLE : View.GONE);
            button.setOnClickListener(removeStopListener);
            imageView = (ImageView)line.findViewById(ViewIds.removeStopIcon);
            imageView.setImageDrawable(
                    DrawableCache.getTintedDrawable(
                            DrawableRes.iconRemove,
                            getContext().getResources().getColor(ColorRes.primary)));


            itemsContainer.addView(line);
        }

        // Комментарий
        line = inflater.inflate(LayoutRes.iconTextRow, null);
        line.setOnClickListener(commentClickListener);
        ImageView imageView = (ImageView)line.findViewById(ViewIds.rowIcon);
        imageView.setImageDrawable(
                DrawableCache.getTintedDrawable(
                        DrawableRes.iconComment,
                        getContext().getResources().getColor(ColorRes.primary)));
        TextView textView = (TextView)line.findViewById(ViewIds.rowText);
        textView.setText(order.getDescription());
        textView.setHint(AppContext.getResourceString(StringRes.commentHint));
        itemsContainer.addView(line);

        // Время подачи
        line = inflater.inflate(LayoutRes.iconTextRow, null);
        line.setOnClickListener(timeClickListener);
        imageView = (ImageView)line.findViewById(ViewIds.rowIcon);
        imageView.setImageDrawable(
                DrawableCache.getTintedDrawable(
                        DrawableRes.iconTime,
                        getContext().getResources().getColor(ColorRes.primary)));
        textView = (TextView)line.findViewById(ViewIds.rowText);
        textView.setText(order.getFormattedTime());
        itemsContainer.addView(line);

        // Способ оплаты
        if (TaxiApp.session.isSupportsExtended()) {
            line = inflater.inflate(LayoutRes.iconTextRow, null);
            line.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (TaxiApp.session.isSupportsExtended()) {
                        priceState = CalcPriceState.None;
                        Navigator.openCardBinding();
                    }
                }
            });
            imageView = (ImageView) line.findViewById(ViewIds.rowIcon);
            // A mode of 1 gets the cash icon and label; any other value gets the card ones.
            imageView.setImageDrawable(
                    DrawableCache.getTintedDrawable(
                            order.mode == 1 ? DrawableRes.iconCash : DrawableRes.iconCard,
                            getContext().getResources().getColor(ColorRes.primary)));
            textView = (TextView) line.findViewById(ViewIds.rowText);
            textView.setText(order.mode == 1 ? "Оплата наличными" : "Оплата картой");
            itemsContainer.addView(line);
        }

        // A valid order hides the status text and lists its valid options.
        if (order.isValid()) {
            statusText.setVisibility(View.GONE);

            // Есть ли тариф с кэшбэком
            boolean needShowCheckBox = false;
            // One checkbox row is enough: the loop stops at the first option whose flags equal
            // exactly 32.
            for(ItemStore.Item option: order.getValidOptions())
                if (option.flags == 32) {
                    needShowCheckBox = true;
                    break;
                }

            // Галочки (чекбоксы)
            if (needShowCheckBox) {
                line = inflater.inflate(LayoutRes.checkBoxRow, null);
                imageView = (ImageView) line.findViewById(ViewIds.rowIcon);
                imageView.setImageDrawable(
                        DrawableCache.getTintedDrawable(
                                DrawableRes.iconBonus,
                                getContext().getResources().getColor(ColorRes.primary)));
                CheckBox checkBox = (CheckBox) line.findViewById(ViewIds.checkBox);
                checkBox.setChecked(TaxiApp.session.getOrCreateSession().active);
                checkBox.setOnClickListener(checkBoxListener);
                itemsContainer.addView(line);
            }

            // Тарифы
            for (final ItemStore.Item option: order.getValidOptions()) {
                line = inflater.inflate(LayoutRes.tariffRow, null);
                line.setOnClickListener(tariffClickListener);
                addVariantViews(inflater, line, option, order);

                imageView = (ImageView) line.findViewById(ViewIds.rowIcon);
                imageView.setImageDrawable(
                        DrawableCache.getTintedDrawable(
                                getTariffIcon(option),
                                getContext().getResources().getColor(ColorRes.secondary)));

                View layout = line.findViewById(ViewIds.tariffInfo);
                textView = (TextView) layout.findViewById(ViewIds.tariffTitle);
                textView.setText(option.title);

                textView = (TextView) layout.findViewById(ViewIds.tariffGroup);
                textView.setText(option.groupName);

                // Rank 3 hides the whole price block and shows a status icon in its place.
                if (option.rank == 3) {
                    layout.findViewById(ViewIds.priceLayout).setVisibility(View.GONE);
                    imageView = (ImageView) layout.findViewById(ViewIds.tariffStatusIcon);
                    imageView.setVisibility(View.VISIBLE);
                    imageView.setImageDrawable(
                            DrawableCache.getTintedDrawable(DrawableRes.iconTariffStatus, getContext().getResources().getColor(ColorRes.secondary)));
                }
                else {
                    // A positive endTime shows a secondary line with startTime plus endTime and
                    // the endTime amount. For flags 32 the text is set only while the session's
                    // active flag is on.
                    if (option.endTime > 0) {
                        textView = (TextView) layout.findViewById(ViewIds.discountText);
                        textView.setVisibility(View.VISIBLE);
                        if (option.flags == 32) {
                            if (TaxiApp.session.getOrCreateSession().active)
                                textView.setText(formatPrice(option, option.startTime + option.endTime) + ", кэшбэк " + TaxiApp.session.formatCost(option.endTime));
                        }
                        else {
                            textView.setText(formatPrice(option, option.startTime + option.endTime) + ", скидка " + TaxiApp.session.formatCost(option.endTime));
                        }
                    }
                    // The main price comes from getEffectivePrice, so it changes when the cashback
                    // checkbox flips.
                    textView = (TextView) layout.findViewById(ViewIds.priceText);
                    textView.setText(formatPrice(option, getEffectivePrice(order, option)));
                }

                // A non-empty icon field is shown as the note text.
                if (!TextUtils.isEmpty(option.icon)) {
                    textView = (TextView)line.findViewById(ViewIds.tariffNote);
                    textView.setVisibility(View.VISIBLE);
                    textView.setText(option.icon);
                }

                itemsContainer.addView(line);
            }

        }
        else {
            statusText.setVisibility(View.VISIBLE);

            // None and Calculating show the calculating text, make progressLayout INVISIBLE and
            // return early. Fail shows the dispatcher message, and Ok matches no case. Fail, Ok
            // and the valid branch all reach the final line and make progressLayout visible.
            switch (priceState) {
                case None:
                case Calculating:
                    statusText.setText("Расчет стоимости...");
                    progressLayout.setVisibility(View.INVISIBLE);
                    return;
                case Fail:
                    statusText.setText("Стоимость заказа будет рассчитана диспетчером после подтверждения заказа");
                    break;
            }
        }
        progressLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Adds buttons only when offers exist, there is at most one group and more than one item. One
     * group with 3 items gives 3 buttons. Each tariff row gets the full item list, with its own
     * option highlighted.
     */
    private void addVariantViews(LayoutInflater inflater, View layout, ItemStore.Item option, final OrderState order) {
        if (order.offers == null)
            return;

        if (order.offers.itemsByGroup.size() > 1)
            return;

        ArrayList<ItemStore.Item> options = order.offers.allItemsSorted();
        if (options.size() <= 1)
            return;

        ImageView imageIcon;
        TextView textTitle;
        TextView textPrice;

        layout.findViewById(ViewIds.variantsPanel).setVisibility(View.VISIBLE);
        LinearLayout itemScrollView = (LinearLayout)layout.findViewById(ViewIds.variantsContainer);

        for(final ItemStore.Item item: options) {
            View itemButton = inflater.inflate(LayoutRes.variantItem, null);
            imageIcon = (ImageView) itemButton.findViewById(ViewIds.variantIcon);
            textTitle = (TextView) itemButton.findViewById(ViewIds.variantTitle);
            textPrice = (TextView) itemButton.findViewById(ViewIds.variantPrice);
            // The title comes from item.color and the icon tint from item.code. Color.parseColor
            // throws IllegalArgumentException for a string it does not accept.
            textTitle.setText(item.color);
            textPrice.setText(formatPrice(item, getEffectivePrice(order, item)));
            View backView = itemButton.findViewById(ViewIds.variantBackground);
            // Matches by reference, so only the same Item object is highlighted.
            if (option == item)
                backView.setBackgroundResource(DrawableRes.variantBackgroundSelected);
            else
                backView.setBackgroundResource(DrawableRes.variantBackground);

            imageIcon.setImageDrawable(DrawableCache.getTintedDrawable(
                    getTariffIcon(item),
                    Color.parseColor(item.code)));

            itemButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Choosing a variant updates the order and redraws; priceState is unchanged,
                    // so no new request is sent.
                    order.selectOption(item);
                    refreshView();
                }
            });

            itemScrollView.addView(itemButton);
        }
    }

    // ========== ВРЕМЯ ПОДАЧИ (диалог) ==========

    private void showTimeDialog() {
        // Called only when getCommonTimes returned a non-null list.
        final OrderState order = TaxiApp.session.getOrCreateSession();
        final List<Long> times = order.getCommonTimes();

        // An empty list shows a toast and no dialog.
        if (times.size() == 0) {
            AppUtils.showToast(getContext(), "Нет доступного времени");
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle("Выберите время");

        // Labels share indexes with times, so the chosen position maps straight back to its value.
        String[] values = new String[times.size()];
        for (int i = 0; i < times.size(); i++) {
            values[i] = order.formatTime(times.get(i));
        }

        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Ignores any position outside the times list.
                if (which < 0 || which >= times.size())
                    return;
                order.earliestTime = times.get(which);
                // A new pickup time resets the state, so recalculate sends a fresh price request.
                priceState = CalcPriceState.None;
                recalculate();
            }
        };

        builder.setItems(values, listener);
        builder.create().show();
    }

    // ========== ВСПОМОГАТЕЛЬНЫЕ МЕТОДЫ ==========

    private String formatPrice(ItemStore.Item option, long value) {
        // Rank 2 prefixes the formatted cost with "от ".
        return (option.rank == 2 ? "от " : "") + TaxiApp.session.formatCost(value);
    }

    private int getTariffIcon(ItemStore.Item item) {
        // Finds the icon by resource name: a note of "eco" looks up drawable "tariff_eco".
        // getIdentifier returns 0 when no such drawable exists, so the default icon is used.
        String name = "tariff_" + item.note;
        int id = getResources().getIdentifier(name, "drawable", getContext().getPackageName());
        return id == 0 ? DrawableRes.tariffDefault : id;
    }

    private long getEffectivePrice(OrderState order, ItemStore.Item option) {
        // Adds endTime only for flags 32 while the session flag is off. With startTime 300 and
        // endTime 50 that gives 350; with the flag on, or any other flags value, 300.
        return option.endTime > 0 && option.flags == 32 && !order.active
                    ? option.startTime + option.endTime
                    : option.startTime;
    }
}
