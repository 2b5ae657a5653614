/*
 * Map picker for one stop of the current order, picked by the "address_num" argument.
 * onContentInflated loads that stop as destination and centres the map on it. setTargetPoint and
 * status code 1 start a lookup scoped to the pickup city, and onAddressSelected stores the result
 * and redraws the title and confirm views through updateViews. Tapping the subtitle runs
 * confirmAddress, and onActionClicked leads back to text search for the same slot. Every path that
 * reads mainSegment needs a pickup address, and updateViews leaves the screen when there is none.
 */
package com.braladex.taxiclient.fragments;

import android.content.res.Resources;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import app.core.Address;
import app.core.ColorRes;
import app.core.DrawableRes;
import app.core.LayoutRes;
import app.core.TaxiApp;
import app.location.GeoPoint;
import app.util.AppUtils;
import com.braladex.taxiclient.utils.Navigator;

/**
 * Map screen for the address at slot addressNum of the current order. Confirming writes the picked
 * address back into that slot.
 */
public class ToAddressMapFragment extends AddressMapFragment {
	/**
	 * Also called by confirmAddress when destination holds no usable data.
	 */
	@Override
	protected void onActionClicked() {
		Navigator.openToAddress(addressNum);
	}

	/**
	 * The candidate address for the slot. It is first the stored segment, then whatever
	 * onAddressSelected delivers, and it may be null.
	 */
	Address destination;

	@Override
	int getIconResId() {
		return DrawableRes.ic_address;
	}

	@Override
	protected void onContentInflated(View contentView) {
		// These steps run before super.onContentInflated, and views such as subtitleView are used
		// only after that call. A missing "address_num" reads as 0, because Bundle.getInt defaults
		// to 0.
		Bundle args = getArguments();
		addressNum = args.getInt("address_num");
		
		addressNum = args.getInt("address_num");
		// The slot may be empty, so destination can be null here. The map is centred only when the slot
		// already holds an address.
		destination = TaxiApp.session.getOrCreateSession().getSegment(addressNum);
		
		if (destination != null)
			centerOnPointDefault(destination.getLatLng());
		
		super.onContentInflated(contentView);
		subtitleView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				confirmAddress();
			}
		});
		// On this screen locateButton acts as a back control.
		locateButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getActivity().onBackPressed();
				
			}
		});
	}

	/**
	 * With no usable address data, this goes to manual entry via onActionClicked. Otherwise it
	 * stores the address at addressNum and returns to the order. Any exception is logged and the
	 * screen goes back.
	 */
	private void confirmAddress() {
		try {
			TaxiApp.session.getOrCreateSession();
			if (destination == null || !destination.hasAnyData()) {
				onActionClicked();
			} else {
				TaxiApp.session.getOrCreateSession().setSegment(destination, addressNum);
				if (!destination.hasAnyData()) {
					onActionClicked();
				} else {
					Navigator.openOrder(false);
				}
			}
		} catch (Exception ex) {
			AppUtils.logDebug(ex.getMessage());
			getActivity().onBackPressed();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		updateViews();
	}
	
	private void updateViews() {
		// Runs on every resume and after each address result. Without a pickup there is no city to
		// compare against, so the screen is left.
		Address start = TaxiApp.session.getOrCreateSession().mainSegment;
		if (start == null) {
			getActivity().onBackPressed();
			return;
		}
		
		String addressText = "";
		if (destination != null) {
			if (!TextUtils.isEmpty(destination.streetName)) {
				// When the city id matches the start address's city, the getAddressWithObject form
				// is shown; otherwise getFullAddress is used.
				addressText = TextUtils.equals(start.cityInfo.id, destination.cityInfo.id) ? destination.getAddressWithObject() : destination.getFullAddress();
			} else if (destination.cityInfo != null) {
				// A result with a city but no street shows just the city name.
				addressText = destination.cityInfo.name;
			}
		}
		// An empty string clears the title when destination is null or has neither a street nor a
		// city.
		titleView.setText(addressText);
		
		// If there is no city, both views are hidden. An unsupported city shows a notice in
		// timeView. Otherwise the subtitle becomes the confirm button.
		if (destination == null || destination != null && destination.cityInfo == null) {
			subtitleView.setVisibility(View.GONE);
			timeView.setVisibility(View.GONE);
		} else if (destination != null && !destination.supportedCity) {
			subtitleView.setVisibility(View.GONE);
			timeView.setVisibility(View.VISIBLE);
			// The destination's city name fills the %s of the notice.
			timeView.setText(String.format("К сожалению, в настоящий момент нет возможности доставить вас в %s", destination.cityInfo.name));
		} else {
			subtitleView.setVisibility(View.VISIBLE);
			timeView.setVisibility(View.GONE);
			Resources r = getResources();
			// In a supported city the subtitle is the confirm control. It uses the active colour
			// when there is data to save, with different labels for street-only and full
			// addresses. Otherwise it shows the inactive manual-entry prompt, which matches
			// confirmAddress sending such a tap to onActionClicked.
			if (destination.hasAnyData()) {
				subtitleView.setText(destination.isStreetOnly() ? "НА ВЫБРАННОЕ МЕСТО" : "OK");
				subtitleView.setTextColor(r.getColor(ColorRes.colorActive));
			} else {
				subtitleView.setText("ЗАДАТЬ ВРУЧНУЮ");
				subtitleView.setTextColor(r.getColor(ColorRes.colorInactive));
			}
		}
	}

	/**
	 * Slot index of the stop being edited. It is also passed to the text-search screen from
	 * onActionClicked.
	 */
	private int addressNum;
	
	@Override
	protected ContentConfig createConfig() {
		ContentConfig res = new ContentConfig();
		res.layoutId = LayoutRes.fragment_address;
		res.showBack = true;
		return res;
	}

	@Override
	protected void setTargetPoint(GeoPoint point) {
		// The base class records the new target first. Every new point then triggers
		// lookupDestination.
		super.setTargetPoint(point);
		lookupDestination();
	}
	
	@Override
	void onAddressSelected(Address address) {
		// Replaces destination even with null and then redraws. Nothing is saved to the order
		// until confirmAddress.
		destination = address;
		updateViews();
	}
	
	/**
	 * Lookups are scoped to the start address's city, so mainSegment must be set.
	 */
	void lookupDestination() {
		scheduleAddressLookup(TaxiApp.session.getOrCreateSession().mainSegment.cityInfo);
	}

	@Override
	public void onStatusChanged(int status) {
		super.onStatusChanged(status);
		// Status code 1 re-runs the address lookup.
		if (status == 1) {
			lookupDestination();
		}
	}
}
