/*
 * Pairs a string key with a value of any type.
 */
package app.network.api;

public class KeyValue {

	public String key;
	public Object value;

	public KeyValue(String key, Object value) {
		this.key = key;
		this.value = value;
	}
}
