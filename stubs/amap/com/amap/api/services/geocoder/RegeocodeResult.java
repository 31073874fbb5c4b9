/*
 * Stand-in for the AMap SDK (com.amap.api), which is a map renderer with native code and a client of AMap's
 * servers and can't be had here. It holds only the members the app calls.
 */
package com.amap.api.services.geocoder;

public class RegeocodeResult {
    private final RegeocodeAddress regeocodeAddress;

    public RegeocodeResult(RegeocodeAddress regeocodeAddress) { this.regeocodeAddress = regeocodeAddress; }

    /** null when no place lies within the query's radius. */
    public RegeocodeAddress getRegeocodeAddress() { return regeocodeAddress; }
}
