/*
 * Lets the user pick a city and then an address in it, with all results in one ListView. Typing in
 * the city field schedules a delayed city search, and typing in the house field schedules an
 * address search filtered by the chosen city. Subclasses run the searches and answer through
 * onResponse, which swaps the list adapter between CityAdapter and AddressAdapter. The shared
 * selection object holds the chosen city and address, and refreshFields writes it back into both
 * inputs. When an address with data is picked by a tap or the keyboard's Done action, the
 * subclass's saveAddress stores it.
 */
package com.braladex.taxiclient.fragments;

import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import app.core.Address;
import app.core.City;
import app.core.ColorRes;
import app.core.DrawableRes;
import app.core.TaxiApp;
import app.core.ViewIds;
import app.location.GeoPoint;
import app.network.api.AddressesResponse;
import app.network.api.CitiesResponse;
import app.network.api.Response;
import app.ui.adapter.AddressAdapter;
import app.ui.adapter.CityAdapter;
import app.util.AppUtils;
import com.braladex.taxiclient.utils.DrawableCache;
import com.braladex.taxiclient.utils.ThemeUtils;

import java.util.ArrayList;

// Базовый фрагмент выбора адреса
public abstract class AddressSearchFragment extends BaseContentFragment implements AdapterView.OnItemClickListener {

    /**
     * Called only once selection holds an address whose hasAnyData is true, from a list tap or the
     * Done action.
     */
    protected abstract void saveAddress();

    protected TextView titleView;

    protected View bannerView;

    protected ListView resultsList;
    protected BaseAdapter adapter;

    protected EditText houseInput;
    protected View houseClearButton;

    protected EditText cityInput;
    protected View cityClearButton;

    protected ImageView cityIcon;
    protected ImageView houseIcon;

    /**
     * Holds the chosen city in cityInfo plus the address part. It must be non-null before the
     * watchers, refreshFields or showHouseList run, since they dereference it without a check.
     */
    protected Address selection;

    /**
     * When true, searches get currentLocation, or the tracker's position if currentLocation is
     * null or empty; when false they get a null location.
     */
    protected boolean useCurrentLocation;
    protected GeoPoint currentLocation;

    /**
     * Set after the first search response. Until then, onResume re-runs the search and a city result may
     * be auto-selected.
     */
    private boolean resultsLoaded = false;

    /**
     * One handler carries the delayed searches and the keyboard post. Each schedule call and
     * onPause remove every pending callback on it.
     */
    Handler uiHandler = new Handler();

