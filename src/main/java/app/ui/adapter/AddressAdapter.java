/*
 * Feeds a list view with Address rows drawn from one list and compared against the currentCityId
 * given at construction. getView lays out each row one of two ways: named objects show their name,
 * an optional type and a city-specific address line, while plain addresses show the full address
 * and sometimes the city name. findByName searches the same list by normalized address text.
 */
package app.ui.adapter;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import app.core.Address;
import app.core.City;
import app.core.LayoutRes;
import app.core.ViewIds;

import java.util.ArrayList;

/**
 * Lists addresses. currentCityId is compared against city ids to decide whether the city name is
 * shown.
 */
public class AddressAdapter extends BaseAdapter {

    ArrayList<Address> addresses = new ArrayList<Address>();
    final Activity activity;
    String currentCityId;
    
    public AddressAdapter(Context context, String currentCityId, ArrayList<Address> addresses) {
        // The context must be an Activity, because getView uses its layout inflater; any other
        // context makes this cast throw.
        activity = (Activity) context;
        
        this.addresses = addresses;
        this.currentCityId = currentCityId;
    }

    public Address findByName(String addressName) {
        // Commas and outer spaces are stripped from both sides before the case-insensitive
        // compare, so "Main st, 5" matches "main st 5", but "Main st,5" becomes "Main st5" and
        // does not; the first match wins and null means none matched.
        addressName = addressName.replace(",", "").trim();
        for (Address address : addresses) {
            if (addressName.equalsIgnoreCase(address.getAddressWithObject().replace(",", "").trim()))
                return address;
        }
        return null;
    }
    
    public Address getAddress(int position){
        return addresses.get(position);

    }
    
    @Override
    public int getCount() {
        return addresses.size();
    }

    @Override
    public Object getItem(int i) {
        return addresses.get(i);
    }

    @Override
    public long getItemId(int i) {
        // Every position reports id 0, so callers identify rows by position through getAddress or
        // getItem.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        Address address = addresses.get(position);
        if (convertView == null) {
            convertView = activity.getLayoutInflater().inflate(LayoutRes.addressItem, null);
        }

        TextView titleText = (TextView)convertView.findViewById(ViewIds.addressTitle);
        TextView typeText = (TextView)convertView.findViewById(ViewIds.addressType);
        TextView subtitleText = (TextView)convertView.findViewById(ViewIds.addressSubtitle);
        // A reused view may still show the previous row's subtitle or type, so both are hidden
        // here, and each branch below makes them visible again only when it has text.
        subtitleText.setText("");
        subtitleText.setVisibility(View.GONE);
        typeText.setVisibility(View.GONE);

        String addressTitle;
        if (address.hasObjectName()){
            addressTitle = address.objectName;
            titleText.setText(addressTitle);

            if (!TextUtils.isEmpty(address.typeName)){
                typeText.setVisibility(View.VISIBLE);
                typeText.setText(address.typeName);
            }

            // For named objects the subtitle is the address as returned for currentCityId, shown
            // only when non-empty.
            String addressSubtitle = address.getAddressForCity(currentCityId);
            if (!TextUtils.isEmpty(addressSubtitle)) {
                subtitleText.setText(addressSubtitle);
                subtitleText.setVisibility(View.VISIBLE);
            }

        } else {
            // Основная строка с адресом
            addressTitle = address.getAddressWithObject();
            titleText.setText(addressTitle);

            // Вспомогательная строка с городом
            City city = address.cityInfo;
            // The city name is shown when the city id differs from currentCityId, or when the
            // address has no street name.
            if (city != null && (!TextUtils.equals(city.id, currentCityId) || TextUtils.isEmpty(address.streetName))) {
                // For example, with currentCityId "1", an address in city "2" shows its city name,
                // one in city "1" with a street name hides it, and one in city "1" without a
                // street name shows it.
                subtitleText.setText(address.cityInfo.name);
                subtitleText.setVisibility(View.VISIBLE);
            }
        }

        return convertView;
    }
}
