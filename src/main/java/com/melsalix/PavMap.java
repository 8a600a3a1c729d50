/*
 * Holds the settings for one pavilion map (centre, type, zoom level, spot icon with offsets, spot
 * URL) and exactly two markers, each with a locale, number, position, name and address. The
 * constructor and cleanup both apply the same defaults, with cleanup resetting the existing
 * markers in place. Marker accessors take an index k that must be 0 or 1; any other value throws
 * ArrayIndexOutOfBoundsException.
 */
package com.melsalix;

public class PavMap {
	private double pmMapCenterLat;
	private double pmMapCenterLng;
	private char pmMapType;
	private int pmMapZoomLevel;
	private String pmSpotIcon;
	private int pmSpotIconOffsetX;
	private int pmSpotIconOffsetY;
	private String pmSpotUrl;
	
	/**
	 * Plain record for one marker; init gives a null locale, name and address, number -1 and fixed
	 * default coordinates.
	 */
	private class MapMarker {
		String markerLocale;
		int markerNum;
		double markerLat;
		double markerLng;
		String markerName;
		String markerAddr;
		
		public MapMarker() {
			this.init();
		}
		
		public void init() {
			markerLocale = null;
			markerNum = -1;
			markerLat = 22.248348;
			markerLng = 114.150009;
			markerName = null;
			markerAddr = null;
		}
	}
	
	/**
	 * Always holds two entries, filled in the constructor, so the marker getters never meet a null
	 * element.
	 */
	private MapMarker[] pmMapMarker;
	
	public PavMap() {
		initMapSettings();
		pmMapMarker = new MapMarker[2];
		for (int i = 0; i < 2; i++) {
			pmMapMarker[i] = new MapMarker();
		}
	}
	
	/**
	 * Shared by the constructor and cleanup so both start from identical defaults.
	 */
	private void initMapSettings() {
		pmMapCenterLat = 22.29640;
		pmMapCenterLng = 114.201510;
		pmMapType = 'M';
		pmMapZoomLevel = 11;
		pmSpotIcon = null;
		pmSpotIconOffsetX = 0;
		pmSpotIconOffsetY = 0;
		pmSpotUrl = null;
	}
	
	/**
	 * Resets the map for reuse without allocating new markers.
	 */
	public void cleanup() {
		initMapSettings();
		for (int i = 0; i < 2; i++) {
			pmMapMarker[i].init();
		}
	}
	
	public double getMapCenterLat() {
		return pmMapCenterLat;
	}
	
	public double getMapCenterLng() {
		return pmMapCenterLng;
	}
	
	public char getMapType() {
		return pmMapType;
	}
	
	public int getMapZoomLevel() {
		return pmMapZoomLevel;
	}

	/**
	 * Returns "" rather than null while no icon is set; getSpotUrl does the same.
	 */
	public String getSpotIcon() {
		return (pmSpotIcon == null ? "" : pmSpotIcon);
	}

	public int getSpotIconOffsetX() {
		return pmSpotIconOffsetX;
	}
	
	public int getSpotIconOffsetY() {
		return pmSpotIconOffsetY;
	}

	public String getSpotUrl() {
		return (pmSpotUrl == null ? "" : pmSpotUrl);
	}
	
	/**
	 * Marker getters return stored values unchanged, so locale, name and address are null until
	 * set.
	 */
	public String getMarkerLocale(int k) {
		return pmMapMarker[k].markerLocale;
	}
	
	public int getMarkerNum(int k) {
		return pmMapMarker[k].markerNum;
	}
	
	public double getMarkerLat(int k) {
		return pmMapMarker[k].markerLat;
	}
	
	public double getMarkerLng(int k) {
		return pmMapMarker[k].markerLng;
	}
	
	public String getMarkerName(int k) {
		return pmMapMarker[k].markerName;
	}
	
	public String getMarkerAddr(int k) {
		return pmMapMarker[k].markerAddr;
	}
	
	public void setMapCenterLat(double parmMapCenterLat) {
		pmMapCenterLat = parmMapCenterLat;
	}
	
	public void setMapCenterLng(double parmMapCenterLng) {
		pmMapCenterLng = parmMapCenterLng;
	}
	
	public void setMapType(char parmMapType) {
		pmMapType = parmMapType;
	}
	
	public void setMapZoomLevel(int parmZoomLevel) {
		pmMapZoomLevel = parmZoomLevel;
	}

	public void setSpotIcon(String parmSpotIcon) {
		pmSpotIcon = parmSpotIcon;
	}

	public void setSpotIconOffsetX(int parmOffsetX) {
		pmSpotIconOffsetX = parmOffsetX;
	}
	
	public void setSpotIconOffsetY(int parmOffsetY) {
		pmSpotIconOffsetY = parmOffsetY;
	}
	
	public void setSpotUrl(String parmSpotUrl) {
		pmSpotUrl = parmSpotUrl;
	}
	
	/**
	 * Marker text setters trim their input, so a null argument throws NullPointerException.
	 */
	public void setMarkerLocale(int k, String dasLocale) {
		pmMapMarker[k].markerLocale = dasLocale.trim();
	}
	
	public void setMarkerNum(int k, int dasNum) {
		pmMapMarker[k].markerNum = dasNum;
	}
	
	public void setMarkerLat(int k, double dasLat) {
		pmMapMarker[k].markerLat = dasLat;
	}
	
	public void setMarkerLng(int k, double dasLng) {
		pmMapMarker[k].markerLng = dasLng;
	}
	
	public void setMarkerName(int k, String dasName) {
		pmMapMarker[k].markerName = dasName.trim();
	}
	
	public void setMarkerAddr(int k, String dasAddr) {
		pmMapMarker[k].markerAddr = dasAddr.trim();
	}
	
}
