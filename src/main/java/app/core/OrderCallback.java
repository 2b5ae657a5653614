package app.core;

import app.network.api.ErrorInfo;
import app.network.api.Response;

/**
 * Listener for an order's status, location and update events.
 */
public interface OrderCallback {
    void onStatusChanged(int status);
    void onLocationChanged(Response geoLocation);
    void onOrderUpdated(ErrorInfo info);
}