    TextWatcher houseWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            onHouseTextChanged();
        }
    };

    /**
     * The city field reacts in onTextChanged, so the setText in refreshFields also reaches
     * onCityTextChanged.
     */
    TextWatcher cityWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            onCityTextChanged();
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };

    TextView.OnEditorActionListener editorActionListener = new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            // Any other action returns false so the default handling still runs, and a posted task
            // then moves focus and the keyboard to the house field.
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                // Кнопка действия на клавиатуре
                submitInput();
                return true;
            } else {
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        showKeyboard(houseInput);
                    }
                });
                return false;
            }
        }
    };

    /**
     * Matches the typed text against the current list by name. With an address list, no match does
     * nothing and a match without data asks for a house number. With a city list, a match selects
     * that city. The not-found toast shows only when a city list has no match or no known adapter
     * is set.
     */
    private void submitInput() {
        Address address;
        if (adapter instanceof AddressAdapter) {
            address = ((AddressAdapter) adapter).findByName(houseInput.getText().toString());

            if (address == null) return;

            if (!address.hasAnyData()) {
                TaxiApp.showToast("Введите номер дома");
                return;
            }
            selection = address;
            refreshFields();
            saveAddress();
            return;
        } else if (adapter instanceof CityAdapter) {
            City city = ((CityAdapter) adapter).findByName(cityInput.getText().toString());
            if (city != null) {
                selectCity(city);
                return;
            }
        }
        TaxiApp.showToast("Адрес не найден");
    }

    private void showHouseList(ArrayList<Address> addresses) {
        ArrayList<Address> list = new ArrayList<>();
        list.addAll(addresses);
        // The response list is copied, and the adapter is bound to the selected city's code.
        adapter = new AddressAdapter(getActivity(), selection.getCityCode(), list);
        resultsList.setAdapter(adapter);
    }

    private void showCityList(ArrayList<City> cities) {
        ArrayList<City> list = new ArrayList<>();
        list.addAll(cities);
        adapter = new CityAdapter(getActivity(), list);
        resultsList.setAdapter(adapter);
    }

    @Override
    public void onPause() {
        super.onPause();

        // Drops any pending search or keyboard post, so nothing fires after onPause.
        uiHandler.removeCallbacksAndMessages(null);
    }

    @Override
    public void onResume() {
        super.onResume();

        refreshFields();
        // Before any results arrive, each onResume starts a search from the current city text.
        if (!resultsLoaded) onCityTextChanged();
    }

    @Override
    protected void onContentInflated(View res) {
        super.onContentInflated(res);

        titleView = (TextView) res.findViewById(ViewIds.titleView);
        ThemeUtils.applyTintBackground(titleView);

        bannerView = res.findViewById(ViewIds.bannerContainer);
        bannerView.setVisibility(TaxiApp.getSettings().showBanner ? View.VISIBLE : View.GONE);

        houseIcon = (ImageView) res.findViewById(ViewIds.houseIcon);
        houseIcon.setImageDrawable(DrawableCache.getTintedDrawable(DrawableRes.iconHouse, getContext().getResources().getColor(ColorRes.colorTint)));

        houseInput = (EditText) res.findViewById(ViewIds.houseInput);
        // The house field stays disabled until a city is chosen; refreshFields enables it once
        // selection.cityInfo is set.
        houseInput.setEnabled(false);
        houseInput.setOnEditorActionListener(editorActionListener);
        houseInput.addTextChangedListener(houseWatcher);

        houseClearButton = res.findViewById(ViewIds.houseClearButton);
        houseClearButton.setVisibility(View.VISIBLE);
        houseClearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                houseInput.setText("");
            }
        });
        ImageView ic = (ImageView) res.findViewById(ViewIds.houseLabelIcon);
        ic.setImageDrawable(DrawableCache.getTintedDrawable(DrawableRes.iconClear, getContext().getResources().getColor(ColorRes.colorTint)));


        cityIcon = (ImageView) res.findViewById(ViewIds.addressIcon);
        cityIcon.setImageDrawable(DrawableCache.getTintedDrawable(DrawableRes.iconAddress, getContext().getResources().getColor(ColorRes.colorTint)));

        cityInput = (EditText) res.findViewById(ViewIds.addressInput);
        cityInput.setEnabled(true);
        cityInput.setOnEditorActionListener(editorActionListener);
        cityInput.addTextChangedListener(cityWatcher);

        cityClearButton = res.findViewById(ViewIds.addressClearButton);
        cityClearButton.setVisibility(View.VISIBLE);
        cityClearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cityInput.setText("");
            }
        });
        ic = (ImageView) res.findViewById(ViewIds.addressLabelIcon);
        ic.setImageDrawable(DrawableCache.getTintedDrawable(DrawableRes.iconClear, getContext().getResources().getColor(ColorRes.colorTint)));


        resultsList = (ListView) res.findViewById(ViewIds.resultsList);
        resultsList.setOnItemClickListener(this);
    }

    protected abstract void searchCities(GeoPoint location, String searchString);

    /**
     * Each call cancels earlier posts, so typing "1", "12", "12a" within 400 ms sends one search
     * for "12a". The search asks for pickup-only results, at most 20.
     */
    protected void scheduleAddressSearch(final GeoPoint location, final String searchString, final City cityFilter) {
        uiHandler.removeCallbacksAndMessages(null);
        uiHandler.postDelayed(new Runnable() {

            @Override
            public void run() {

                searchAddresses(location, searchString, cityFilter, true, 20);
            }
        }, 400);
    }

    /**
     * Same 400 ms delay as the address search, and it also cancels any pending address search,
     * since both share one handler.
     */
    protected void scheduleCitySearch(final GeoPoint location, final String searchString) {
        uiHandler.removeCallbacksAndMessages(null);
        uiHandler.postDelayed(new Runnable() {

            @Override
            public void run() {

                searchCities(location, searchString);
            }
        }, 400);
    }

    protected abstract void searchAddresses(GeoPoint location, String searchString, City cityFilter, boolean pickupOnly, int maxCount);

    @Override
    public void onResponse(Response response) {
        super.onResponse(response);

        switch (response.getCommand()) {
            case "getBestCities":
                ArrayList<City> list = ((CitiesResponse) response).cities;

                // A city is auto-selected only on the first response, with a non-empty list and an
                // empty city field. Otherwise the cities are listed.
                if (!resultsLoaded && list.size() > 0 && TextUtils.isEmpty(cityInput.getText().toString())) {
                    // The first city is the default. With restoreLastCity on and a saved id
                    // present, the city with that id replaces it; if none matches, the first city
                    // stays.
                    City flt = list.get(0);
                    if (TaxiApp.getSettings().restoreLastCity) {
                        String savedCity = TaxiApp.dataManager.getLastFromCity();
                        if (!TextUtils.isEmpty(savedCity)) {
                            for (City c : list) {
                                if (TextUtils.equals(c.id, savedCity)) {
                                    flt = c;
                                    break;
                                }
                            }
                        }
                    }

                    selectCity(flt);
                } else {
                    showCityList(list);
                }

                // Set after either response, so onResume stops restarting the search and later
                // city responses are only listed, never auto-selected.
                resultsLoaded = true;
                break;
            case "getBestAddresses":
                showHouseList(((AddressesResponse) response).addresses);
                resultsLoaded = true;
                break;
        }
    }

    protected void onHouseTextChanged() {
        // An edit that no longer equals the selection's display name resets the selection. The
        // address search then runs only if selection.cityInfo is still non-null.
        if (!TextUtils.equals(selection.getDisplayName(), houseInput.getText().toString())) {
            selection.reset();
        }

        if (selection.cityInfo == null) return;

        GeoPoint location = null;
        if (useCurrentLocation) {
            location = currentLocation;
            if (location == null || location.isEmpty()) location = TaxiApp.locationTracker.getPosition();
        }

        scheduleAddressSearch(location, houseInput.getText().toString(), selection.cityInfo);
    }

    /**
     * A city whose id differs from the current one, or a null on either side, clears the house
     * text. The selection is reset before the new city is stored either way.
     */
    protected void selectCity(City city) {
        // The same reference is a no-op. So selectCity(null) does nothing when no city is set.
        if (city == selection.cityInfo) return;

        if (city == null || selection.cityInfo == null || !TextUtils.equals(city.id, selection.cityInfo.id)) {
            houseInput.setText("");
        }

        selection.reset();
        selection.cityInfo = city;
        if (city != null) {
            // Choosing a city empties the result list; selecting null leaves the old list shown.
            resultsList.setAdapter(null);
        }

        refreshFields();
    }

    protected void onCityTextChanged() {
        // refreshFields writes the city name into this field. Without this check, that write would
        // call selectCity(null) and drop the city just chosen.
        if (selection.cityInfo != null && TextUtils.equals(selection.cityInfo.name, cityInput.getText().toString())) return;

        // The typed text no longer matches the chosen city's name, so the city is dropped before a
        // new city search is scheduled.
        selectCity(null);

        GeoPoint location = null;
        if (useCurrentLocation) {
            location = currentLocation;
            if (location == null || location.isEmpty()) location = TaxiApp.locationTracker.getPosition();
        }
        scheduleCitySearch(location, cityInput.getText().toString());
    }

    protected void refreshFields() {
        // A non-empty address gets a trailing space when hasAnyData is false, so "X" becomes "X "
        // and the user can type the house number after it.
        String text = selection.getFullAddress();
        if (!TextUtils.isEmpty(text)) text += selection.hasAnyData() ? "" : " ";
        houseInput.setText(text);

        // With no city, focus and keyboard go to the city field. With a city, its name is written,
        // the cursor moves to the end of the house text, and the house field gets focus.
        if (selection.cityInfo == null) {
            showKeyboard(cityInput);
        } else {
            cityInput.setText(selection.cityInfo.name);
            houseInput.setSelection(houseInput.getText().length());
            showKeyboard(houseInput);
        }

        houseInput.setEnabled(selection.cityInfo != null);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        try {
            if (adapter instanceof AddressAdapter) {
                // A tapped address replaces the whole selection. It is saved at once when it has
                // data; otherwise the fields are refreshed so a house number can be typed.
                selection = ((AddressAdapter) parent.getAdapter()).getAddress(position);
                // после выбора адреса переходим к вводу номера дома
                if (selection.hasAnyData()) {
                    saveAddress();
                } else {
                    refreshFields();
                }
            } else if (adapter instanceof CityAdapter) {
                City city = ((CityAdapter) adapter).getCity(position);
                // после выбора города, переходим на строку ввода адреса
                selectCity(city);
            }
        } catch (Exception ex) {
            // Any failure while handling the tap is only logged, so the tap then has no effect.
            AppUtils.logDebug(ex.getMessage());
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
}
