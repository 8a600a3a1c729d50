/*
 * Robolectric tests of the pavilion map screen, driven through AppDriver and a local server rule.
 * Most tests open the list screen, pick zone A and a pavilion, open ShowPavilionMap, then check
 * its views, the MapView and the application's shared state. The helpers lay the map out at 320 by
 * 400 before reading its centre or projection. They also record where each marker bitmap is drawn
 * relative to the pavilion's projected point. Other tests stop the server or hold a request
 * unanswered to reach the error paths, fake GPS fixes through the shadow LocationManager, and call
 * PavMapXmlParser and PavilionList directly.
 */
package com.melsalix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;

import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ShowPavilionMapTest {
	/**
	 * Expected map centre of the China pavilion in millionths of a degree, that is 31.1861 and
	 * 121.4913.
	 */
	private static final int CHINA_LAT_E6 = 31186100, CHINA_LNG_E6 = 121491300;

	/**
	 * JUnit applies this rule around every test method; the tests that call AppDriver.stopServer
	 * rely on it for the server they stop.
	 */
	@Rule
	public AppDriver.ServerStandIn server = new AppDriver.ServerStandIn();
	/**
	 * One application object whose state the tests read and set directly: the display list and its
	 * index, the chosen pavilion id and the favourites.
	 */
	private final MelsaLixApplication app = AppDriver.app();

	/** Fetches zone A in the list, then opens the map of its pavilion at index (0 is China). */
	private ActivityController<ShowPavilionMap> openFromList(int index) throws Exception {
		ListPavilion list = AppDriver.clickToOpen(AppDriver.launch(), R.id.main_expo_pavilion, ListPavilion.class);
		// Zone A is picked before the item click, so index counts within zone A's pavilions; 0
		// gives China and 8 gives Korea in the tests below.
		tap(list, R.id.listPav_button_zone_A);
		shadowOf(list.getListView()).performItemClick(index);
		ActivityController<ShowPavilionMap> map = AppDriver.open(list, ShowPavilionMap.class);
		// awaitAnswer runs before the controller is returned, so every caller makes its assertions
		// after it.
		AppDriver.awaitAnswer();
		return map;
	}

	private static void tap(Activity activity, int id) throws Exception {
		// Each move and zone button in these tests goes through here, so every click is followed
		// by the same wait as in openFromList.
		activity.findViewById(id).performClick();
		AppDriver.awaitAnswer();
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private static MapView mapView(Activity map) {
		MapView mapView = (MapView) map.findViewById(R.id.showPavMap_map);
		// Called before each read of the centre, zoom or projection, because MapView works out its
		// spans and pixel positions from getWidth and getHeight, which stay zero until the view is
		// measured and laid out.
		mapView.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
		mapView.layout(0, 0, 320, 400);
		return mapView;
	}

	private static void assertCenter(Activity map, int latE6, int lngE6) {
		assertEquals(latE6, mapView(map).getMapCenter().getLatitudeE6());
		assertEquals(lngE6, mapView(map).getMapCenter().getLongitudeE6());
	}

	/** Draws the map; gives where the marker went, from the pavilion's projected point, and its size. */
	private static List<Integer> drawnMarker(Activity map, int latE6, int lngE6) {
		// Four ints per drawn bitmap: left and top minus the pavilion's pixel, then width and
		// height. A second bitmap would make the list eight long and fail the caller's equality
		// check.
		final List<Integer> drawn = new ArrayList<Integer>();
		// The point is projected with the same 320 by 400 layout that the draw below sees, so the
		// differences are independent of the map centre.
		final Point pavilion = mapView(map).getProjection().toPixels(new GeoPoint(latE6, lngE6), null);
		// Only this drawBitmap overload is recorded; drawColor for the background and any other
		// canvas call pass through unrecorded.
		mapView(map).draw(new Canvas(Bitmap.createBitmap(320, 400, Bitmap.Config.ARGB_8888)) {
			@Override
			public void drawBitmap(Bitmap bitmap, float left, float top, Paint paint) {
				drawn.addAll(Arrays.asList((int) left - pavilion.x, (int) top - pavilion.y, bitmap.getWidth(), bitmap.getHeight()));
			}
		});
		return drawn;
	}

	private static String dialogMessage() {
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	@Test
	public void openingFetchesAndShowsThePavilionMap() throws Exception {
		ShowPavilionMap map = openFromList(0).get();

		assertEquals(View.VISIBLE, map.findViewById(R.id.showPavMap_map).getVisibility());
		assertCenter(map, CHINA_LAT_E6, CHINA_LNG_E6);
		assertEquals(17, mapView(map).getZoomLevel());
		// The number shown is the list index plus one: index 0 shows "1", and index 8 shows "9" in
		// the wrap test.
		assertEquals("1", text(map, R.id.showPavMap_number));
		assertEquals("Zone A0", text(map, R.id.showPavMap_zone));
		// The zone label is checked by its background colour, opaque red, as well as its text.
		assertEquals(0xFFFF0000, ((ColorDrawable) map.findViewById(R.id.showPavMap_zone).getBackground()).getColor());
		assertEquals("China Pavilion", text(map, R.id.showPavMap_button_pavilion));
	}

	@Test
	public void markerIsTheFetchedIconScaledForTheDensityOrTheDefault() throws Exception {
		ShowPavilionMap map = openFromList(0).get();
		// China's icon is 40 pixels square, offset by (4, 2); at medium density it shrinks to 30.
		assertEquals(Arrays.asList(3, -1 - 30, 30, 30), drawnMarker(map, CHINA_LAT_E6, CHINA_LNG_E6));

		tap(map, R.id.showPavMap_button_next_pavilion); // Hong Kong has no icon
		// Without an icon the marker is 24 by 24: its left edge is on the pavilion's x, and its
		// top is 24 above the point, so its bottom sits on the point.
		assertEquals(Arrays.asList(0, -24, 24, 24), drawnMarker(map, 31185200, 121493400));
		tap(map, R.id.showPavMap_button_first_pavilion);
		// Coming back to China redraws the scaled icon: x shift 3 is the 4-pixel offset times
		// 30/40. Top -31 with height 30 puts the bitmap's bottom 1 pixel above the point.
		assertEquals(Arrays.asList(3, -31, 30, 30), drawnMarker(map, CHINA_LAT_E6, CHINA_LNG_E6));
		tap(map, R.id.showPavMap_button_last_pavilion); // Korea's icon is not on the server
		// A missing icon file gives the same 24-pixel default as a pavilion with no icon.
		assertEquals(Arrays.asList(0, -24, 24, 24), drawnMarker(map, 31187500, 121485600));
	}

	@Test
	public void movesWrapAndAFailedFetchUndoesTheMove() throws Exception {
		ShowPavilionMap map = openFromList(0).get();

		tap(map, R.id.showPavMap_button_prev_pavilion);
		// Previous from the first of zone A's nine pavilions wraps to the last, index 8.
		assertEquals(8, app.pavilionDragonDisplay.getCurrentIndex());
		assertEquals("KOR01", app.getChosenPavilionID());
		assertCenter(map, 31187500, 121485600);
		assertEquals("9", text(map, R.id.showPavMap_number));
		// Next from the last wraps back to index 0, and one more next reaches Hong Kong at index
		// 1.
		tap(map, R.id.showPavMap_button_next_pavilion);
		assertEquals(0, app.pavilionDragonDisplay.getCurrentIndex());
		tap(map, R.id.showPavMap_button_next_pavilion);
		assertEquals("HKG01", app.getChosenPavilionID());

		// With the server stopped, the next move's fetch fails. The assertions below show that the
		// index and chosen id stay at Hong Kong and the screen stays open.
		AppDriver.stopServer();
		tap(map, R.id.showPavMap_button_next_pavilion);
		// The message is the screen's error text, a blank line, then text beginning "Error".
		assertTrue(dialogMessage().startsWith(map.getString(R.string.err_getting_pavilion_map) + "\n\nError"));
		assertEquals(1, app.pavilionDragonDisplay.getCurrentIndex());
		assertEquals("HKG01", app.getChosenPavilionID());
		assertFalse(map.isFinishing());
	}

	@Test
	public void failedFirstFetchShowsTheDialogThatClosesTheScreen() throws Exception {
		ListPavilion list = AppDriver.clickToOpen(AppDriver.launch(), R.id.main_expo_pavilion, ListPavilion.class);
		// The server is stopped before the item click, so the very first map fetch fails.
		AppDriver.stopServer();
		shadowOf(list.getListView()).performItemClick(0);
		ShowPavilionMap map = AppDriver.open(list, ShowPavilionMap.class).get();
		AppDriver.awaitAnswer();

		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialogMessage().startsWith(map.getString(R.string.err_getting_pavilion_map)));
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		// Idling the main looper runs whatever the button click posted before isFinishing is
		// checked.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(map.isFinishing());
	}

	@Test
	public void anErrorAnswerAfterTheUserLeftShowsNoDialog() throws Exception {
		ListPavilion list = AppDriver.clickToOpen(AppDriver.launch(), R.id.main_expo_pavilion, ListPavilion.class);
		tap(list, R.id.listPav_button_zone_A);
		shadowOf(list.getListView()).performItemClick(0);
		// This socket accepts the app's connection but sends nothing, keeping the map fetch
		// pending.
		ServerSocket silent = AppDriver.silentServer();
		ActivityController<ShowPavilionMap> map = AppDriver.open(list, ShowPavilionMap.class);
		// Blocks until the screen has sent its request, so the user leaves only while the answer
		// is outstanding.
		Socket request = silent.accept();

		map.get().findViewById(R.id.showPavMap_button_goback).performClick();
		map.pause().stop().destroy();
		// Only after the screen is destroyed is the held connection passed to dropAndAwait, so any
		// error answer arrives late; the test then checks that the latest dialog is not showing.
		AppDriver.dropAndAwait(silent, request);

		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void nameButtonShowsTheAlternateName() throws Exception {
		ShowPavilionMap map = openFromList(0).get();

		map.findViewById(R.id.showPavMap_button_pavilion).performClick();

		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		// The dialog shows the English name above the alternate name from the pavilion's list
		// entry.
		assertEquals(map.getString(R.string.pavilion_alt_name_is), shadowOf(dialog).getTitle().toString());
		assertEquals("China Pavilion", ((TextView) dialog.findViewById(R.id.PavAltNameDialog_upper)).getText().toString());
		assertEquals("中国馆", ((TextView) dialog.findViewById(R.id.PavAltNameDialog_lower)).getText().toString());
	}

	@Test
	public void addToFavoritesStoresThePavilionAndTurnsTheButtonOff() throws Exception {
		ShowPavilionMap map = openFromList(0).get();
		View add = map.findViewById(R.id.showPavMap_add_to_my_favorite_button);
		assertEquals(View.VISIBLE, add.getVisibility());

		add.performClick();

		assertEquals(map.getString(R.string.msg_ok_add_my_favorite), ShadowToast.getTextOfLatestToast());
		assertEquals(View.GONE, add.getVisibility());
		// loadFavorite re-reads the stored favourites, so the check sees what was saved and not
		// only the in-memory list.
		app.loadFavorite();
		assertEquals(1, app.pavilionDragonFavorite.size());
		assertEquals("CHN01", app.pavilionDragonFavorite.get(0).getPavilionID());

		// A fresh screen built straight from the application's chosen pavilion also hides the
		// button once China is a favourite.
		ShowPavilionMap again = Robolectric.buildActivity(ShowPavilionMap.class).setup().get();
		AppDriver.awaitAnswer();
		assertEquals(View.GONE, again.findViewById(R.id.showPavMap_add_to_my_favorite_button).getVisibility());
	}

	@Test
	public void locationTrackingCentresBetweenUserAndPavilionUntilStopped() throws Exception {
		LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		// A last-known fix exists here, so turning tracking on can centre the map at once.
		shadowOf(locations).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(31.2, 121.47));
		ActivityController<ShowPavilionMap> controller = openFromList(0);
		ShowPavilionMap map = controller.get();
		// The map is laid out before the click so that the zoom chosen for the span sees a 320 by
		// 400 view and not a zero size.
		mapView(map);

		map.findViewById(R.id.showPavMap_location_button).performClick();
		assertEquals(View.VISIBLE, map.findViewById(R.id.showPavMap_loc_coord).getVisibility());
		// Coordinates are shown longitude first, then latitude.
		assertEquals("121.47 , 31.2", text(map, R.id.showPavMap_loc_coord));
		assertEquals(View.GONE, map.findViewById(R.id.showPavMap_button_next_pavilion).getVisibility());
		// Centre is the integer midpoint of user and pavilion: (31200000 + 31186100) / 2 =
		// 31193050 and (121470000 + 121491300) / 2 = 121480650.
		assertCenter(map, (31200000 + CHINA_LAT_E6) / 2, (121470000 + CHINA_LNG_E6) / 2);
		assertTrue(mapView(map).getZoomLevel() < 17);
		// The zoom drops below 17 until the shown latitude span exceeds the 13900 micro-degrees
		// between the user and the pavilion.
		assertTrue(mapView(map).getLatitudeSpan() > 31200000 - CHINA_LAT_E6);

		shadowOf(locations).simulateLocation(fix(31.17, 121.5));
		// The simulated update is delivered through the main looper, so it is idled before the
		// text is read.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("121.5 , 31.17", text(map, R.id.showPavMap_loc_coord));

		map.findViewById(R.id.showPavMap_location_button).performClick();
		assertEquals(View.GONE, map.findViewById(R.id.showPavMap_loc_coord).getVisibility());
		assertEquals(View.VISIBLE, map.findViewById(R.id.showPavMap_button_next_pavilion).getVisibility());
		// Turning tracking off restores the pavilion centre and zoom 17 and brings the move
		// buttons back.
		assertCenter(map, CHINA_LAT_E6, CHINA_LNG_E6);
		assertEquals(17, mapView(map).getZoomLevel());

		map.findViewById(R.id.showPavMap_location_button).performClick();
		// Tracking is turned on again, then pausing alone is enough to hide the coordinates and
		// show the move buttons.
		controller.pause();
		assertEquals(View.GONE, map.findViewById(R.id.showPavMap_loc_coord).getVisibility());
		assertEquals(View.VISIBLE, map.findViewById(R.id.showPavMap_button_next_pavilion).getVisibility());
	}

	@Test
	public void trackingWithNoLastFixWaitsForTheFirstUpdate() throws Exception {
		LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		ShowPavilionMap map = openFromList(0).get();

		map.findViewById(R.id.showPavMap_location_button).performClick();
		// With no last fix, turning tracking on shows no dialog and still hides the move buttons.
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertEquals(View.GONE, map.findViewById(R.id.showPavMap_button_next_pavilion).getVisibility());

		shadowOf(locations).simulateLocation(fix(31.17, 121.5));
		shadowOf(Looper.getMainLooper()).idle();
		// The first update is shown in this parenthesised form, unlike the updates in the test
		// above.
		assertEquals("(  121.5 , 31.17  )", text(map, R.id.showPavMap_loc_coord));
	}

	private static Location fix(double latitude, double longitude) {
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(latitude);
		location.setLongitude(longitude);
		location.setTime(System.currentTimeMillis());
		return location;
	}

	@Test
	public void noLocationProviderGivesTheError() throws Exception {
		LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		// Every provider is disabled, so turning tracking on gives the error dialog and the move
		// buttons stay visible.
		for (String provider : locations.getAllProviders())
			shadowOf(locations).setProviderEnabled(provider, false);
		ShowPavilionMap map = openFromList(0).get();

		map.findViewById(R.id.showPavMap_location_button).performClick();

		assertEquals(map.getString(R.string.err_enable_location_tracking), dialogMessage());
		assertEquals(View.VISIBLE, map.findViewById(R.id.showPavMap_button_next_pavilion).getVisibility());
	}

	@Test
	public void parserFillsTheMapAndKeepsWhatEmptyFieldsLeave() throws Exception {
		PavMap map = new PavMap();
		MMServerMsg msg = new MMServerMsg();
		PavMapXmlParser parser = new PavMapXmlParser();

		// One parse builds the whole map: the SpotIcon "4,-2,pin.png" gives offsets 4 and -2 and
		// the name "pin.png", and each MarkerSet fills the next marker index, 0 then 1.
		parser.readXmlStringToBuild(map, "<SpotLocation><MapCenterLat>1.5</MapCenterLat><MapZoomLevel>9</MapZoomLevel>"
				+ "<SpotIcon>4,-2,pin.png</SpotIcon><SpotURL>http://spot</SpotURL>"
				+ "<MarkerSet><Marker><MarkerNum>7</MarkerNum><MarkerName> Gate </MarkerName></Marker></MarkerSet>"
				+ "<MarkerSet><Marker><MarkerLat>2.5</MarkerLat><MarkerName></MarkerName></Marker></MarkerSet>"
				+ "<MapType>X</MapType></SpotLocation>", msg);
		assertEquals(1.5, map.getMapCenterLat(), 0);
		assertEquals(9, map.getMapZoomLevel());
		assertEquals("pin.png", map.getSpotIcon());
		assertEquals(Arrays.asList(4, -2), Arrays.asList(map.getSpotIconOffsetX(), map.getSpotIconOffsetY()));
		assertEquals(7, map.getMarkerNum(0));
		// Marker names are trimmed, and an empty MarkerName leaves null.
		assertEquals("Gate", map.getMarkerName(0));
		assertEquals(2.5, map.getMarkerLat(1), 0);
		assertNull(map.getMarkerName(1));
		assertEquals('M', map.getMapType()); // the parse ends with the second MarkerSet

		// A SpotIcon without commas resets the offsets to 0, while an empty SpotURL keeps the URL
		// from the previous parse.
		parser.readXmlStringToBuild(map, "<Marker><SpotIcon>star.png</SpotIcon><SpotURL></SpotURL></Marker>", msg);
		assertEquals("star.png", map.getSpotIcon());
		assertEquals(0, map.getSpotIconOffsetX());
		assertEquals("http://spot", map.getSpotUrl());
		assertFalse(msg.isError());

		parser.readXmlStringToBuild(map, "<Error>E02: no such pavilion</Error>", msg);
		// An Error element marks the message as an error and keeps its text.
		assertTrue(msg.isError());
		assertEquals("E02: no such pavilion", msg.getServerErrorMsg());
	}

	@Test
	public void pavilionListMovesWrapAndUndoOneMove() {
		PavilionList list = new PavilionList();
		// On an empty list, moves leave the index at -1 and isAtEnding stays false.
		list.goNext();
		list.goPrevious();
		assertEquals(-1, list.getCurrentIndex());
		assertFalse(list.isAtEnding());

		for (int i = 0; i < 3; i++)
			list.add(new PavilionListMsg("P" + i, i, "ID" + i, "EXPO_ZONE_A0", "p"));
		list.goBeginning();
		// Previous from the first item wraps to the last, and next from the last wraps to the
		// first.
		list.goPrevious();
		assertTrue(list.isAtEnding());
		list.goNext();
		assertTrue(list.isAtBeginning());
		list.goEnding();
		// The first undo returns to 0, where goEnding started; a second undo gives -1, not an
		// earlier index.
		list.undoGo();
		assertEquals(0, list.getCurrentIndex());
		list.undoGo();
		assertEquals(-1, list.getCurrentIndex());
	}

	@Test
	public void moveButtonsAreEnabledByListSizeAndPosition() throws Exception {
		// Flags are first, previous, next and last. One pavilion enables none, and two at index 0
		// enable only next. With five, first is off at index 0 and last is off at index 4, while
		// previous and next stay on.
		assertMoveButtons(1, 0, false, false, false, false);
		assertMoveButtons(2, 0, false, false, true, false);
		assertMoveButtons(3, 1, false, true, true, false);
		assertMoveButtons(5, 0, false, true, true, true);
		assertMoveButtons(5, 2, true, true, true, true);
		assertMoveButtons(5, 4, true, true, true, false);
	}

	private void assertMoveButtons(int size, int index, boolean... enabled) throws Exception {
		PavilionList list = new PavilionList();
		for (int i = 0; i < size; i++)
			list.add(new PavilionListMsg("China Pavilion", 15, "CHN01", "EXPO_ZONE_A0", "中国馆"));
		list.setCurrentIndex(index);
		// The list and chosen pavilion are set on the application directly, so the screen is built
		// without going through the list screen.
		app.pavilionDragonDisplay = list;
		app.setChosenPavilion();
		ShowPavilionMap map = Robolectric.buildActivity(ShowPavilionMap.class).setup().get();
		AppDriver.awaitAnswer();
		int[] ids = { R.id.showPavMap_button_first_pavilion, R.id.showPavMap_button_prev_pavilion,
				R.id.showPavMap_button_next_pavilion, R.id.showPavMap_button_last_pavilion };
		for (int i = 0; i < ids.length; i++)
			assertEquals(size + "@" + index + " button " + i, enabled[i], map.findViewById(ids[i]).isEnabled());
	}
}
