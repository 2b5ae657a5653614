/*
 * Pairs an error code with a message, both stored exactly as given.
 */
package app.network.api;

public class ErrorInfo {

	public String code;
	public String message;

	public ErrorInfo(String code, String message) {
		this.code = code;
		this.message = message;

	}
}
