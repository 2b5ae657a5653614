/*
 * Receives each position LocationTracker dispatches, including positions that may be empty.
 */
package app.location;

public interface PositionListener {
	void onPositionChanged(GeoPoint position);
}
