/*
 * Stand-in for the AMap SDK (com.amap.api), which is a map renderer with native code and a client of AMap's
 * servers and can't be had here. It holds only the members the app calls.
 */
package com.amap.api.maps.model;

/** A marker the map holds (this stand-in draws no tiles or markers). */
public final class Marker {
    private final MarkerOptions options;

    public Marker(MarkerOptions options) { this.options = options; }
}
