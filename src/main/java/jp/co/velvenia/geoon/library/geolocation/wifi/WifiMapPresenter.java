/*
 * Wraps the GoogleMap for the Wi-Fi screen. It centers the camera on the last GPS fix, enables the
 * my-location layer when a location permission is granted, geocodes search text to move the
 * camera, and redraws one marker per spot. WifiActivityUtil uses the camera target it reports as
 * the search center. Each marker's snippet carries the spot's geo_id for click handling.
 */
package jp.co.velvenia.geoon.library.geolocation.wifi;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.support.v4.app.ActivityCompat;
import android.util.Log;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import java.io.IOException;
import java.util.List;

import jp.co.velvenia.porrima.library.R;

class WifiMapPresenter {
    /**
     * Static, so it outlives the presenter; it stays null until focusCurrentPosition finds a GPS
     * fix.
     */
    public static Location lastLocation;

    private Context ctx = null;
    private GoogleApiClient locClient = null;
    private GoogleMap map = null;
    private LocationManager locManager = null;

    public WifiMapPresenter(Context ctx, GoogleMap googleMap) {
        this.ctx = ctx;
        this.map = googleMap;

        locManager = (LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE);
        locClient = new GoogleApiClient.Builder(ctx).addApi(LocationServices.API).build();
        locClient.connect();
    }

    private void myLocationEnable() {
        // Either fine or coarse permission is enough; with neither, the my-location layer stays
        // off.
        if (ActivityCompat.checkSelfPermission(ctx, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && ActivityCompat.checkSelfPermission(ctx, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }

        map.setMyLocationEnabled(true);
    }

    public void focusCurrentPosition() {
        myLocationEnable();

        if (ActivityCompat.checkSelfPermission(ctx, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && ActivityCompat.checkSelfPermission(ctx, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }

        // Reads only the cached GPS provider fix; without one the camera stays where it is.
        Location location = locManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        if (location == null) {
            return;
        }

        lastLocation = location;
        LatLng currentPosition = new LatLng(location.getLatitude(), location.getLongitude());
        // Zoom 15 is used both here and for search results.
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(currentPosition, 15));
    }

    public void renderMarkerOfWifi(List<WifiSolrDTO> wifiList) {
        // Clears all markers and other overlays before drawing the new set.
        map.clear();

        for (WifiSolrDTO solrDTO : wifiList) {
            LatLng point = new LatLng(solrDTO.getLat(), solrDTO.getLng());
            // The snippet holds geo_id, which WifiActivityUtil.onMarkerClick reads back.
            MarkerOptions marker = new MarkerOptions().position(point).title(solrDTO.getFacility_name()).snippet(solrDTO.getGeo_id());
            marker.icon(BitmapDescriptorFactory.fromResource(R.mipmap.wifi));
            map.addMarker(marker);
        }
    }

    public LatLng currentLocation() {
        // The camera center, which differs from the device position after panning or a search.
        return map.getCameraPosition().target;
    }

    public void locationSearch(String location) {
        Geocoder geocoder = new Geocoder(ctx);
        try {
            // Asks only for the best match; no match or an I/O failure leaves the camera
            // unchanged, and a failure is logged.
            List<Address> addressList = geocoder.getFromLocationName(location, 1);
            if (addressList != null && addressList.size() > 0) {
                Address address = addressList.get(0);
                LatLng latLng = new LatLng(address.getLatitude(), address.getLongitude());
                map.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, 15));
            }
        } catch (IOException e) {
            Log.e(getClass().getSimpleName(), e.getMessage(), e);
        }
    }

    public boolean selectedMarker() {
        // Returns false in every case, so onCameraIdle always schedules a refresh.
        return false;
    }
}
