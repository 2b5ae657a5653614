/*
 * Holds a coordinate pair with an accuracy and a creation time, and converts it to and from a
 * space-separated "longitude latitude" string and to an osmdroid point. A point counts as empty
 * when either coordinate is NaN or exactly zero, and that test is what the location code uses to
 * mean "no position".
 */
package app.location;

import android.location.Location;
import android.text.TextUtils;

import org.osmdroid.api.IGeoPoint;

import app.util.AppUtils;

import java.io.Serializable;
import java.util.Locale;

public class GeoPoint implements Serializable {

	public Double latitude = Double.NaN;
	public Double longitude = Double.NaN;
	public Float accuracy = Float.MAX_VALUE;
	public long timestamp = System.currentTimeMillis();

	public GeoPoint() {}

	/**
	 * Takes longitude first, while toLatLng passes latitude first to osmdroid.
	 */
	public GeoPoint(double longitude, double latitude) {
		this.longitude = longitude;
		this.latitude = latitude;
	}

	/**
	 * timestamp keeps the time this object was built, not the fix time of source.
	 */
	public GeoPoint(Location source) {
		this.longitude = source.getLongitude();
		this.latitude = source.getLatitude();
		accuracy = source.getAccuracy();
	}

	// Expects "<longitude> <latitude>"
	public static GeoPoint parse(String coord) {
		// Null or empty input gives an empty point, and so does a missing or non-numeric token,
		// which is caught and logged.
		try {
			GeoPoint point = new GeoPoint();
			if (!TextUtils.isEmpty(coord)) {
				String[] arr = coord.split(" ");
				point.longitude = Double.parseDouble(arr[0]);
				point.latitude = Double.parseDouble(arr[1]);
			}
			return point;
		} catch (Exception ex) {
			AppUtils.logDebug(ex.getMessage());
			return new GeoPoint();
		}
	}

	public static boolean isNullOrEmpty(GeoPoint point) {
		return point == null || point.isEmpty();
	}

	public static boolean isNullOrEmptyPoint(GeoPoint point) {
		return point == null || point.isEmpty();
	}

	public String toCoordinateString() {
		if (isEmpty()) {
			return "0 0";
		}
		// The English locale keeps a dot separator, e.g. longitude 37.6 and latitude 55.75 give
		// "37.60000000 55.75000000".
		return String.format(Locale.ENGLISH, "%.8f %.8f",
				isEmpty() ? 0.0 : this.longitude,
				isEmpty() ? 0.0 : this.latitude);
	}

	public IGeoPoint toLatLng() {
		return new org.osmdroid.util.GeoPoint(this.latitude, this.longitude);
	}

	/**
	 * A zero in either coordinate also counts as empty, so points on the equator or the prime
	 * meridian are treated as missing.
	 */
	public boolean isEmpty() {
		return this.latitude.isNaN() || this.longitude.isNaN()
				|| this.latitude == 0 || this.longitude == 0;
	}
}
