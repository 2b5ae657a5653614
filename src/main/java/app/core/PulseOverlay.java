/*
 * Animates a search pulse on an osmdroid map while the active trip has no driver. A centre circle
 * grows from the pickup point and fades, and ring views appear at nearby drivers' screen positions
 * with delays proportional to their distance. Each completed pulse posts a restart through the
 * Handler with the next radius from radii, stopping at the last one. refresh decides from the
 * session's active trip whether to start or stop. Rings move between activeRings and idleRings, so
 * their views are created once and reused.
 */
package app.core;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.graphics.Point;
import android.os.Handler;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import app.core2.AppContext;
import app.location.GeoPoint;
import app.location.LocationTracker;
import app.util.AppUtils;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashSet;

import org.osmdroid.views.MapView;

public class PulseOverlay {

    /**
     * Pooled ring view with its fade-in then fade-out sequence; the set's listener returns the
     * ring to the pool when it ends or is cancelled.
     */
    class Ring {
        RelativeLayout view;
        AnimatorSet set;
        ObjectAnimator fadeIn;
        ObjectAnimator fadeOut;
    }

    Handler handler = new Handler();
    /**
     * Search radii in metres; radiusIndex advances one step per finished pulse and stays at 2000
     * once reached.
     */
    int radii[] = new int[]{300, 400, 550, 700, 900, 1100, 1400, 1700, 2000};
    int radiusIndex = 0;

    /**
     * Pulse timing: the centre scales for cycleMs + fadeMs (15000 ms) and fades during the last
     * fadeMs.
     */
    int cycleMs = 12000;
    int fadeMs = 3000;
    /**
     * Ring size in pixels; the constructor overwrites it with 40 dp scaled by display density,
     * e.g. 80 px at density 2, keeping 56 only if that fails.
     */
    int ringSize = 56;
    int fadeInMs = 1000;                    // время появления ring
    int ringLifeMs = 5000;

    MapView mapView;
    FrameLayout container;

    // центральный круг, масштабируется через setScaleX/Y
    RelativeLayout centerView;
    AnimatorSet pulseSet;

    public PulseOverlay(MapView mapView, FrameLayout container) {
        this.mapView = mapView;
        this.container = container;

        centerView = new RelativeLayout(container.getContext());
        // Starts at 1x1 px; startPulse sizes and positions it through layout params.
        centerView.setLayoutParams(new FrameLayout.LayoutParams(1, 1));
        ImageView centerCircle = new ImageView(container.getContext());
        centerCircle.setImageDrawable(AppContext.getContext().getResources().getDrawable(DrawableRes.pulseCenter));
        RelativeLayout.LayoutParams imageParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        centerCircle.setLayoutParams(imageParams);
        centerView.addView(centerCircle);
        container.addView(centerView);

        try {
            ringSize = (int) (40 * container.getResources().getDisplayMetrics().density);
        } catch (Exception e) {
            AppUtils.logException(e);
        }
    }

