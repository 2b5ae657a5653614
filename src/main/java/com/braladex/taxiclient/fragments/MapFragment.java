/*
 * Base for osmdroid map screens. It sets the tile source on inflate, configures the map and its
 * listeners on resume, and keeps targetPoint as the point the map should show. onCreate seeds
 * targetPoint from the device position, then the last remembered centre, then the default centre.
 * Before the map is initialised, centerOnPoint only stores the point, and initMap then centres on
 * it. The state field enforces this order: onPause removes the map listener and the location
 * subscription and resets state to None, so the next resume runs initMap again. Scrolls, zooms and
 * finger lifts feed the new centre into setTargetPoint, which subclasses override.
 */
package com.braladex.taxiclient.fragments;

import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import java.util.ArrayList;
import java.util.List;

import app.core.TaxiApp;
import app.core.ViewIds;
import app.location.GeoPoint;
import app.location.LocationTracker;
import app.location.PositionListener;
import app.util.AppUtils;

public abstract class MapFragment extends BaseContentFragment implements PositionListener {
    protected org.osmdroid.views.MapView mapView;
    protected boolean autoCenter = false;


    /**
     * True from a touch move until the next finger lift; subclasses read it to tell user-driven
     * moves from programmatic ones.
     */
    boolean userDragging = false;
    /**
     * Kept so that onPause can remove the same listener that initMap added.
     */
    private org.osmdroid.events.MapListener mapListener;

    MapState state = MapState.None; // сейчас не на экране!!!

    private GeoPoint targetPoint; // ожидаемые координаты

    enum MapState {
        None, Initing, Inited
    }

    /**
     * Fits the box without animation, with the zoom capped at 16, then snaps to the whole zoom
     * level below. Any failure is logged and swallowed.
     */
    private void zoomToBox(final org.osmdroid.util.BoundingBox box) {
        try {
            mapView.zoomToBoundingBox(box, false, 0, 16.0, null);
            setZoomLevel(Math.floor(mapView.getZoomLevelDouble()));
        } catch (Exception e) {
            AppUtils.logDebug(e.getLocalizedMessage());
        }
    }

    @Override
    public void onPause() {
        mapView.removeMapListener(mapListener);
        mapListener = null;
        // Resetting state to None lets the next onResume run initMap again and keeps onMapMoved
        // and centerOnPoint from touching the map in the meantime.
        state = MapState.None;
        TaxiApp.locationTracker.removeListener(this);
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        initMap();
        // подписка на обновление координат
        TaxiApp.locationTracker.addListener(this);

    }

    @Override
    protected void onContentInflated(View view) {
        super.onContentInflated(view);

        mapView = view.findViewById(ViewIds.map);
        // Any configured tile URL other than the literal "OSM" becomes a custom source for zooms 0
        // to 19 with 256-pixel PNG tiles; an empty value or "OSM" uses the stock Mapnik source.
        if (!TextUtils.isEmpty(TaxiApp.dataManager.getMapTileSrc()) && !TextUtils.equals(TaxiApp.dataManager.getMapTileSrc(), "OSM")) {
            // настроить вручную
            mapView.setTileSource(
                    new org.osmdroid.tileprovider.tilesource.XYTileSource("MyMap", 0, 19, 256, ".png",
                            new String[]{
                                    TaxiApp.dataManager.getMapTileSrc()},
                            "© OpenStreetMap contributors"));
        } else {
            // готовый с сайта
            mapView.setTileSource(org.osmdroid.tileprovider.tilesource.TileSourceFactory.MAPNIK);
        }
    }

    protected void setTargetPoint(GeoPoint p) {
        targetPoint = p;
    }

    protected void centerOnPoint(final GeoPoint point, final int zoom, final boolean animate) {
        try {
            // Null or empty points are ignored. The point is stored as the target even before init
            // so that initMap can use it. After init, the move depends on the distance from the
            // current centre: under 1 m only the zoom changes; under 5 km with animate set, any
            // running animation is stopped and the map pans smoothly; otherwise, for example 12 km
            // away or animate false, the map jumps.
            if (point == null || point.isEmpty())
                return;
            targetPoint = point;
            if (state != MapState.Inited)
                return;
            final org.osmdroid.api.IMapController mapController = mapView.getController();

            final org.osmdroid.api.IGeoPoint current = mapView.getMapCenter();
            final Double distance = LocationTracker.distanceBetween(new GeoPoint(current.getLongitude(), current.getLatitude()), targetPoint);
            if (distance < 1) {
                setZoomLevel(zoom);
            } else if (distance < 5000 && animate) {
                mapController.stopAnimation(true); // сброс ранее запущенных анимаций
                mapController.animateTo(new org.osmdroid.util.GeoPoint(targetPoint.latitude, targetPoint.longitude));
                setZoomLevel(zoom);
            } else {
                mapController.setCenter(new org.osmdroid.util.GeoPoint(targetPoint.latitude, targetPoint.longitude));
                setZoomLevel(zoom);
            }
        } catch (Exception e) {
            AppUtils.logDebug(e.getMessage());
        }
    }

    protected void centerOnPointDefault(final GeoPoint p) {
        centerOnPoint(p, 17, false);
    }

    void onMapReady() {

    }

