/*
 * Callback pair: one method takes a parsed Response, the other an ErrorInfo.
 */
package app.network.api;

public interface ResponseListener {
	public void onResponse(Response response);
	public void onError(ErrorInfo details);
}
