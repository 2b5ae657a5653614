/*
 * Wraps the fused location provider. start stores the context, restores the last saved position
 * from SharedPreferences and, when Play Services and at least one location permission are
 * available, registers this object for updates on the main looper. Each fix replaces lastLocation
 * and goes to every registered PositionListener, and non-empty fixes are written back to
 * preferences at most once per 30 seconds. getPosition returns the live fix when it is non-empty
 * and the restored or saved one otherwise. start must run before updates arrive, because saving
 * uses the stored context.
 */
package app.location;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Looper;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationAvailability;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;

import app.util.AppUtils;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;

@SuppressLint("DefaultLocale")
public class LocationTracker extends LocationCallback {

	GeoPoint lastLocation = new GeoPoint();

	private GeoPoint lastKnownPosition = new GeoPoint();

	/**
	 * These are read only inside start, so a change takes effect from the next start.
	 */
	long intervalMillis = 2000;
	float distanceMeters = 10;
	Context context;
	final ArrayList<PositionListener> listeners = new ArrayList<>();

	public LocationTracker() {
	}

	/**
	 * Gives the great-circle distance in metres on a sphere, using the atan2 form. For example,
	 * latitudes 45 and 46 at the same longitude give an angle of 1 degree (0.017453 rad), and
	 * multiplying by R gives about 111 226 m. The result is NaN if either point is empty.
	 */
	public static double distanceBetween(GeoPoint p1, GeoPoint p2) {
		if (p1.isEmpty() || p2.isEmpty()) {
			return Double.NaN;
		}
		try {
			double R = 6372795; // Earth radius
			double lat1 = (p1.latitude * Math.PI) / 180;
			double lat2 = (p2.latitude * Math.PI) / 180;
			double lon1 = (p1.longitude * Math.PI) / 180;
			double lon2 = (p2.longitude * Math.PI) / 180;

			double cl1 = Math.cos(lat1);
			double cl2 = Math.cos(lat2);
			double sl1 = Math.sin(lat1);
			double sl2 = Math.sin(lat2);
			double delta = lon2 - lon1;
			double cdelta = Math.cos(delta);
			double sdelta = Math.sin(delta);

			double y = Math.sqrt(Math.pow(cl2 * sdelta, 2) + Math.pow(cl1 * sl2 - sl1 * cl2 * cdelta, 2));
			double x = sl1 * sl2 + cl1 * cl2 * cdelta;

			double angle = Math.atan2(y, x);
			return angle * R;
		} catch (Exception e) {
			return Double.NaN;
		}
	}

	/**
	 * Values are stored as floats, so restored coordinates have float precision. With no saved
	 * data both coordinates read 0, which leaves the point empty with timestamp 0.
	 */
	private void restoreLastPosition() {
		SharedPreferences sp = context.getSharedPreferences("GpsLastPos.xml", Context.MODE_PRIVATE);
		if (sp == null) {
			return;
		}

		lastKnownPosition.latitude = (double) sp.getFloat("lat", 0f);
		lastKnownPosition.longitude = (double) sp.getFloat("lon", 0f);
		lastKnownPosition.timestamp = sp.getLong("timeStamp", 0L);
	}

	private void dispatchPosition(GeoPoint position) {
		// Listeners run while the list is locked, and an exception from one listener is swallowed
		// so the others still get the position.
		synchronized (listeners) {
			for (PositionListener l : listeners) {
				try {
					l.onPositionChanged(position);
				} catch (Exception ex) {
				}
			}
		}
		try {
			if (!position.isEmpty()) {
				// Saves only when nothing valid is stored or the stored timestamp is more than 30
				// 000 ms old: a saved point 20 000 ms old is kept, and one 31 000 ms old is
				// replaced.
				if (lastKnownPosition.isEmpty() ||
						(System.currentTimeMillis() - lastKnownPosition.timestamp) > 30000) {
					SharedPreferences.Editor editor = context.getSharedPreferences("GpsLastPos.xml", Context.MODE_PRIVATE).edit();
					editor.putFloat("lat", position.latitude.floatValue());
					editor.putFloat("lon", position.longitude.floatValue());
					editor.putLong("timeStamp", position.timestamp);
					editor.commit();
					lastKnownPosition = position;
				}
			}
		} catch (Exception ex){
			AppUtils.logException(ex);
		}
	}

	private FusedLocationProviderClient locationClient;

	@Override
	public void onLocationAvailability(LocationAvailability locationAvailability) {
		Log.i("=========Availability", locationAvailability.toString());
	}

	@Override
	public void onLocationResult(LocationResult locationResult) {
		if (locationResult == null) {
			return;
		}
		Log.i("=========Result", locationResult.getLastLocation().toString());
		Location source = locationResult.getLastLocation();
		// lastLocation is guarded by this, matching getPosition, and listeners get a separate
		// GeoPoint built from the same Location.
		synchronized (this) {
			this.lastLocation = new GeoPoint(source);
		}
		dispatchPosition(new GeoPoint(source));
	}

	public GeoPoint getPosition() {
		synchronized (this) {
			if (this.lastLocation != null && !this.lastLocation.isEmpty()) {
				return this.lastLocation;
			}
			return lastKnownPosition;
		}
	}

	public void start(Context context) {
		try {
			// Earlier updates are removed first so that repeated calls do not stack registrations.
			// An early return leaves only the restored position available, and failures are
			// logged, not thrown.
			stopUpdates();
			this.context = context;
			restoreLastPosition();
			int result = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context);
			if (result != ConnectionResult.SUCCESS) {
				return;
			}

			if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) !=
					PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
				return;
			}

			this.locationClient = LocationServices.getFusedLocationProviderClient(context);
			if (this.locationClient != null) {
				this.locationClient.removeLocationUpdates(this);
				LocationRequest locationRequest = LocationRequest.create();
				locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
				locationRequest.setInterval(intervalMillis);
				// The fastest interval is half the normal one: 1000 ms with the default 2000.
				locationRequest.setFastestInterval(intervalMillis / 2);
				locationRequest.setSmallestDisplacement(distanceMeters);
				this.locationClient.requestLocationUpdates(locationRequest, this,
						Looper.getMainLooper());

			}
		} catch (Exception ex) {
			AppUtils.logError(ex.getMessage());
		}
	}

	public void stopUpdates() {
		try {
			if (this.locationClient != null) {
				this.locationClient.removeLocationUpdates(this);
				this.locationClient = null;
			}
		} catch (Exception ex) {
			AppUtils.logError(ex.getMessage());
		} finally {
			// The finally block clears the client even when removal throws, so the next start
			// registers afresh.
			this.locationClient = null;
		}
	}

	/**
	 * Duplicates are not filtered: a listener added twice is notified twice, and removeListener
	 * drops one occurrence.
	 */
	public void addListener(PositionListener listener) {
		synchronized (listeners) {
			listeners.add(listener);
		}
	}

	public void removeListener(PositionListener listener) {
		synchronized (listeners) {
			listeners.remove(listener);
		}
	}
}
