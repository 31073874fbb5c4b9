/*
 * Stand-in for the AMap SDK (com.amap.api), which is a map renderer with native code and a client of AMap's
 * servers and can't be had here. It holds only the members the app calls.
 */
package com.amap.api.maps;

import com.amap.api.maps.model.LatLng;

/** Where the camera goes; a NaN zoom keeps the current one. */
public final class CameraUpdate {
    final LatLng target;
    final float zoom;

    CameraUpdate(LatLng target, float zoom) {
        this.target = target;
        this.zoom = zoom;
    }
}
