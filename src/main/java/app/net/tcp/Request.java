/*
 * A queued request whose key is sent as text; matches treats equal keys, ignoring case, on the
 * same target object as duplicates.
 */
package app.net.tcp;

public class Request {

	public String key;
	public Object target;

	public long timestamp = System.currentTimeMillis();

	// ------------------------------------------------------------------------
	public boolean matches(Request other) {
		return this.key.equalsIgnoreCase(other.key) && this.target == other.target;
	}
}
