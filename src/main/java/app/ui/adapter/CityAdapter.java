/*
 * Lists cities for a platform list view, with the city name as title and its district path as
 * subtitle on the shared address-row layout. findByName matches typed text against the same list.
 */
package app.ui.adapter;

import android.app.Activity;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import app.core.City;
import app.core.LayoutRes;
import app.core.ViewIds;

import java.util.ArrayList;

/**
 * Lists the cities found by name: the name, and under it the region.
 */
public class CityAdapter extends BaseAdapter {

    final Activity activity;
    ArrayList<City> cities;

    public CityAdapter(Activity activity, ArrayList<City> cities) {
        this.activity = activity;
        this.cities = cities;
    }

    /**
     * Matching ignores commas, surrounding whitespace and case, as AddressAdapter.findByName does.
     */
    public City findByName(String cityName) {
        // cityName must be non-null. Every comma is removed, not just a trailing one, so " Tver, "
        // matches a city named "tver," and "a, b" becomes "a b".
        cityName = cityName.replace(",", "").trim();
        for (City city : cities) {
            if (cityName.equalsIgnoreCase(city.name.replace(",", "").trim()))
                return city;
        }
        // No match, including an empty list, gives null.
        return null;
    }

    public City getCity(int position) {
        return cities.get(position);
    }

    @Override
    public int getCount() {
        return cities.size();
    }

    @Override
    public Object getItem(int i) {
        return cities.get(i);
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        City city = cities.get(position);
        if (convertView == null) {
            // Inflated without a parent, so the root layout params from the XML are dropped.
            convertView = activity.getLayoutInflater().inflate(LayoutRes.addressItem, null);
        }
        ((TextView) convertView.findViewById(ViewIds.addressTitle)).setText(city.name);
        convertView.findViewById(ViewIds.addressType).setVisibility(View.GONE);
        TextView subtitleText = (TextView) convertView.findViewById(ViewIds.addressSubtitle);
        String path = city.getDistrictPath();
        subtitleText.setText(path);
        // An empty path hides the subtitle so the row does not keep a blank line.
        subtitleText.setVisibility(TextUtils.isEmpty(path) ? View.GONE : View.VISIBLE);
        return convertView;
    }
}
