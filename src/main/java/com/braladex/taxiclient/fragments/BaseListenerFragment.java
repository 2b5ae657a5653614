/*
 * Base for fragments that get session callbacks: it joins TaxiApp.session's listeners on resume
 * and leaves them on pause, so only a resumed fragment gets onResponse, onStatusChanged and
 * onError, which do nothing here.
 */
package com.braladex.taxiclient.fragments;

import app.network.api.ErrorInfo;
import app.network.api.Response;
import app.core.OrderCallback;
import app.core.TaxiApp;

public abstract class BaseListenerFragment extends BackHandlingFragment implements OrderCallback {

	@Override
	public boolean onBackPressed() {
		return false;
	}

	@Override
	public void onPause() {
		TaxiApp.session.removeListener(this);
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		TaxiApp.session.addListener(this);
	}

	@Override
	public void onResponse(Response response) {
	}

	@Override
	public void onStatusChanged(int status) {
	}

	@Override
	public void onError(ErrorInfo info) {
	}

}
