/*
 * Tests for the pavilion list screen, run under Robolectric. Most tests launch the main screen,
 * click its expo button and start the ListPavilion activity that the click asked for. The
 * ServerStandIn rule serves pavilion data from a local folder on a free port during each test.
 * Zone taps go through tap(), which idles the main looper until the progress dialog closes, so the
 * assertions that follow see the handled answer. Results are read from the views and from the
 * application's shared lists. The last few tests drive the XML parser, HttpPostPairs,
 * HTTPRequestHelper and the list adapter directly.
 */
package com.melsalix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.apache.http.NameValuePair;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ListPavilionTest {
	/**
	 * These counts must match the data under AppDriver.SERVER_FOLDER: 31 pavilions, 9 of them in
	 * zone A. Editing that data means changing them.
	 */
	private static final int PAVILIONS_IN_DATA = 31;
	private static final int PAVILIONS_IN_ZONE_A = 9;

	/**
	 * Holds per-test folders, used as alternate server data for the error-answer test.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	@Rule
	public AppDriver.ServerStandIn server = new AppDriver.ServerStandIn();
	private final MelsaLixApplication app = AppDriver.app();

	private ListPavilion openList() {
		return openListController().get();
	}

	/** Opens the list from the main screen's expo button. */
	private static ActivityController<ListPavilion> openListController() {
		// AppDriver.open asserts that the click started ListPavilion, so a click that opens the
		// wrong screen fails here.
		MelsaLixMain main = AppDriver.launch();
		main.findViewById(R.id.main_expo_pavilion).performClick();
		return AppDriver.open(main, ListPavilion.class);
	}

	private static void tap(ListPavilion list, int buttonId) throws InterruptedException {
		list.findViewById(buttonId).performClick();
		// Waits in 10 ms steps, for up to 20 s, while the latest dialog is a showing
		// ProgressDialog. A tap that opens no progress dialog returns after the first step.
		AppDriver.awaitAnswer();
	}

	private static int statusColor(ListPavilion list) {
		// Assumes the status bar's background is a ColorDrawable; any other background throws
		// ClassCastException.
		return ((ColorDrawable) list.findViewById(R.id.listPav_status_bar).getBackground()).getColor();
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	/**
	 * startsWith lets a zone letter also match its sub-zones, e.g. "EXPO_ZONE_A" accepts
	 * "EXPO_ZONE_A10". The size check keeps that loose match from hiding extra rows.
	 */
	private void assertAllInZone(String zonePrefix, int count) {
		assertEquals(count, app.pavilionDragonDisplay.size());
		for (PavilionListMsg p : app.pavilionDragonDisplay)
			assertTrue(p.getPavilionZone(), p.getPavilionZone().startsWith(zonePrefix));
	}

	private static String errorMessage() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		String message = shadowOf(dialog).getMessage().toString();
		// Closes the error dialog with its negative button, then idles the looper so the dismissal
		// takes effect before isShowing is checked.
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(dialog.isShowing());
		return message;
	}

	@Test
	public void defaultListShowsOneRowPerPavilion() {
		ListPavilion list = openList();
		ListView listView = list.getListView();

		assertEquals(app.pavilionDragonDefault.size(), listView.getAdapter().getCount());
		for (int i = 0; i < app.pavilionDragonDefault.size(); i++) {
			// A null convertView makes the adapter build a fresh row. Row i must show number i+1,
			// the name, and the zone without its "EXPO_ZONE_" prefix, e.g. "EXPO_ZONE_C6" shows as
			// "C6".
			View row = listView.getAdapter().getView(i, null, listView);
			PavilionListMsg p = app.pavilionDragonDefault.get(i);
			assertEquals(Integer.toString(i + 1), text(row, R.id.pav_list_item_num));
			assertEquals(p.getPavilionName(), text(row, R.id.pav_list_item_name));
			assertEquals(p.getPavilionZone().substring("EXPO_ZONE_".length()), text(row, R.id.pav_list_item_zone));
		}
	}

	@Test
	public void firstZoneTapFetchesTheListAndShowsThatZone() throws Exception {
		ListPavilion list = openList();

		// This first tap downloads all 31 pavilions into pavilionDragon, then shows only the 9 in
		// zone A. The status bar turns cyan and the A button is disabled.
		tap(list, R.id.listPav_button_zone_A);

		assertTrue(app.isPavilionDragonOK());
		assertEquals(PAVILIONS_IN_DATA, app.pavilionDragon.size());
		assertAllInZone("EXPO_ZONE_A", PAVILIONS_IN_ZONE_A);
		assertEquals(PAVILIONS_IN_ZONE_A, list.getListView().getAdapter().getCount());
		assertEquals(Color.CYAN, statusColor(list));
		assertFalse(list.findViewById(R.id.listPav_button_zone_A).isEnabled());
	}

	@Test
	public void laterTapsFilterTheDownloadedListLocally() throws Exception {
		ListPavilion list = openList();
		tap(list, R.id.listPav_button_all);
		assertEquals(PAVILIONS_IN_DATA, app.pavilionDragonDisplay.size());
		// With the server stopped, a fetch would end in the error dialog, so the assertions below
		// pass only if zone taps filter the downloaded list locally.
		AppDriver.stopServer(); // from now on nothing may be fetched

		tap(list, R.id.listPav_button_zone_C);
		assertAllInZone("EXPO_ZONE_C", 9);
		assertEquals(Color.GREEN, statusColor(list));
		assertEquals(list.getString(R.string.listPav_msg_all_pav_in_zone) + " C",
				((TextView) list.findViewById(R.id.listPav_status_bar)).getText().toString());
		assertFalse(list.findViewById(R.id.listPav_button_zone_C).isEnabled());

		// Once zone C is chosen, the seventh sub-zone button is labeled "C10". Tapping it leaves
		// exactly one pavilion, disables that button and re-enables the C button.
		TextView seventh = (TextView) list.findViewById(R.id.listPav_button_zone_seven);
		assertEquals("C10", seventh.getText().toString());
		tap(list, R.id.listPav_button_zone_seven);
		assertAllInZone("EXPO_ZONE_C10", 1);
		assertFalse(seventh.isEnabled());
		assertTrue(list.findViewById(R.id.listPav_button_zone_C).isEnabled());

		tap(list, R.id.listPav_button_all);
		assertEquals(PAVILIONS_IN_DATA, app.pavilionDragonDisplay.size());
	}

	@Test
	public void oneRowAndTwoRowsToggleTheSubZoneButtons() throws Exception {
		ListPavilion list = openList();
		tap(list, R.id.listPav_button_zone_A);
		View one = list.findViewById(R.id.listPav_button_zone_one);
		View show1row = list.findViewById(R.id.listPav_button_show1row);
		View show2rows = list.findViewById(R.id.listPav_button_show2rows);
		assertEquals(View.VISIBLE, one.getVisibility());

		// These buttons change only visibility and do no network work, so a plain performClick is
		// enough here, without awaitAnswer.
		show1row.performClick();
		assertEquals(View.GONE, one.getVisibility());
		assertEquals(View.GONE, show1row.getVisibility());
		assertEquals(View.VISIBLE, show2rows.getVisibility());

		show2rows.performClick();
		assertEquals(View.VISIBLE, one.getVisibility());
		assertEquals(View.VISIBLE, show1row.getVisibility());
	}

	@Test
	public void unreachableServerGivesTheErrorDialog() throws Exception {
		ListPavilion list = openList();
		// The connection is refused, so HTTPRequestHelper sends "Error: ..." text. The dialog
		// shows the screen's own error string, a blank line, then that text.
		AppDriver.stopServer();

		tap(list, R.id.listPav_button_zone_A);

		String message = errorMessage();
		assertTrue(message, message.startsWith(list.getString(R.string.err_getting_pavilion_list) + "\n\nError"));
		assertFalse(app.isPavilionDragonOK());
	}

	@Test
	public void anErrorAnswerAfterTheUserLeftShowsNoDialog() throws Exception {
		ActivityController<ListPavilion> controller = openListController();
		// The silent server takes the port and accepts the tap's request without answering it.
		// accept() blocks for up to its 20 s timeout.
		ServerSocket silent = AppDriver.silentServer();
		controller.get().findViewById(R.id.listPav_button_zone_A).performClick();
		Socket request = silent.accept();
		controller.get().findViewById(R.id.listPav_button_goback).performClick();
		// The screen is left and destroyed while the request hangs. dropAndAwait then closes both
		// sockets, so the client fails and its error message arrives after the activity is gone.
		controller.pause().stop().destroy();
		AppDriver.dropAndAwait(silent, request);

		// Whichever dialog came last, the progress dialog or any error dialog, it must not be
		// showing.
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void errorAnswersGiveTheirDialogAndTheNextTapFetchesAgain() throws Exception {
		ListPavilion list = openList();
		AppDriver.startServer(folder.newFolder("no-data"));
		tap(list, R.id.listPav_button_zone_A);
		assertEquals("\nE03:\n\n the pavilion data cannot be read\n\n", errorMessage());

		File badStrokes = folder.newFolder("bad-strokes");
		// The second field, the stroke count, is not a number, so parsing fails. This tests a
		// failure in the data, as opposed to one in the server.
		Files.write(new File(badStrokes, "pavilions.txt").toPath(),
				"UK Pavilion|many|GBR01|EXPO_ZONE_C6|英国馆\n".getBytes(StandardCharsets.UTF_8));
		AppDriver.startServer(badStrokes);
		tap(list, R.id.listPav_button_zone_A);
		assertTrue(errorMessage().startsWith(list.getString(R.string.err_getting_pavilion_list)));
		assertFalse(app.isPavilionDragonOK());

		AppDriver.startServer(AppDriver.SERVER_FOLDER);
		// Because each failure left isPavilionDragonOK false, this tap fetches again, and with the
		// good data it succeeds without any dialog.
		tap(list, R.id.listPav_button_zone_A);
		assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
		assertAllInZone("EXPO_ZONE_A", PAVILIONS_IN_ZONE_A);
	}

	@Test
	public void tappingAPavilionOpensItsMapAndBackReselectsIt() throws Exception {
		ActivityController<ListPavilion> controller = openListController();
		ListPavilion list = controller.get();
		tap(list, R.id.listPav_button_zone_C);

		// Clicking row 2 of zone C opens the map for that pavilion. lastActivity reads 1 when the
		// map was opened from this list.
		shadowOf(list.getListView()).performItemClick(2);
		ActivityController<ShowPavilionMap> mapController = AppDriver.open(list, ShowPavilionMap.class);
		ShowPavilionMap map = mapController.get();
		AppDriver.awaitAnswer();
		assertEquals(app.pavilionDragonDisplay.get(2).getPavilionID(), app.getChosenPavilionID());
		assertEquals(1, app.lastActivity);

		map.findViewById(R.id.showPavMap_button_next_pavilion).performClick();
		AppDriver.awaitAnswer();
		// After "next pavilion" and Back, lastActivity reads 3. Resuming the list then resets it
		// to -1 and leaves the display list's current index at 3, one past the tapped row 2.
		map.onBackPressed(); // the device's Back key
		mapController.pause();
		assertEquals(3, app.lastActivity);

		controller.pause().resume();
		assertEquals(-1, app.lastActivity);
		assertEquals(3, app.pavilionDragonDisplay.getCurrentIndex());
	}

	@Test
	public void serverMessageShowsOnTheMainScreenWhenItResumes() throws Exception {
		ActivityController<MelsaLixMain> main = AppDriver.launchController();
		ListPavilion list = AppDriver.clickToOpen(main.get(), R.id.main_expo_pavilion, ListPavilion.class);
		// The zone B fetch also carries the server's Message, which the main screen shows once it
		// resumes.
		tap(list, R.id.listPav_button_zone_B);

		main.pause().resume();

		TextView message = (TextView) main.get().findViewById(R.id.main_message);
		assertEquals(View.VISIBLE, message.getVisibility());
		// Error and notice texts share one layout: a newline, the label with its colon, a blank
		// line, the rest of the text, then a blank line.
		assertEquals("\nNotice:\n\n the Expo site opens at 9:00 every day.\n\n", message.getText().toString());
	}

	@Test
	public void parserReadsPavilionsMessageAndError() throws Exception {
		PavilionList list = new PavilionList();
		list.add(new PavilionListMsg("Old", 1, "OLD", "EXPO_ZONE_A0", "old"));
		MMServerMsg msg = new MMServerMsg();
		// The parser trims whitespace (" UK " becomes "UK") and reads a missing NumStroke as -1.
		// It replaces what the list held ("Old" is gone) and ignores the stray <Pavilion/> after
		// the root element.
		new PavilionListXmlParser().readXmlStringToBuild(list, "<PavilionList><Message>Hi: there</Message>"
				+ "<Pavilion><PavilionName> UK </PavilionName><NumStroke>3</NumStroke><PavilionID>GBR01</PavilionID>"
				+ "<PavilionZone>EXPO_ZONE_C6</PavilionZone><AlternateName>英国馆</AlternateName></Pavilion>"
				+ "<Pavilion><PavilionName>No strokes</PavilionName></Pavilion></PavilionList><Pavilion/>", msg);
		assertEquals(2, list.size());
		assertEquals("UK", list.get(0).getPavilionName());
		assertEquals(3, list.get(0).getPavilionNumStroke());
		assertEquals(-1, list.get(1).getPavilionNumStroke());
		assertEquals("Hi: there", msg.getServerMsg());
		assertFalse(msg.isError());

		// An <Error> root sets the error flag and text but leaves the list as it was, with 2
		// entries.
		new PavilionListXmlParser().readXmlStringToBuild(list, "<Error>E9: closed</Error>", msg);
		assertTrue(msg.isError());
		assertEquals("E9: closed", msg.getServerErrorMsg());
		assertEquals(2, list.size());

		try {
			new PavilionListXmlParser().readXmlStringToBuild(list, "<PavilionList><Pavilion><PavilionName>A"
					+ "</PavilionName></Pavilion><Pavilion><NumStroke>x</NumStroke></Pavilion></PavilionList>", msg);
			throw new AssertionError("a bad NumStroke must throw");
		} catch (NumberFormatException e) {
			// The list was cleared and pavilion "A" added before the bad NumStroke threw, so a
			// failed parse leaves a partial list.
			assertEquals(1, list.size());
		}
	}

	@Test
	public void postPairsCarryTheAppFieldsAndCleanUpToTheMarker() {
		HttpPostPairs pairs = new HttpPostPairs();
		// A new HttpPostPairs holds 8 fixed pairs. appask adds one, and addScreen adds three
		// ending in screenheight, which gives 12. The mark is set at 12, so cleanup drops only
		// spotid.
		assertEquals(8, pairs.size());
		assertEquals("appname=MelsaLix", pairs.get(0).toString());
		assertEquals("appversion=" + Constants.APPMARKETINGVER, pairs.get(1).toString());
		pairs.add("appask", "LIST");
		pairs.addScreen(160, 320, 480);
		pairs.setMarkForFutureCleanup();
		pairs.add("spotid", "CHN01");

		pairs.cleanup();
		assertEquals(12, pairs.size());
		NameValuePair last = pairs.get(11);
		assertEquals("screenheight", last.getName());
		assertEquals("480", last.getValue());

		// resetMarker returns the mark to the 8 fixed pairs, so cleanup removes every pair added
		// since construction.
		pairs.resetMarker();
		pairs.cleanup();
		assertEquals(8, pairs.size());
	}

	@Test
	public void aStatusOtherThanOkReachesTheHandlerAsAnError() {
		final String[] answer = new String[1];
		// The handler records the RESPONSE text that HTTPRequestHelper puts in each Message's
		// data.
		Handler handler = new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message message) {
				answer[0] = message.getData().getString("RESPONSE");
			}
		};
		new HTTPRequestHelper(HTTPRequestHelper.getResponseHandlerInstance(handler))
				.performPost(Constants.URLROOT + "no_such_page.php", new HttpPostPairs());
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(answer[0], answer[0].startsWith("Error") && answer[0].contains("404"));
	}

	@Test
	public void adapterFiltersByZoneLetterAndSubZoneSuffix() {
		ListPavilion list = openList();
		// Nothing has been fetched, so pavilionDragon holds just these four pavilions. A1 appears
		// twice to count duplicates.
		for (String zone : new String[] { "EXPO_ZONE_A1", "EXPO_ZONE_A10", "EXPO_ZONE_B1", "EXPO_ZONE_A1" })
			app.pavilionDragon.add(new PavilionListMsg(zone, 0, zone, zone, zone));
		ListPavilion.PavListingAdapter adapter = (ListPavilion.PavListingAdapter) list.getListAdapter();

		// A char filter matches the zone letter: A1, A10 and A1 give 3.
		adapter.setFilter('A');
		assertAllInZone("EXPO_ZONE_A", 3);
		// A string filter matches the whole sub-zone: "A1" keeps the two A1 rows and drops A10,
		// which startsWith alone would have kept.
		adapter.setFilter("A1");
		assertEquals(2, adapter.getCount());
		assertAllInZone("EXPO_ZONE_A1", 2);
		adapter.setFilter("A10");
		assertEquals(1, adapter.getCount());
		adapter.unsetFilter();
		assertEquals(4, adapter.getCount());
	}
}