    /**
     * Reuses an idle ring when one exists; otherwise it builds a hidden view, adds it to the
     * container and wires its animations once. Either way the ring is registered as active before
     * return.
     */
    private Ring obtainRing() {
        if (idleRings.size() > 0) {
            Ring ring = idleRings.pop();
            activeRings.add(ring);
            return ring;
        } else {
            final Ring ring = new Ring();
            RelativeLayout view = new RelativeLayout(container.getContext());
            FrameLayout.LayoutParams viewParams = new FrameLayout.LayoutParams(ringSize, ringSize);
            viewParams.leftMargin = 0;
            viewParams.topMargin = 0;
            view.setLayoutParams(viewParams);
            view.setVisibility(View.GONE);
            ImageView img = new ImageView(container.getContext());
            img.setImageDrawable(AppContext.getContext().getResources().getDrawable(DrawableRes.pulseRing));
            img.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
            view.addView(img);

            container.addView(view);
            {
                ring.view = view;
                ring.set = new AnimatorSet();
                ring.fadeIn = ObjectAnimator.ofFloat(view, "alpha", 1);
                ring.fadeIn.setDuration(fadeInMs);
                ring.fadeOut = ObjectAnimator.ofFloat(view, "alpha", 0);
                ring.fadeOut.setDuration(ringLifeMs);
                ring.set.addListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        recycleRing(ring);
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {
                        recycleRing(ring);
                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {
                    }
                });
                // Fade-in to full alpha runs first, then the slower fade-out to zero; the set's
                // end triggers recycling.
                ring.set.playSequentially(ring.fadeIn, ring.fadeOut);
            }
            activeRings.add(ring);
            return ring;
        }
    }

    HashSet<Ring> activeRings = new HashSet<Ring>();
    ArrayDeque<Ring> idleRings = new ArrayDeque<Ring>();

    private int currentRadius() {
        int radiusMeters = radii[radiusIndex];
        // Converts the diameter (twice the radius in metres) to pixels at the current zoom, so the
        // result is the full width of the pulse.
        return (int) mapView.getProjection().metersToPixels(radiusMeters * 2);
    }

    /**
     * Returns coordinates relative to the map view's top-left corner, found by projecting the
     * screen origin back and forth and subtracting. Points outside the view's width and height
     * give null, so off-screen targets are skipped.
     */
    public static Point toScreenPoint(org.osmdroid.util.GeoPoint geoPoint, MapView mapView) {
        Point out = new Point();
        org.osmdroid.views.Projection proj = mapView.getProjection();
        proj.toPixels(geoPoint, out);
        org.osmdroid.util.GeoPoint topLeft = (org.osmdroid.util.GeoPoint) proj.fromPixels(0, 0);
        Point topLeftPix = new Point();
        proj.toPixels(topLeft, topLeftPix);
        out.x -= topLeftPix.x;
        out.y -= topLeftPix.y;

        if (out.x <= mapView.getWidth() && out.y <= mapView.getHeight() && out.x >= 0 && out.y >= 0) {
            return out;
        }
        return null;
    }

    private void recycleRing(final Ring ring) {
        // Removing first makes the call a no-op for rings already idle; the cancel below fires
        // onAnimationCancel, which re-enters here and returns at once.
        if (activeRings.remove(ring)) {
            ring.set.cancel();
            ring.view.setVisibility(View.GONE);
            idleRings.add(ring);
        }
    }

    private void startPulseSafely() {
        try {
            startPulse();
        } catch (Exception e) {
            AppUtils.logException(e);
        }
    }

    /**
     * Always tears down the previous pulse, then quits without drawing if there is no trip, a
     * driver is assigned, or the pickup point is empty or off screen.
     */
    private void startPulse() {
        stopPulse();

        if (centerView == null) {
            return;
        }

        Order details = TaxiApp.session.getActiveTrip();
        if (details == null) {
            return;
        }
        if (details.driver != null) {
            return;
        }

        GeoPoint center = details.getFirstLocation().getLatLng();
        if(center.isEmpty()) {
            return;
        }

        Point screenPos = toScreenPoint(new org.osmdroid.util.GeoPoint(center.latitude, center.longitude), mapView);
        if(screenPos == null) {
            return;
        }

        int radius = currentRadius();
        // E.g. a 400 px diameter grows to 400 + 400·3000/15000 = 480 px, centred on the pickup
        // point by half-size margins.
        int size = radius;
        // учесть альфа фейдаут
        size += (int)(radius * 1.0 * fadeMs / (fadeMs + cycleMs));
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(size, size);
        lp.leftMargin = screenPos.x - (size / 2);
        lp.topMargin = screenPos.y - (size / 2);
        centerView.setLayoutParams(lp);
        centerView.setVisibility(View.VISIBLE);

        // The circle starts nearly zero in size at full alpha, then scales linearly to 1 over
        // 15000 ms while alpha drops to 0 in the last 3000 ms.
        centerView.setScaleX(0.01f);
        centerView.setScaleY(0.01f);
        centerView.setAlpha(1);

        pulseSet = new AnimatorSet();
        ObjectAnimator scaleX = ObjectAnimator.ofFloat(centerView, "scaleX", 1);
        ObjectAnimator scaleY = ObjectAnimator.ofFloat(centerView, "scaleY", 1);
        ObjectAnimator fadeOut = ObjectAnimator.ofFloat(centerView, "alpha", 0);
        scaleX.setDuration(cycleMs + fadeMs);
        scaleX.setInterpolator(new LinearInterpolator());
        scaleY.setDuration(cycleMs + fadeMs);
        scaleY.setInterpolator(new LinearInterpolator());
        fadeOut.setDuration(fadeMs);
        fadeOut.setStartDelay(cycleMs);

        pulseSet.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
            }

            // Set by stopPulse's cancel, which also fires onAnimationEnd; the flag keeps a
            // cancelled pulse from scheduling a restart. Each pulse gets its own listener, so the
            // flag never carries over.
            boolean cancelled = false;
            @Override
            public void onAnimationEnd(Animator animation) {
                if(cancelled) {
                    return;
                }
                // The restart is posted rather than run inline, so it happens outside this
                // callback; stopPulse removes it if still pending.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if(radiusIndex < radii.length - 1) {
                            radiusIndex++;
                        }
                        startPulseSafely();
                    }
                });
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                cancelled = true;
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }
        });
        pulseSet.playTogether(scaleX, scaleY, fadeOut);
        pulseSet.start();

        showNearbyCars(details);
    }

    /**
     * Shows rings only for drivers within the current radius in metres and inside the view; all
     * ring animations are started together after placement.
     */
    private void showNearbyCars(final Order details) {
        clearRings();
        for (Order.NearestDriver driver : details.nearestDrivers) {
            int distanceMeters = (int) LocationTracker.distanceBetween(details.getFirstLocation().getLatLng(), driver.position);
            // Drivers beyond the radius are skipped, which also bounds the delay product below to
            // 12000·2000.
            if (distanceMeters > radii[radiusIndex]) {
                continue;
            }

            Point carScreenPos = toScreenPoint(new org.osmdroid.util.GeoPoint(driver.position.latitude, driver.position.longitude), mapView);
            if(carScreenPos == null) {
                continue;
            }

            final Ring ring = obtainRing();
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(ringSize, ringSize);

            lp.leftMargin = carScreenPos.x - (ringSize / 2);
            lp.topMargin = carScreenPos.y - (ringSize / 2);

            // Rotates the ring view against the driver's azimuth in degrees, truncated to an
            // integer.
            ring.view.setRotation(-(int) driver.azimuth);
            ring.view.setLayoutParams(lp);
            ring.view.setVisibility(View.VISIBLE);
            ring.view.setAlpha(0);

            ring.fadeIn.setFloatValues();

            // задержка появления пропорциональна расстоянию до машины
            int delay = distanceMeters == 0 ? 0 : (int) (cycleMs * distanceMeters / radii[radiusIndex]);
            // E.g. a driver 150 m away with a 300 m radius fades in after 12000·150/300 = 6000 ms;
            // one at the edge waits the full cycle.
            ring.fadeIn.setStartDelay(delay);

            ring.fadeOut.setDuration(ringLifeMs);

        }
        // clearRings emptied activeRings at the start, so this starts exactly the rings placed
        // above.
        for (Ring ring : activeRings) {
            ring.set.start();
        }
    }

    public void stopAll() {
        clearRings();
        stopPulse();
    }

    /**
     * Does nothing unless a pulse exists. Cancelling before nulling lets the listener mark itself
     * cancelled, and removing handler callbacks drops a restart already posted.
     */
    public void stopPulse() {
        try {
            if (pulseSet != null) {
                pulseSet.cancel();
                pulseSet = null;
                centerView.setVisibility(View.GONE);
                handler.removeCallbacksAndMessages(null);
            }
        } catch (Exception e) {
            AppUtils.logException(e);
        }
    }

    public void clearRings() {
        try {
            // копия, т.к. recycleRing удаляет из activeRings
            ArrayList<Ring> q = new ArrayList<PulseOverlay.Ring>();
            q.addAll(activeRings);

            for (Ring ring : q) {
                ring.set.cancel();
                recycleRing(ring);
            }
        } catch (Exception e) {
            AppUtils.logException(e);
        }
    }

    /**
     * Syncs with the session's active trip. It stops everything when there is no trip or a driver
     * is assigned, leaves a running pulse alone so its animation is not reset, and otherwise
     * starts one.
     */
    public void refresh() {
        Order details = TaxiApp.session.getActiveTrip();
        if (details == null) {
            stopAll();
            return;
        }
        if (details.driver != null) {
            stopAll();
            return;
        }
        if (pulseSet != null) {
            return;
        }

        startPulseSafely();
    }

    /**
     * radiusIndex is not reset, so the new pulse continues at the current radius.
     */
    public void restart() {
        stopAll();
        startPulseSafely();
    }
}
