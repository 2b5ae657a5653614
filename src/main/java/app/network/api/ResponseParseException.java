/*
 * Builds a Russian-language message that quotes the failed command and appends the cause's
 * message.
 */
package app.network.api;

public class ResponseParseException extends Exception {
	
	public ResponseParseException(String command, String message) {
		super(String.format("Ошибка при разборе ответа на команду \"%s\". %s", command, message));
	}
}
