// Stand-in for Google Maps (needs Play services).
package com.google.android.gms.maps;

/**
 * The flags are only stored, and nothing on the map changes.
 */
public class UiSettings {
    private boolean zoomGesturesEnabled = true;
    private boolean mapToolbarEnabled = true;

    public void setZoomGesturesEnabled(boolean enabled) {
        zoomGesturesEnabled = enabled;
    }

    public void setMapToolbarEnabled(boolean enabled) {
        mapToolbarEnabled = enabled;
    }

    public boolean isZoomGesturesEnabled() {
        return zoomGesturesEnabled;
    }

    public boolean isMapToolbarEnabled() {
        return mapToolbarEnabled;
    }
}
