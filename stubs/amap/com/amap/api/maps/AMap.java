/*
 * Stand-in for the AMap SDK (com.amap.api), which is a map renderer with native code and a client of AMap's
 * servers and can't be had here. It holds only the members the app calls.
 */
package com.amap.api.maps;

import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

/**
 * The map of a {@link MapView}: it keeps its camera, moves it on moveCamera/animateCamera (and on a drag of the
 * view) and tells the camera-change listener; a tap on the view reaches the click listener.
 */
public class AMap {
    public static final int MAP_TYPE_NORMAL = 1;

    public interface OnCameraChangeListener {
        void onCameraChange(CameraPosition position);

        void onCameraChangeFinish(CameraPosition position);
    }

    public interface OnMapClickListener {
        void onMapClick(LatLng latLng);
    }

    private final float density;
    private final UiSettings uiSettings = new UiSettings();
    private final List<Marker> markers = new ArrayList<>();
    private int mapType = MAP_TYPE_NORMAL;
    private LatLng target = new LatLng(39.90923, 116.397428);   // 北京，真实 SDK 的默认中心
    private float zoom = 10f;
    private OnCameraChangeListener cameraListener;
    private OnMapClickListener clickListener;

    AMap(float density) { this.density = density; }

    public int getMapType() { return mapType; }

    public void setMapType(int type) { mapType = type; }

    public UiSettings getUiSettings() { return uiSettings; }

    public void moveCamera(CameraUpdate update) { animateCamera(update); }

    /** No animation here: the camera jumps and both listener calls follow at once. */
    public void animateCamera(CameraUpdate update) {
        target = update.target;
        if (!Float.isNaN(update.zoom)) zoom = update.zoom;
        cameraChanged(true);
    }

    public Marker addMarker(MarkerOptions options) {
        Marker m = new Marker(options);
        markers.add(m);
        return m;
    }

    public void setOnCameraChangeListener(OnCameraChangeListener listener) { cameraListener = listener; }

    public void setOnMapClickListener(OnMapClickListener listener) { clickListener = listener; }

    // —— used by MapView's touch handling ——

    /** The point dx/dy pixels from the view's centre (Web Mercator scale at the camera's zoom). */
    LatLng offsetFromCenter(float dx, float dy) {
        double metresPerPx = 156543.03392 * Math.cos(Math.toRadians(target.latitude)) / Math.pow(2, zoom) / density;
        double lat = target.latitude - dy * metresPerPx / 111320.0;
        double lng = target.longitude + dx * metresPerPx / (111320.0 * Math.cos(Math.toRadians(target.latitude)));
        return new LatLng(lat, lng);
    }

    void dragBy(float dx, float dy) {
        target = offsetFromCenter(dx, dy);
        cameraChanged(false);
    }

    void dragEnded() { cameraChanged(true); }

    void tap(float dx, float dy) {
        if (clickListener != null) clickListener.onMapClick(offsetFromCenter(dx, dy));
    }

    private void cameraChanged(boolean finished) {
        OnCameraChangeListener l = cameraListener;
        if (l == null) return;
        CameraPosition p = new CameraPosition(target, zoom);
        l.onCameraChange(p);
        if (finished) l.onCameraChangeFinish(p);
    }
}
