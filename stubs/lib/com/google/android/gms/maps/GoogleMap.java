// Stand-in for Google Maps (needs Play services): keeps the camera target, markers, max zoom and
// UI settings.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public class GoogleMap {
    private final Runnable onChange;
    private final UiSettings uiSettings;
    private final List<Marker> markers = new ArrayList<>();
    private LatLng cameraTarget;
    private float maxZoom = 21;

    GoogleMap(Runnable onChange) {
        this.onChange = onChange;
        uiSettings = new UiSettings();
    }

    public void moveCamera(CameraUpdate update) {
        cameraTarget = update.target;
        onChange.run();
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options, onChange);
        markers.add(marker);
        onChange.run();
        return marker;
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public void setMaxZoomPreference(float maxZoom) {
        this.maxZoom = maxZoom;
    }

    public LatLng getCameraTarget() {
        return cameraTarget;
    }

    public List<Marker> getMarkers() {
        return markers;
    }

    /**
     * Returns the value last passed to setMaxZoomPreference (21 before that), while the Maps SDK
     * reports the map's own maximum at the camera position.
     */
    public float getMaxZoomLevel() {
        return maxZoom;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("camera " + cameraTarget);
        for (Marker marker : markers) {
            sb.append("\nmarker ").append(marker.getTitle()).append(" ").append(marker.getPosition());
        }
        return sb.toString();
    }
}
