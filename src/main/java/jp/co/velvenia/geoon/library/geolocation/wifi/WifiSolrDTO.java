/*
 * Holds one Wi-Fi record read from a server JSON object, with a signal strength that is set
 * separately and a list for related records. The constructor reads the keys in a fixed order and
 * stops at the first missing or mistyped one. Fields after that point stay null, or 0 for numbers.
 */
package jp.co.velvenia.geoon.library.geolocation.wifi;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

class WifiSolrDTO  {
	/* server get field */
	protected String wifi_id;
	protected String ssid;
	protected String password;
	protected String facility_name;
	protected String splash_url;
	protected String group_code;
	protected String facility_code;
	protected String geo_id;

	/* flying get field */
	protected double signalStrength;

	/* Lat Lng Pair */
	protected double lat;
	protected double lng;

	/* member */
	protected List<WifiSolrDTO> otherDtos = new ArrayList<WifiSolrDTO>();

	/**
	 * Returns the live list, which starts empty, so callers add related records to it directly.
	 */
	public List<WifiSolrDTO> getOtherDtos() {
		return otherDtos;
	}

	public String getWifi_id() {
		return wifi_id;
	}

	public void setWifi_id(String wifi_id) {
		this.wifi_id = wifi_id;
	}

	public String getSsid() {
		return ssid;
	}

	public void setSsid(String ssid) {
		this.ssid = ssid;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getFacility_name() {
		return facility_name;
	}

	public void setFacility_name(String facility_name) {
		this.facility_name = facility_name;
	}

	public String getSplash_url() {
		return splash_url;
	}

	public void setSplash_url(String splash_url) {
		this.splash_url = splash_url;
	}

	public String getGroup_code() {
		return group_code;
	}

	public void setGroup_code(String group_code) {
		this.group_code = group_code;
	}

	public String getFacility_code() {
		return facility_code;
	}

	public void setFacility_code(String facility_code) {
		this.facility_code = facility_code;
	}

	public String getGeo_id() {
		return geo_id;
	}

	public void setGeo_id(String geo_id) {
		this.geo_id = geo_id;
	}

	public double getSignalStrength() {
		return signalStrength;
	}

	public void setSignalStrength(double signalStrength) {
		this.signalStrength = signalStrength;
	}

	public double getLat() {
		return lat;
	}

	public void setLat(double lat) {
		this.lat = lat;
	}

	public double getLng() {
		return lng;
	}

	public void setLng(double lng) {
		this.lng = lng;
	}

	/**
	 * If "password" is missing, for example, wifi_id and ssid are set, the later strings stay null
	 * and lat and lng stay 0; the exception is printed rather than thrown, so an object is always
	 * created.
	 */
	public WifiSolrDTO(JSONObject json) {
		try {
			this.wifi_id = json.getString("wifi_id");
			this.ssid = json.getString("ssid");
			this.password = json.getString("password");
			this.facility_name = json.getString("facility_name");
			this.splash_url = json.getString("splash_url");
			this.group_code = json.getString("group_code");
			this.facility_code = json.getString("facility_code");
			this.geo_id = json.getString("geo_id");
			// Signal strength is not read from the JSON and starts at 0.
			this.signalStrength = 0;
			this.lat = json.getDouble("lat");
			this.lng = json.getDouble("lng");
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * @return このオブジェクトの識別名
	 */
	public String facilityIdentifer() {
		// Joins the group code and facility code, so "G1" and "100" give "G1-100"; a field that is
		// null prints as "null".
		return String.format("%s-%s", this.getGroup_code(), this.getFacility_code());
	}
}
