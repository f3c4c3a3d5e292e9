/*
 * Process-wide buffer of the most recent POI ids. addQueue keeps at most five, and toJSONArray
 * hands them over and empties the buffer, so each id is reported once.
 */
package jp.co.velvenia.geoon.library.geolocation;

import java.util.ArrayDeque;
import java.util.Queue;

import org.json.JSONArray;

class TracePoiId {

    private static final int QUEUE_SIZE = 5;
    private static TracePoiId sInstance = new TracePoiId();

    private Queue<String> traces = new ArrayDeque<String>();

    public static TracePoiId getInstance() {
        return sInstance;
    }

    /**
     * Each add grows the queue by one, so on reaching six entries a single poll drops the oldest
     * and the five newest remain.
     */
    public void addQueue(String value) {
        traces.add(value);
        if (traces.size() > QUEUE_SIZE) {
            for (int i = QUEUE_SIZE; i < traces.size(); i++) {
                traces.poll();
            }
        }
    }

    public void deleteQueue() {
        while (traces.size() > 0) {
            traces.poll();
        }
    }

    public JSONArray toJSONArray() {
        JSONArray array = new JSONArray();
        while (traces.size() > 0) {
            String s = traces.poll();
            array.put(s);
        }
        return array;
    }
}
