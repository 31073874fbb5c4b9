/*
 * Stand-in for the AMap SDK (com.amap.api), which is a map renderer with native code and a client of AMap's
 * servers and can't be had here. It holds only the members the app calls.
 */
package com.amap.api.services.core;

import com.amap.api.maps.AMapUtils;
import com.amap.api.maps.model.LatLng;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Not part of the SDK: the small POI list (pois.json beside this class) that the stand-in PoiSearch and
 * GeocodeSearch answer from, in place of AMap's servers.
 */
public final class StandInPlaces {
    private static List<PoiItem> all;

    private StandInPlaces() {}

    public static synchronized List<PoiItem> all() {
        if (all != null) return all;
        List<PoiItem> list = new ArrayList<>();
        try (InputStream in = StandInPlaces.class.getResourceAsStream("pois.json")) {
            JSONArray arr = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getJSONArray("pois");
            for (int i = 0; i < arr.length(); i++) {
                JSONObject o = arr.getJSONObject(i);
                list.add(new PoiItem(o.getString("title"), o.getString("snippet"),
                        new LatLonPoint(o.getDouble("lat"), o.getDouble("lng")),
                        o.getString("provinceName"), o.getString("cityName"), o.getString("adName")));
            }
        } catch (Exception e) {
            throw new IllegalStateException("pois.json unreadable", e);
        }
        return all = Collections.unmodifiableList(list);
    }

    /** The places within radius metres of the point, nearest first. */
    public static List<PoiItem> within(LatLonPoint center, double radius) {
        List<PoiItem> found = new ArrayList<>();
        for (PoiItem p : all()) if (distance(center, p) <= radius) found.add(p);
        found.sort(Comparator.comparingDouble(p -> distance(center, p)));
        return found;
    }

    /** Province, city, district and street joined, as AMap writes an address. */
    public static String address(PoiItem p) {
        return p.getProvinceName() + p.getCityName() + p.getAdName() + p.getSnippet();
    }

    private static float distance(LatLonPoint c, PoiItem p) {
        LatLonPoint q = p.getLatLonPoint();
        return AMapUtils.calculateLineDistance(new LatLng(c.getLatitude(), c.getLongitude()), new LatLng(q.getLatitude(), q.getLongitude()));
    }
}
