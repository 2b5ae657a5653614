package com.braladex.taxiclient.fragments;

import android.content.res.Resources;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import app.core.ColorRes;
import app.core.DrawableRes;
import app.core.LayoutRes;
import app.core.Location2;
import app.core.TaxiApp;
import app.location.GeoPoint;
import app.util.AppUtils;
import com.braladex.taxiclient.utils.Navigator;

/**
 * Map screen for the address at slot addressNum of the current order. Confirming writes the picked
 * address back into that slot.
 */
public class ToAddressMapFragment extends AddressMapFragment {
	@Override
	protected void onActionClicked() {
		Navigator.openToAddress(addressNum);
	}

	Location2 order;

	@Override
	int getIconResId() {
		return DrawableRes.ic_address;
	}

	@Override
	protected void onContentInflated(View contentView) {
		Bundle args = getArguments();
		addressNum = args.getInt("address_num");
		
		addressNum = args.getInt("address_num");
		// The slot may be empty, so order can be null here. The map is centred only when the slot
		// already holds an address.
		order = TaxiApp.session.getOrCreateSession().getSegment(addressNum);
		
		if (order != null)
			centerOnPointDefault(order.getLatLng());
		
		super.onContentInflated(contentView);
		subtitleView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				confirmAddress();
			}
		});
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
			if (order == null || !order.hasAnyData()) {
				onActionClicked();
			} else {
				TaxiApp.session.getOrCreateSession().setSegment(order, addressNum);
				if (!order.hasAnyData()) {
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
		Location2 start = TaxiApp.session.getOrCreateSession().mainSegment;
		if (start == null) {
			getActivity().onBackPressed();
			return;
		}
		
		String addressText = "";
		if (order != null) {
			if (!TextUtils.isEmpty(order.streetName)) {
				// When the city id matches the start address's city, the getAddressWithObject form
				// is shown; otherwise getFullAddress is used.
				addressText = TextUtils.equals(start.cityInfo.id, order.cityInfo.id) ? order.getAddressWithObject() : order.getFullAddress();
			} else if (order.cityInfo != null) {
				addressText = order.cityInfo.name;
			}
		}
		titleView.setText(addressText);
		
		// If there is no city, both views are hidden. An unsupported city shows a notice in
		// timeView. Otherwise the subtitle becomes the confirm button.
		if (order == null || order != null && order.cityInfo == null) {
			subtitleView.setVisibility(View.GONE);
			timeView.setVisibility(View.GONE);
		} else if (order != null && !order.supportedCity) {
			subtitleView.setVisibility(View.GONE);
			timeView.setVisibility(View.VISIBLE);
			timeView.setText(String.format("К сожалению, в настоящий момент нет возможности доставить вас в %s", order.cityInfo.name));
		} else {
			subtitleView.setVisibility(View.VISIBLE);
			timeView.setVisibility(View.GONE);
			Resources r = getResources();
			if (order.hasAnyData()) {
				subtitleView.setText(order.isStreetOnly() ? "НА ВЫБРАННОЕ МЕСТО" : "OK");
				subtitleView.setTextColor(r.getColor(ColorRes.colorActive));
			} else {
				subtitleView.setText("ЗАДАТЬ ВРУЧНУЮ");
				subtitleView.setTextColor(r.getColor(ColorRes.colorInactive));
			}
		}
	}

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
		super.setTargetPoint(point);
		loadOrderAddress();
	}
	
	@Override
	void onAddressSelected(Location2 address) {
		order = address;
		updateViews();
	}
	
	/**
	 * Lookups are scoped to the start address's city, so mainSegment must be set.
	 */
	void loadOrderAddress() {
		scheduleAddressLookup(TaxiApp.session.getOrCreateSession().mainSegment.cityInfo);
	}

	@Override
	public void onStatusChanged(int status) {
		super.onStatusChanged(status);
		// Status code 1 re-runs the address lookup.
		if (status == 1) {
			loadOrderAddress();
		}
	}
}