    void initMap() {
        // Runs once per resume cycle. If setup throws partway, state stays Initing and later
        // resumes skip setup until onPause resets it.
        if (state != MapState.None) return; // инициализация уже выполнена

        state = MapState.Initing;
        try {
            mapView.setTilesScaledToDpi(true);
            mapView.getZoomController().setVisibility(org.osmdroid.views.CustomZoomButtonsController.Visibility.NEVER);
            mapView.setMultiTouchControls(true);
            mapView.setZoomRounding(true);

            mapView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(final View v, final MotionEvent e) {

                    // Returning false leaves every event to the map's own gestures, and a finger
                    // lift also reports the final centre.
                    if (e.getAction() == MotionEvent.ACTION_MOVE) {
                        userDragging = true;
                    } else if (e.getAction() == MotionEvent.ACTION_UP) {
                        userDragging = false;
                        onMapMoved(mapView.getMapCenter());
                    }
                    return false;
                }
            });

            mapView.addOnFirstLayoutListener(new org.osmdroid.views.MapView.OnFirstLayoutListener() {
                @Override
                public void onFirstLayout(final View view, final int left, final int top, final int right, final int bottom) {
                }
            });

            mapListener = new org.osmdroid.events.MapListener() {
                @Override
                public boolean onScroll(org.osmdroid.events.ScrollEvent event) {
                    onMapMoved(mapView.getMapCenter());
                    return false;
                }

                @Override
                public boolean onZoom(org.osmdroid.events.ZoomEvent event) {
                    onMapMoved(mapView.getMapCenter());
                    return false;
                }
            };
            mapView.addMapListener(mapListener);

            // Must be Inited before the call below, because centerOnPoint does nothing in any
            // other state.
            state = MapState.Inited;

            // An empty target falls back to the default centre and zoom from settings; otherwise
            // zoom 17. targetPoint must be non-null here.
            centerOnPoint(targetPoint.isEmpty() ? TaxiApp.getSettings().defaultCenter : targetPoint,
                    targetPoint.isEmpty() ? TaxiApp.getSettings().zoomLevel : 17,
                    false);
            onMapReady();
        } catch (Exception e) {
            AppUtils.logDebug(e.getMessage());
        }
    }

    /**
     * Centres on the box around both points, enlarged by 1.25, then fits the zoom to it. If the
     * view has no height yet, the zoom waits for the next global layout, and the listener removes
     * itself after its first run using the older method name below Jelly Bean.
     */
    protected void showRouteBetween(final GeoPoint from, final GeoPoint to) {
        try {
            List<org.osmdroid.util.GeoPoint> pts = new ArrayList<>();
            pts.add(new org.osmdroid.util.GeoPoint(from.latitude, from.longitude));
            pts.add(new org.osmdroid.util.GeoPoint(to.latitude, to.longitude));
            final org.osmdroid.util.BoundingBox box = org.osmdroid.util.BoundingBox.fromGeoPoints(pts).increaseByScale(1.25f);
            mapView.getController().setCenter(box.getCenterWithDateLine());

            if (mapView.getHeight() > 0) {
                zoomToBox(box);
            } else {
                mapView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        zoomToBox(box);
                        ViewTreeObserver obs = mapView.getViewTreeObserver();
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                            obs.removeGlobalOnLayoutListener(this);
                        } else {
                            obs.removeOnGlobalLayoutListener(this);
                        }
                    }
                });
            }
        } catch (Exception e) {
            AppUtils.logDebug(e.getLocalizedMessage());
        }
    }


    /**
     * Called before the map is inflated: only stores a non-empty point for initMap.
     */
    protected void setInitialPoint(GeoPoint p) {
        if (!p.isEmpty())
            targetPoint = p;
    }

    protected GeoPoint getTargetPoint() {
        return targetPoint;
    }

    protected void showRouteIfValid(GeoPoint from, GeoPoint to) {
        // If both points are missing, nothing happens. If one is missing, the map centres on the
        // other at zoom 15. If both are present, the map fits the route.
        if (GeoPoint.isNullOrEmptyPoint(from) && GeoPoint.isNullOrEmptyPoint(to))
            return;
        if (GeoPoint.isNullOrEmptyPoint(to)) {
            centerOnPoint(from, 15, true);
        } else
            // Handles not empty A or B
            if (GeoPoint.isNullOrEmptyPoint(from)) {
                centerOnPoint(to, 15, true);
            } else {
                showRouteBetween(from, to);
            }

    }

    void setZoomLevel(final double level) {
        // тоько если сильно разошлись
        if (Math.abs(mapView.getZoomLevelDouble() - level) < 0.1)
            return;

        mapView.getController().setZoom(level);
    }

    public void onMapMoved(final org.osmdroid.api.IGeoPoint center) {
        // Ignored until the map is initialised; the centre update is posted through
        // runOnUiThreadSafely, and any failure in it is logged.
        if (state != MapState.Inited)
            return;

        runOnUiThreadSafely(new Runnable() {
            @Override
            public void run() {
                try {
                    setTargetPoint(new GeoPoint(center.getLongitude(), center.getLatitude()));
                } catch (Exception e) {
                    AppUtils.logException(e);
                }
            }

        });
    }

    @Override
    public void onPositionChanged(final GeoPoint value) {

    }

    @Override
    public void onStatusChanged(int status) {
        super.onStatusChanged(status);
        // Status 14 recreates the hosting activity.
        if (status == 14) {
            getActivity().recreate();
        }
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Each source in the fallback chain must be non-null, since isEmpty is called on it.
        targetPoint = TaxiApp.locationTracker.getPosition();
        if (targetPoint.isEmpty()) targetPoint = TaxiApp.lastMapCenter;
        if (targetPoint.isEmpty()) targetPoint = TaxiApp.getSettings().defaultCenter;

        setHasOptionsMenu(true);
    }


    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        return super.onCreateView(inflater, container, savedInstanceState);
    }

}
