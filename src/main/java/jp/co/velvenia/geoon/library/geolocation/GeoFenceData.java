/*
 * Holds geofence setup parsed from JSON: a reference point with radius under "valid" and a list of
 * fence locations under "locations", each built by GeoFenceLocation.createFrom. Distances come
 * from the static distance method, which wraps two Android Location objects and returns metres
 * from distanceTo. find maps a geofence request id back to its parsed location by linear search.
 * dumpLocations and debugDump report every location's distance from a given point, to the log or
 * as text.
 */
package jp.co.velvenia.geoon.library.geolocation;

import android.location.Location;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class GeoFenceData {
    static final String TAG = "GeoFenceData";
    /**
     * Filled in JSON order by createFrom; it starts empty and is not null after construction.
     */
    public List<GeoFenceLocation> events;
    public double latitude;
    public double longitude;
    public double radius;

    public GeoFenceData() {
        super();
        this.events = new ArrayList<GeoFenceLocation>();
    }

    public static class GeoFenceLocation {
        public String geo_id;
        public String identifier;
        public List<Map<String, String>> events_enter;
        public List<Map<String, String>> events_exit;
        public double latitude;
        public double longitude;
        public String name;
        public double radius;

        GeoFenceLocation() {
            super();
        }

        float distance(double lat, double lng) {
            return GeoFenceData.distance(lat, lng, latitude, longitude);
        }

        /**
         * Turns an array of flat JSON objects into one string map per element, e.g.
         * [{"k":"a"},{"k":"b","m":"c"}] gives two maps of one and two entries; a non-object
         * element makes getJSONObject throw JSONException.
         */
        static List<Map<String, String>> parseStringMap(JSONArray json) throws JSONException {
            List<Map<String, String>> list = new ArrayList<Map<String, String>>();
            for (int i = 0; i < json.length(); ++i) {
                Map<String, String> map = new HashMap<String, String>();
                JSONObject item = json.getJSONObject(i);
                Iterator<String> itr = item.keys();
                while (itr.hasNext()) {
                    String key = itr.next();
                    map.put(key, item.getString(key));
                }
                list.add(map);
            }
            return list;
        }

        /**
         * The "id" value becomes the identifier that find compares with geofence request ids; when
         * it is absent a random UUID is assigned instead, so identifier is set either way.
         */
        static GeoFenceLocation createFrom(JSONObject json) throws JSONException {
            GeoFenceLocation e = new GeoFenceLocation();

            if (json.has("id")) {
                e.identifier = json.getString("id");
            } else {
                e.identifier = UUID.randomUUID().toString();
            }
            // When "geo" is present all five of its fields are required, since each getter throws
            // JSONException on a missing key; without "geo" the coordinates stay 0.0 and geo_id
            // and name stay null.
            if (json.has("geo")) {
                JSONObject geo = json.getJSONObject("geo");
                if (geo != null) {
                    e.geo_id = geo.getString("geo_id");
                    e.name = geo.getString("name");
                    e.latitude = geo.getDouble("lat");
                    e.longitude = geo.getDouble("lng");
                    e.radius = geo.getDouble("radius");
                }
            }
            // Both event lists are optional and stay null when their key is absent, which is why
            // GeoFenceHandler checks events_enter for null before use.
            if (json.has("events")) {
                e.events_enter = parseStringMap(json.getJSONArray("events"));
            }
            if (json.has("events-exits")) {
                e.events_exit = parseStringMap(json.getJSONArray("events-exits"));
            }
            return e;
        }
    }

    /**
     * Returns the distance in metres between two latitude/longitude pairs; the provider strings
     * only label the temporary Location objects.
     */
    public static float distance(double lat1, double lng1, double lat2, double lng2) {
        Location locA = new Location("point A");
        locA.setLatitude(lat1);
        locA.setLongitude(lng1);
        Location locB = new Location("point B");
        locB.setLatitude(lat2);
        locB.setLongitude(lng2);
        return locA.distanceTo(locB);
    }

    public float distance(double lat, double lng) {
        return GeoFenceData.distance(lat, lng, latitude, longitude);
    }

    /**
     * Compares against a fixed 500 metres from the reference point, not against the radius field;
     * a point 499.9 m away is valid, one at exactly 500 m is not.
     */
    public boolean isValid(double lat, double lng) {
        return (GeoFenceData.distance(lat, lng, latitude, longitude) < 500);
    }

    /**
     * getJSONObject and getJSONArray throw JSONException when "valid" or "locations" is missing,
     * so both keys are required, and one bad location entry aborts the whole parse.
     */
    public static GeoFenceData createFrom(JSONObject json) throws JSONException {
        GeoFenceData data = new GeoFenceData();

        JSONObject valid = json.getJSONObject("valid");
        if (valid != null) {
            data.latitude = valid.getDouble("lat");
            data.longitude = valid.getDouble("lng");
            data.radius = valid.getDouble("radius");
        }

        JSONArray evlocs = json.getJSONArray("locations");
        if (evlocs != null) {
            for (int i = 0; i < evlocs.length(); ++i) {
                JSONObject e = evlocs.getJSONObject(i);
                data.events.add(GeoFenceLocation.createFrom(e));
            }
        }

        return data;
    }

    public void dumpLocations(double lat, double lng) {
        Iterator<GeoFenceLocation> it = events.iterator();
        while (it.hasNext()) {
            GeoFenceLocation loc = it.next();
            Log.d(TAG, String.format(
                    "id:%s loc:[%f,%f] distance:%f",
                    loc.identifier, loc.latitude, loc.longitude, loc.distance(lat, lng))
            );
        }
    }

    /**
     * Same content as dumpLocations, but coordinates are rounded to three decimals and each line
     * ends in a newline; with no locations it returns an empty string.
     */
    public String debugDump(double lat, double lng) {
        StringBuffer sb = new StringBuffer();
        Iterator<GeoFenceLocation> it = events.iterator();
        while (it.hasNext()) {
            GeoFenceLocation loc = it.next();
            String s = String.format("id:%s loc:[%.3f,%.3f] distance:%f\n",
                            loc.identifier, loc.latitude, loc.longitude, loc.distance(lat, lng)
            );
            sb.append(s);
        }
        return sb.toString();
    }

    /**
     * Returns the first location whose identifier equals requestId, or null when none matches;
     * with a duplicated id the earlier entry wins.
     */
    public GeoFenceLocation find(String requestId) {
        Iterator<GeoFenceLocation> it = events.iterator();
        while (it.hasNext()) {
            GeoFenceLocation loc = it.next();
            if (loc.identifier.equals(requestId)) {
                return loc;
            }
        }
        return null;
    }
}
