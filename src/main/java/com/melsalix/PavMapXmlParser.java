/*
 * Fills a PavMap and an MMServerMsg from one XML response string, walking it with a
 * namespace-aware pull parser. Each start tag's trimmed text goes to a setter chosen by
 * case-insensitive tag name. The SpotLocation, MarkerSet and Marker containers are the exception:
 * their text is never read. A SpotLocation start resets the map, and each MarkerSet start advances
 * the index passed to the per-marker setters. Parsing stops at an Error tag, at the end of
 * SpotLocation, at the end of the second MarkerSet, or at the end of the document.
 */
package com.melsalix;

import java.io.StringReader;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

// Class to parse the XML pulled back from server
public class PavMapXmlParser {

	 /**
	  * Placeholder text for container tags; no branch reads it, because none of those tags has a
	  * text setter.
	  */
	 static final String NEGATIVEONESTRING = "-1";
	
	// These are the XML fields in the return data we care about
	static final String SPOTLOCATION    = "SpotLocation";
	static final String MAPCENTERLAT    = "MapCenterLat";
	static final String MAPCENTERLNG    = "MapCenterLng";
	static final String MAPTYPE         = "MapType";
	static final String MAPZOOMLEVEL    = "MapZoomLevel";
	static final String SPOTICON        = "SpotIcon";
	static final String SPOTURL         = "SpotURL";
	static final String MARKERSET       = "MarkerSet";
	static final String MARKER          = "Marker";
	static final String LOCALE          = "Locale";
	static final String MARKERNUM       = "MarkerNum";
	static final String MARKERLAT       = "MarkerLat";
	static final String MARKERLNG       = "MarkerLng";
	static final String MARKERNAME      = "MarkerName";
	static final String MARKERADDR      = "MarkerAddr";

	/**
	 * Values go straight into thatMap as tags arrive, so a failure partway leaves the map holding
	 * what was set before it. Parser and number-format exceptions propagate to the caller.
	 */
	public void readXmlStringToBuild(PavMap thatMap, String xmlString, MMServerMsg theServerMsg) throws Exception {
		try{
			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			factory.setNamespaceAware(true);
			XmlPullParser xpp = factory.newPullParser();
			xpp.setInput(new StringReader(xmlString));
			// Marker set index: -1 before any MarkerSet, 0 inside the first and 1 inside the
			// second. Marker fields that come before any MarkerSet are passed -1.
			int counter = -1;
			int eventType = xpp.getEventType();
			boolean cont = true;
			while (eventType != XmlPullParser.END_DOCUMENT && cont) {
				String tagName;
				String text;
				switch(eventType){
					case XmlPullParser.START_DOCUMENT:
						// Do nothing, this just means we have started
						break;
					case XmlPullParser.START_TAG:
						tagName = xpp.getName();
						// Every other start tag is read with nextText(), which also consumes its
						// end tag, so the END_TAG case only sees container ends. An unlisted tag
						// with child elements would make nextText() throw.
						if (tagName.equalsIgnoreCase(SPOTLOCATION) || tagName.equalsIgnoreCase(MARKERSET) || tagName.equalsIgnoreCase(MARKER))
							text = NEGATIVEONESTRING;
							// Container tags have child elements, so their text is not read
						else
							text = xpp.nextText().trim();
						if(tagName.equalsIgnoreCase(MMServerMsg.TAGERROR)) {
								theServerMsg.setServerErrorMsg(text);
								cont = false;   // Stop parsing on error; nextText() took its end tag
						}
						else if(tagName.equalsIgnoreCase(MMServerMsg.TAGMESSAGE))
								theServerMsg.setServerMsg(text);
						else if (tagName.equalsIgnoreCase(SPOTLOCATION)) {
							// A new spot location resets the map
							thatMap.cleanup();
						}
						else if(tagName.equalsIgnoreCase(MAPCENTERLAT))
							thatMap.setMapCenterLat(Double.parseDouble(text));
						else if(tagName.equalsIgnoreCase(MAPCENTERLNG))
							thatMap.setMapCenterLng(Double.parseDouble(text));
						else if(tagName.equalsIgnoreCase(MAPTYPE))
							thatMap.setMapType(text.charAt(0));
						else if(tagName.equalsIgnoreCase(MAPZOOMLEVEL))
							thatMap.setMapZoomLevel(Integer.parseInt(text));
						else if(tagName.equalsIgnoreCase(SPOTICON)){
							// "pin" gives offsets 0,0 and icon "pin", while "4,-8,pin" gives X 4,
							// Y -8 and icon "pin". The comma form needs three fields, and any
							// fields past the third are ignored. Empty text keeps the previous
							// icon.
							if (text.length() > 0) {
								// Either "icon" or "offsetX,offsetY,icon"
								if (text.indexOf(',') == -1) {
									thatMap.setSpotIconOffsetX(0);
									thatMap.setSpotIconOffsetY(0);
									thatMap.setSpotIcon(text);
								} else {
									String[] parts = text.split(",");
									thatMap.setSpotIconOffsetX(Integer.parseInt(parts[0]));
									thatMap.setSpotIconOffsetY(Integer.parseInt(parts[1]));
									thatMap.setSpotIcon(parts[2]);
								}
							}
						}
						else if(tagName.equalsIgnoreCase(SPOTURL)){
							// Whitespace-only text trims to empty and leaves the current value as
							// it is; the marker fields below use the same guard.
							if (text.length() > 0)
								thatMap.setSpotUrl(text);
						}
						else if (tagName.equalsIgnoreCase(MARKERSET))
							counter++;
						else if(tagName.equalsIgnoreCase(LOCALE)){
							if (text.length() > 0)
								thatMap.setMarkerLocale(counter, text);
						}
						else if(tagName.equalsIgnoreCase(MARKERNUM)) {
							if (text.length() > 0)
								thatMap.setMarkerNum(counter, Integer.parseInt(text));
						}
						else if(tagName.equalsIgnoreCase(MARKERLAT)) {
							if (text.length() > 0)
								thatMap.setMarkerLat(counter, Double.parseDouble(text));
						}
						else if(tagName.equalsIgnoreCase(MARKERLNG)) {
							if (text.length() > 0)
								thatMap.setMarkerLng(counter, Double.parseDouble(text));
						}
						else if(tagName.equalsIgnoreCase(MARKERNAME)) {
							if (text.length() > 0)
								thatMap.setMarkerName(counter, text);
						}
						else if(tagName.equalsIgnoreCase(MARKERADDR)) {
							if (text.length() > 0)
								thatMap.setMarkerAddr(counter, text);
						}
						break;
					case XmlPullParser.END_TAG:
						tagName = xpp.getName();
						// counter is 0 at the end of the first set, so parsing goes on, and 1 at
						// the end of the second, so the loop ends.
						if (tagName.equalsIgnoreCase(MARKERSET)) {
							// Stop after the second marker set
							if (counter >= 1)
								cont = false;
						}
						else if (tagName.equalsIgnoreCase(SPOTLOCATION))
							cont = false;	// End of the spot location
						break;
				}
				eventType = xpp.next();
			}
		} catch (Exception e) {
			throw e;
		}
	}

}
