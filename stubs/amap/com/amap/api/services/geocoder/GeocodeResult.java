/*
 * Stand-in for the AMap SDK (com.amap.api), which is a map renderer with native code and a client of AMap's
 * servers and can't be had here. It holds only the members the app calls.
 */
package com.amap.api.services.geocoder;

/** Forward geocoding is never asked for: the type only. */
public class GeocodeResult {
}
