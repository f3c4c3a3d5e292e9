/*
 * Stores a history of location samples in a local SQLite database through one process-wide
 * instance obtained from getInstance. Each read or write method opens the database through the
 * helper, runs its statements and closes it before returning, so no connection is held between
 * calls. Rows are added singly or in batches, counted, read back in full, and pruned by time.
 */
package jp.co.velvenia.geoon.library.geolocation;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class GeoHistory {

    /**
     * One history row; time is in seconds as a double, because GeoLocationHandler fills it from
     * milliseconds divided by 1000.
     */
    public static class Location {
        public int type;
        public double time;
        public double latitude;
        public double longitude;

        public Location() {
            super();
        }

        /**
         * type is left out, so the JSON carries only time, lat and lng.
         */
        public JSONObject toJsonObject() throws JSONException {
            JSONObject json = new JSONObject();
            json.put("time", this.time);
            json.put("lat", this.latitude);
            json.put("lng", this.longitude);
            return json;
        }
    }

    private static class MySQLiteOpenHelper extends SQLiteOpenHelper {

        static final String DB = "geohistory.db";
        static final int DB_VERSION = 1;
        static final String CREATE_TABLE = "CREATE TABLE history ( _id integer primary key autoincrement"
                + ", type integer not null,time real not null,latitude real not null,longitude real not null"
                + ");";
        static final String DROP_TABLE = "DROP TABLE history;";

        public MySQLiteOpenHelper(Context context) {
            super(context, DB, null, DB_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL(CREATE_TABLE);
        }

        /**
         * Any version change drops the history table and recreates it empty, discarding stored
         * rows.
         */
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            db.execSQL(DROP_TABLE);
            onCreate(db);
        }
    }
    static GeoHistory history = null;
    MySQLiteOpenHelper hlpr;

    private GeoHistory(Context ctx) {
        super();
        hlpr = new MySQLiteOpenHelper(ctx);
    }

    public void add(GeoHistory.Location loc) {
        if (hlpr != null) {
            SQLiteDatabase db = hlpr.getWritableDatabase();
            db.execSQL("INSERT INTO history(type,time,latitude,longitude) VALUES(?,?,?,?)", new Object[] {
                    loc.type, loc.time, loc.latitude, loc.longitude
            });
            db.close();
        }
    }

    /**
     * All rows go through one open database but without a transaction, so each INSERT commits on
     * its own.
     */
    public void add(List<Location> locations) {
        if (hlpr != null) {
            SQLiteDatabase db = hlpr.getWritableDatabase();
            for (GeoHistory.Location loc : locations) {
                db.execSQL("INSERT INTO history(type,time,latitude,longitude) VALUES(?,?,?,?)", new Object[]{
                        loc.type, loc.time, loc.latitude, loc.longitude
                });
            }
            db.close();
        }
    }

    /**
     * Returns 0 when the query yields no row.
     */
    public int count() {
        int n = 0;
        if (hlpr != null) {
            SQLiteDatabase db = hlpr.getReadableDatabase();
            Cursor cur = db.rawQuery("SELECT count(*) FROM history", null);
            if (cur.moveToNext()) {
                n = cur.getInt(0);
            }
            cur.close();
            db.close();
        }
        return n;
    }

    /**
     * No ORDER BY is given, so the row order is whatever SQLite returns.
     */
    public List<GeoHistory.Location> getAll() {
        List<GeoHistory.Location> all = null;
        if (hlpr != null) {
            SQLiteDatabase db = hlpr.getReadableDatabase();
            Cursor cur = db.rawQuery("SELECT type,time,latitude,longitude FROM history", null);
            all = new ArrayList<GeoHistory.Location>();
            while (cur.moveToNext()) {
                GeoHistory.Location loc = new GeoHistory.Location();
                loc.type = cur.getInt(0);
                loc.time = cur.getDouble(1);
                loc.latitude = cur.getDouble(2);
                loc.longitude = cur.getDouble(3);
                all.add(loc);
            }
            cur.close();
            db.close();
        }
        return all;
    }

    /**
     * Deletes strictly older rows: with times 10, 20 and 30, removeAll(30) removes the first two
     * and keeps the row at 30.
     */
    public void removeAll(double time) {
        if (hlpr != null) {
            SQLiteDatabase db = hlpr.getWritableDatabase();
            db.execSQL("DELETE FROM history WHERE time < ?", new Object[] {
                    time
            });
            db.close();
        }
    }

    /**
     * The lock ensures only one instance is created; the helper keeps the Context of the first
     * caller.
     */
    public static GeoHistory getInstance(Context ctx) {
        synchronized (GeoHistory.class) {
            if (history == null) {
                history = new GeoHistory(ctx);
            }
        }
        return history;
    }

}
