/*
 * Drives a map screen of Wi-Fi spots for a FragmentActivity. The constructor wires the list, map
 * fragment, broadcast receiver, bottom sheet and search box, and onMapReady creates the presenter
 * that most later calls rely on. When the camera settles (debounced by a timer) or the receiver
 * fires, spots around the camera target are fetched through WifiSDKManager, merged by geo_id,
 * drawn as markers and listed. Tapping a marker or row fills the bottom sheet from the manager's
 * facility list and shows up to five SSID buttons. A button connects to the matching network and
 * then checks in through GeoRecommendManager.
 */
package jp.co.velvenia.geoon.library.geolocation.wifi;

import android.app.Activity;
import android.content.Context;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.design.widget.BottomSheetBehavior;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import jp.co.velvenia.geoon.library.geolocation.GeoLocationHandler;
import jp.co.velvenia.geoon.library.geolocation.GeoRecommendManager;
import jp.co.velvenia.geoon.library.geolocation.RemoteServices;
import jp.co.velvenia.geoon.library.geolocation.util.SDKUtils;
import jp.co.velvenia.porrima.library.R;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One instance serves as the map-ready, marker-click, list-row and camera-idle callback, so all
 * screen state lives in these fields.
 */
public class WifiActivityUtil implements OnMapReadyCallback, GoogleMap.OnMarkerClickListener,
        WifiListAdapter.OnConnectBtnClick, GoogleMap.OnCameraIdleListener {
    /**
     * Created in onMapReady and null before it, which renderWifiAnnotation and refresh check for.
     */
    private WifiMapPresenter presenter = null;
    private WifiSDKManager manager = null;
    private ListView listView = null;
    private FragmentActivity activity = null;

    /**
     * Registered in the constructor for GeoLocationHandler.ACTION_NAME broadcasts, each of which
     * calls refresh.
     */
    public WifiReciever reciever = null;

    /**
     * Time in ms of the latest camera idle; UpdateMarkerTask waits until 300 ms have passed since
     * it.
     */
    private long lastMoved;
    /**
     * Non-null while a debounce timer is pending; read and reset under this object's lock by
     * onCameraIdle and UpdateMarkerTask.
     */
    private Timer updateMarkerTimer;

    /**
     * Bottom sheet showing facility details; marker and list refreshes run only while it is
     * hidden.
     */
    private BottomSheetBehavior behavior;

    /**
     * Leaves every field null, so methods that use manager, behavior or listView need the activity
     * constructor.
     */
    public WifiActivityUtil() {
    }

    public WifiActivityUtil(final FragmentActivity self) {
        activity = self;
        listView = self.findViewById(R.id.wifiList);
        // A missing list view means the activity has no layout with the panel yet, so the bundled
        // floating-panel layout is installed before the other lookups.
        if (listView == null) {
            // if use normal activity view
            activity.setContentView(R.layout.activity_wifi_floating_panel_layout);
        }
        ((SupportMapFragment) activity.getSupportFragmentManager().findFragmentById(R.id.map)).getMapAsync(this);

        // Looked up again because setContentView may have just replaced the whole view tree.
        listView = self.findViewById(R.id.wifiList);
        WifiListAdapter adapter = new WifiListAdapter(activity);
        adapter.setListener(WifiActivityUtil.this);
        // Starts empty; rows arrive when the first search in renderWifiAnnotation completes.
        adapter.setWifiList(new ArrayList<WifiSolrDTO>());
        listView.setAdapter(adapter);

        manager = new WifiSDKManager(activity);

        reciever = new WifiReciever();
        reciever.setWifiActivityUtil(this);
        activity.registerReceiver(reciever, new IntentFilter(GeoLocationHandler.ACTION_NAME));

        behavior = BottomSheetBehavior.from(activity.findViewById(R.id.bottom_sheet_facility_view));
        // Starting hidden matters, because renderWifiAnnotation returns early for any other state.
        behavior.setState(BottomSheetBehavior.STATE_HIDDEN);
        behavior.setBottomSheetCallback(new FacilityInfoViewCallback());

        final SearchView searchView = self.findViewById(R.id.search_map);
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

            @Override
            public boolean onQueryTextSubmit(String query) {
                // Needs the presenter, so a search works only after onMapReady has run; the
                // keyboard is then dismissed.
                presenter.locationSearch(query);
                InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(searchView.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Returning false keeps the default typing behavior; only a submit starts a
                // search.
                return false;
            }               
        });
    }

    @Override
    public boolean onMarkerClick(Marker marker) {
        // renderMarkerOfWifi stores each spot's geo_id in the marker snippet, which is read back
        // here.
        return markerClickImpl(marker.getSnippet());
    }

    public boolean markerClickImpl(String geo_id) {
        // Looks the spot up again by geo_id and shows only the first result; an empty result shows
        // nothing.
        manager.getWifiInfoWithGeoID(geo_id, new WifiSDKManager.OnWifiSolrListener() {

            @Override
            public void completionHandler(List<WifiSolrDTO> dtos) {
                if (dtos.size() > 0) {
                    WifiSolrDTO dto = dtos.get(0);
                    showInfoPopup(dto);
                }
            }
        });
        // Returning true consumes the click, so the map neither opens its default info window nor
        // moves the camera.
        return true;
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        googleMap.setOnMarkerClickListener(this);
        googleMap.setOnCameraIdleListener(this);
        presenter = new WifiMapPresenter(activity, googleMap);
        // Order matters: the camera is first moved to the last GPS fix, because
        // renderWifiAnnotation uses the camera target as the search center; profile(0) then starts
        // the language upload with retries.
        presenter.focusCurrentPosition();
        renderWifiAnnotation();
        profile(0);
    }

    @Override
    public void onClick(final WifiSolrDTO dto) {
        showInfoPopup(dto);
    }

    private void renderWifiAnnotation() {
        // This method must run on the main thread.
        if(Looper.getMainLooper() != Looper.myLooper()) {
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new Runnable() {
                @Override
                public void run() {
                    renderWifiAnnotation();
                }
            });
            return;
        }

        // if bottom_sheets_view is not hidden, don't render WifiAnnotation.
        if (BottomSheetBehavior.STATE_HIDDEN != behavior.getState()) {
            return;
        }

        if (manager == null || presenter == null) {
            return;
        }

        // The search center is the camera target, not the device position, so panning or searching
        // moves it.
        LatLng location = presenter.currentLocation();
        // Asks for up to 1000 spots per query.
        int fetchSize = 1000;
        manager.getWifiListFromSolrImpl(location, fetchSize, new WifiSDKManager.OnWifiSolrListener() {

            @Override
            public void completionHandler(List<WifiSolrDTO> dtos) {
                // Merging first gives one marker and one list row per geo_id, and the same merged
                // objects feed both.
                List<WifiSolrDTO> mergedWifi = WifiActivityUtil.this.mergeWifiListByGeoID(dtos);
                presenter.renderMarkerOfWifi(mergedWifi);

                WifiListAdapter adapter = (WifiListAdapter) listView.getAdapter();
                adapter.setWifiList(mergedWifi);
                adapter.notifyDataSetChanged();
            }
        });
    }

    /**
     * geo_idが同じDTOをマージする（取得順を保持）
     */
    private List<WifiSolrDTO> mergeWifiListByGeoID(List<WifiSolrDTO> seedList) {
        // LinkedHashMap keeps first-seen order; for input A1, B, A2 with A1 and A2 sharing a
        // geo_id, the result is [A1, B] with A2 attached to A1's other DTOs.
        Map<String, WifiSolrDTO> dtoMap = new LinkedHashMap<>();

        for (WifiSolrDTO dto : seedList) {
            if (!dtoMap.containsKey(dto.geo_id)) {
                dtoMap.put(dto.getGeo_id(), dto);
            } else {
                // 同じgeo_idのWifiである場合はOtherDtosにmerge
                WifiSolrDTO savedDto = dtoMap.get(dto.geo_id);
                // Later entries for a geo_id are attached to the first one and left out of the
                // returned list.
                savedDto.getOtherDtos().add(dto);
            }
        }
        return new ArrayList<>(dtoMap.values());
    }

    /**
     * Reloads facility data and recenters the camera. The sheet is hidden before rendering because
     * renderWifiAnnotation skips its work unless the sheet is hidden.
     */
    public void refresh() {
        manager.updateFacilityList();
        if (presenter != null) presenter.focusCurrentPosition();
        behavior.setState(BottomSheetBehavior.STATE_HIDDEN);
        renderWifiAnnotation();
    }

    /**
     * With bt true the caller has just connected, so the DTO's own SSID is sent. Otherwise the
     * device's current SSID is sent only if it matches, ignoring case, one of this facility's
     * facility_ssid1 to facility_ssid5 values; if none matches, the empty string is sent.
     */
    private void checkin(WifiSolrDTO dto, boolean bt) {
        String ssid = "";
        if (!bt) {
            String currentSsid = SDKUtils.getSSID(activity);
            JSONObject json = manager.getFacilityList().optJSONObject(dto.facilityIdentifer());
            if (json != null && currentSsid != null) {
                // Checks the keys facility_ssid1 through facility_ssid5 in turn.
                for (int i = 1; i <= 5; i++) {
                    if (currentSsid.equalsIgnoreCase(json.optString("facility_ssid" + i))) {
                        ssid = currentSsid;
                    }
                }
            }
        } else {
            ssid = dto.getSsid();
        }

        GeoRecommendManager.getInstance().checkin(ssid, dto.getGroup_code(), dto.getFacility_code(), "ja", "Tabiji-test");
    }

    /**
     * Saves lang=ja to the server. After a failure it retries 3 s later with n + 1 while n < 3, so
     * there are at most four attempts (n = 0 to 3).
     */
    private void profile(final int n) {
        try {
            JSONObject params = new JSONObject();
            params.put("lang", "ja");
            if (!GeoRecommendManager.getInstance().saveParamsToServer(params)) {
                if (n < 3) {
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            profile(n + 1);
                        }
                    }, 3000);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onCameraIdle() {
        // selectedMarker returns false in every case, so this check never returns early.
        if (presenter.selectedMarker()) {
            return;
        }
        Log.d("updateAnnotation", "Update Annotation.");
        // Only one timer runs at a time; further idles just move lastMoved forward. For idles at
        // t=0 and t=200 ms, the task polls every 100 ms and renders at the first tick past 500 ms,
        // about t=600 ms.
        synchronized (this) {
            if (updateMarkerTimer == null) {
                updateMarkerTimer = new Timer();
                updateMarkerTimer.schedule(new UpdateMarkerTask(), 100, 100);
            }
        }
        lastMoved = System.currentTimeMillis();
    }

    /**
     * Collapsing the sheet also pauses marker refreshes until it is hidden again.
     */
    private void showInfoPopup(final WifiSolrDTO dto) {
        // Currently, display detail info in bottom_sheets_view(showDetail method is prepared).
        // If you want to update detail info in bottom_sheets_view, please use updateDetail method.
        updateDetail(activity, dto);
        behavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
    }

    /**
     * Replaces the main container with a detail fragment and adds the change to the back stack, so
     * Back returns to the map.
     */
    private void showDetail(WifiSolrDTO dto) {
        // Called from the show-detail button to show detail info on fragment.
        FragmentTransaction transaction = activity.getSupportFragmentManager().beginTransaction();
        Fragment fragment = FacilityViewFragment.newInstance(this, dto);
        transaction.replace(R.id.wifi_layout_main, fragment);
        transaction.addToBackStack(null);
        transaction.commit();
    }

    public void updateDetail(Object target, final WifiSolrDTO wifiDto) {
        // If you want to update facility detail info,
        // you set the class object which has facility detail view
        // if target is null, default target is activity object.

        // (ex.1) rewrite base activity, default target is activity object.
        // wifiActivityUtil.updateDetail(null, wifiDto)

        // (ex.2) rewrite dialog view
        // View dialog_layout = layoutInflater.inflate(R.layout.dialog, null);
        // wifiActivityUtil.updateDetail(dialog_layout, wifiDto);

        if (target == null) target = activity;
        // 各施設ページ用項目
        final TextView facilityTitle = findViewById(target, R.id.facility_title);
        final TextView facilityWelCome = findViewById(target, R.id.welcome_text);
        final TextView facilityMessage = findViewById(target, R.id.detail_text);
        final ImageView ivClip1 = findViewById(target, R.id.facility_image1);
        final ImageView ivClip2 = findViewById(target, R.id.facility_image2);
        final ImageView ivClip3 = findViewById(target, R.id.facility_image3);
        final Button buttonCheckin = findViewById(target, R.id.button_checkin);
        final Button ssidbtn1 = findViewById(target, R.id.button_connet_wifi1);
        final Button ssidbtn2 = findViewById(target, R.id.button_connet_wifi2);
        final Button ssidbtn3 = findViewById(target, R.id.button_connet_wifi3);
        final Button ssidbtn4 = findViewById(target, R.id.button_connet_wifi4);
        final Button ssidbtn5 = findViewById(target, R.id.button_connet_wifi5);
        final Button moreInfoButton = findViewById(target, R.id.button_show_detail);

        // Facility details come from the manager's facility list, keyed by the DTO's facility
        // identifier.
        JSONObject facilityList = manager.getFacilityList();
        JSONObject json = facilityList.optJSONObject(wifiDto.facilityIdentifer());
        if (json == null) {
            // With an empty object every lookup below returns an empty string, so texts and images
            // are cleared. SSID buttons then come only from the DTO and its merged DTOs.
            json = new JSONObject();
            // 施設データが取得できない場合はチェックインボタンは非表示
            if (buttonCheckin != null) {
                buttonCheckin.setVisibility(View.INVISIBLE);
            }
            if (moreInfoButton != null) {
                moreInfoButton.setVisibility(View.INVISIBLE);
            }
        } else {
            // Show CheckinButton
            if (buttonCheckin != null) {
                buttonCheckin.setVisibility(View.VISIBLE); // ボタン再表示
                buttonCheckin.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        WifiActivityUtil.this.checkin(wifiDto, false); // チェックイン実行
                    }
                });
            }
            if (moreInfoButton != null) {
                moreInfoButton.setVisibility(View.VISIBLE);
                moreInfoButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showDetail(wifiDto);
                    }
                });
            }
        }

        // 施設言語情報のヘルパーメソッド
        JSONObject facilityInfo = facilityInfoText(json);

        // 施設名
        updateText(facilityTitle, facilityInfo.optString("facility_name"));
        // ようこそ
        updateText(facilityWelCome, facilityInfo.optString("facility_message"));
        // 施設詳細情報
        updateText(facilityMessage, facilityInfo.optString("facility_information"));

        // Image1
        updateImageView(ivClip1, json.optString("image1_file_name"));
        // Image2
        updateImageView(ivClip2, json.optString("image2_file_name"));
        // Image3
        updateImageView(ivClip3, json.optString("image3_file_name"));

        // SSID 1-5までの表示
        // タグのあるものだけ表示 タグが無い場合はそのボタンは表示しない
        String ssid1 = "";
        String ssid2 = "";
        String ssid3 = "";
        String ssid4 = "";
        String ssid5 = "";
        List<String> ssidList = new ArrayList<>();
        // Button order is the non-empty facility_ssid1 to facility_ssid5 values, then the SSIDs of
        // this DTO and its merged DTOs not already listed. If the facility lists X and Y, the DTO
        // has Y and a merged DTO has Z, the result is [X, Y, Z, "", ""].
        List<String> dtoSsidList = Arrays.asList("facility_ssid1", "facility_ssid2", "facility_ssid3",
                "facility_ssid4", "facility_ssid5");
        List<String> attachDtoSsidList = new ArrayList<String>() {
            {
                add(wifiDto.getSsid());
                for (WifiSolrDTO otherDto : wifiDto.getOtherDtos()) {
                    add(otherDto.getSsid());
                }
            }
        };
        for (String dtoSsid : dtoSsidList) {
            String ssid = json.optString(dtoSsid);
            if(!ssid.isEmpty()) {
                ssidList.add(ssid);
            }
        }
        for (String ssid : attachDtoSsidList) {
            if (!ssidList.contains(ssid)) {
                ssidList.add(ssid);
            }
        }

        // SSIDが5つに満たない場合は空文字で埋める
        for (int i = ssidList.size(); i < 5; i++) {
            ssidList.add("");
        }

        // SSIDボタンが5つ以上の場合は要改善
        for (WifiSolrDTO otherDto : wifiDto.getOtherDtos()) {
            ssidList.add(otherDto.getSsid());
        }
        // Only the first five entries reach buttons; an empty entry hides its button.
        ssid1 = ssidList.get(0);
        ssid2 = ssidList.get(1);
        ssid3 = ssidList.get(2);
        ssid4 = ssidList.get(3);
        ssid5 = ssidList.get(4);

        // Every button carries the shared geo_id, so connectWifi can fetch that spot's networks
        // again.
        updateWifiButton(ssidbtn1, wifiDto.getGeo_id(), ssid1);
        updateWifiButton(ssidbtn2, wifiDto.getGeo_id(), ssid2);
        updateWifiButton(ssidbtn3, wifiDto.getGeo_id(), ssid3);
        updateWifiButton(ssidbtn4, wifiDto.getGeo_id(), ssid4);
        updateWifiButton(ssidbtn5, wifiDto.getGeo_id(), ssid5);
    }

    /**
     * Resolves the id within an Activity or a View; any other target gives null, and the update
     * helpers skip null views.
     */
    private static <T extends View> T findViewById(final Object target, final int id) {
        if (target instanceof Activity) {
            return ((Activity) target).findViewById(id);
        } else if (target instanceof View) {
            return ((View) target).findViewById(id);
        }

        return null;
    }

    private void updateText(final TextView textView, String text) {
        if (textView != null) {
            if (!text.isEmpty()) {
                textView.setText(text);
            } else {
                textView.setText("");
            }
        }
    }

    /**
     * A non-empty path starts a new thread that fetches it with RemoteServices.getRequest and
     * decodes a bitmap. A null bitmap leaves the current image unchanged, and an empty path clears
     * the image at once.
     */
    private void updateImageView(final ImageView imageView, final String imagePath) {
        if (imageView != null) {
            if (!imagePath.isEmpty()) {
                // The download runs on its own thread; the bitmap is set on the main thread.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        final Bitmap bitmap = RemoteServices.getRequest(imagePath, new JSONObject(),
                                new RemoteServices.ResponseBodyConverter<Bitmap>() {
                                    @Override
                                    public Bitmap convert(InputStream src) throws Exception {
                                        return BitmapFactory.decodeStream(src);
                                    }
                                });
                        if (bitmap != null) {
                            // update UI thread.
                            Handler handler = new Handler(Looper.getMainLooper());
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    imageView.setImageBitmap(bitmap);
                                }
                            });
                        }
                    }
                }).start();
            } else {
                imageView.setImageDrawable(null);
            }
        }
    }

    /**
     * An empty SSID hides the button with INVISIBLE, which keeps its space in the layout.
     */
    private void updateWifiButton(final Button button, final String geo_id, final String ssid) {
        if (button != null) {
            if (!ssid.isEmpty()) {
                button.setVisibility(View.VISIBLE);
                button.setText(ssid);
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        WifiActivityUtil.this.connectWifi(geo_id, ssid);
                    }
                });
            } else {
                button.setVisibility(View.INVISIBLE);
            }
        }
    }

    private JSONObject facilityInfoText(JSONObject json) {
        // 表示言語に応じてテキストデータを取得する
        String defaultLang = json.optString("lang_default");
        if (defaultLang.isEmpty()) {
            return new JSONObject();
        }

        JSONObject langJsonObject = json.optJSONObject("lang");
        if (langJsonObject == null) {
            return new JSONObject();
        }
        // Uses the device language code, for example "ja", and falls back to the facility's
        // lang_default entry, or to no texts when that entry is missing too.
        String currentLang = Locale.getDefault().getLanguage();
        if (langJsonObject.has(currentLang)) {
            return langJsonObject.optJSONObject(currentLang);
        } else if (langJsonObject.has(defaultLang)) {
            return langJsonObject.optJSONObject(defaultLang);
        } else {
            return new JSONObject();
        }
    }

    /**
     * Fetches the spot's networks again. Each returned network whose SSID differs from the button
     * text shows a failure toast. The first match is tried and ends the loop whether or not the
     * connection succeeds.
     */
    private void connectWifi(String geoid, final String ssid) {
        manager.getWifiInfoWithGeoID(geoid, new WifiSDKManager.OnWifiSolrListener() {

            @Override
            public void completionHandler(List<WifiSolrDTO> dtos) {
                for (WifiSolrDTO item : dtos) {
                    if (!item.getSsid().equals(ssid)) {
                        // SSIDとボタンのテキストが違う場合は接続しない
                        Toast.makeText(activity, activity.getString(R.string.it_failed_to_connect_to_ssid, ssid), Toast.LENGTH_LONG).show();
                        continue;
                    }
                    // 接続処理
                    boolean res = manager.connectWifiWithSSID(item.getSsid(), item.getPassword());
                    if(res) {
                        Toast.makeText(activity, activity.getString(R.string.connected_to_ssid, ssid), Toast.LENGTH_LONG).show();
                        // connected Wi-Fi 接続したのでチェックイン
                        WifiActivityUtil.this.checkin(item, true);
                    }
                    break;
                }
            }
        });
    }

    // Bottom Sheet View Callback
    private class FacilityInfoViewCallback extends BottomSheetBehavior.BottomSheetCallback {

        @Override
        public void onStateChanged(@NonNull View bottomSheet, int newState) {
            // Called when the state changed.
        }

        @Override
        public void onSlide(@NonNull View bottomSheet, float slideOffset) {
            // Called when the panel is sliding.
        }
    }

    /**
     * Runs on the Timer thread. It cancels and clears the timer under the same lock as
     * onCameraIdle, so the next idle starts a new one.
     */
    private class UpdateMarkerTask extends TimerTask {
        @Override
        public void run() {
            if (System.currentTimeMillis() > lastMoved + 300) {
                synchronized (WifiActivityUtil.this) {
                    renderWifiAnnotation();
                    updateMarkerTimer.cancel();
                    updateMarkerTimer = null;
                }
            }
        }
    }
}
