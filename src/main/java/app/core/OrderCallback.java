package app.core;

import app.network.api.ErrorInfo;
import app.network.api.Response;

/**
 * Listener for the order status and for the server's replies and errors.
 */
public interface OrderCallback {
    void onStatusChanged(int status);
    void onResponse(Response response);
    void onError(ErrorInfo info);
}
