/*
 * Tests for the favorites screen, opened from the main screen's favorites button. Three favorites
 * are stored through the application before each test. The tests check the row order, opening a
 * pavilion's map, edit mode with marking, deleting and cancelling, and that delete matches both ID
 * and name. Changes are verified by reloading from storage with loadFavorite or
 * loadFavoriteIDName, not only by reading the views.
 */
package com.melsalix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Paint;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MyFavoriteTest {
	@Rule
	public AppDriver.ServerStandIn server = new AppDriver.ServerStandIn();
	private final MelsaLixApplication app = AppDriver.app();

	@Before
	public void storeFavorites() {
		// Stroke counts are 0, 24 and 0, which sets the expected order France, UK, Taiwan.
		app.insertPavilion(new PavilionListMsg("UK Pavilion", 0, "GBR01", "EXPO_ZONE_C6", "英国馆"));
		app.insertPavilion(new PavilionListMsg("Taiwan Pavilion", 24, "TWN01", "EXPO_ZONE_ATW", "台湾馆"));
		app.insertPavilion(new PavilionListMsg("France Pavilion", 0, "FRA01", "EXPO_ZONE_C9", "法国馆"));
	}

	private static MyFavorite openFavorites() {
		return AppDriver.clickToOpen(AppDriver.launch(), R.id.main_my_favorite, MyFavorite.class);
	}

	/** The row that the list shows at position, once the list has been laid out again. */
	private static View row(MyFavorite favorites, int position) {
		// Idling lets the list lay out its rows again after a change. getChildAt counts visible
		// children, so it equals the adapter position only while the first row sits at the top.
		shadowOf(Looper.getMainLooper()).idle();
		return favorites.getListView().getChildAt(position);
	}

	private static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	private static int visibility(View view, int id) {
		return view.findViewById(id).getVisibility();
	}

	private static void confirm(String expectedMessage) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertEquals(expectedMessage, shadowOf(dialog).getMessage().toString());
		// Accepts the dialog with its positive button, then idles so its action runs before the
		// caller's assertions.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void assertNotEditing(MyFavorite favorites) {
		assertEquals(View.VISIBLE, favorites.findViewById(R.id.myFavorite_button_edit).getVisibility());
		assertEquals(View.GONE, favorites.findViewById(R.id.myFavorite_button_edit_ok).getVisibility());
		// A work mode of 0 on every favorite means that no row is left marked.
		for (PavilionListMsg p : app.pavilionDragonFavorite)
			assertEquals(0, p.getMyFavWorkMode());
	}

	@Test
	public void favoritesShowInStrokeThenNameOrderAndOpenTheirMap() throws Exception {
		MyFavorite favorites = openFavorites();
		// Rows sort by stroke count, then by name. Zone "EXPO_ZONE_C9" shows as "C9", but Taiwan's
		// "EXPO_ZONE_ATW" shows as "A".
		assertEquals(3, favorites.getListView().getAdapter().getCount());
		View first = row(favorites, 0);
		assertEquals("1", text(first, R.id.my_favorite_item_num));
		assertEquals("France Pavilion", text(first, R.id.my_favorite_item_name));
		assertEquals("C9", text(first, R.id.my_favorite_item_zone));
		assertEquals("UK Pavilion", text(row(favorites, 1), R.id.my_favorite_item_name));
		assertEquals("A", text(row(favorites, 2), R.id.my_favorite_item_zone));

		// Row 1 is UK. Opened from favorites, the map sets lastActivity to 2, hides its
		// add-to-favorites button and retitles the alternate-name dialog.
		shadowOf(favorites.getListView()).performItemClick(1);
		ShowPavilionMap map = AppDriver.open(favorites, ShowPavilionMap.class).get();
		AppDriver.awaitAnswer();
		assertEquals(2, app.lastActivity);
		assertEquals("GBR01", app.getChosenPavilionID());
		assertEquals(View.GONE, map.findViewById(R.id.showPavMap_add_to_my_favorite_button).getVisibility());
		map.findViewById(R.id.showPavMap_button_pavilion).performClick();
		assertEquals(map.getString(R.string.pavilion_alt_name_in_my_favorite_is),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
	}

	@Test
	public void emptyFavoritesShowOnlyBack() {
		// Deleting needs both ID and name, so each pair is passed in full.
		for (String[] p : new String[][] { { "GBR01", "UK Pavilion" }, { "TWN01", "Taiwan Pavilion" }, { "FRA01", "France Pavilion" } })
			app.deletePavilion(p[0], p[1]);
		MyFavorite favorites = openFavorites();

		assertEquals(0, favorites.getListView().getAdapter().getCount());
		assertEquals(View.VISIBLE, favorites.findViewById(R.id.myFavorite_button_goback).getVisibility());
		assertEquals(View.GONE, favorites.findViewById(R.id.myFavorite_button_edit).getVisibility());
	}

	@Test
	public void editMarksRowsAndOkDeletesThemAfterConfirming() {
		MyFavorite favorites = openFavorites();
		ListView list = favorites.getListView();

		favorites.findViewById(R.id.myFavorite_button_edit).performClick();
		// Edit mode shows a tick button on each row and hides Back.
		assertEquals(View.VISIBLE, visibility(row(favorites, 0), R.id.my_favorite_item_tick_button));
		assertEquals(View.GONE, favorites.findViewById(R.id.myFavorite_button_goback).getVisibility());

		// A tap marks a row: its delete button and struck-through name appear. A second tap
		// unmarks it.
		shadowOf(list).performItemClick(0);
		View marked = row(favorites, 0);
		assertEquals(View.VISIBLE, visibility(marked, R.id.my_favorite_item_delete_button));
		TextView struck = (TextView) marked.findViewById(R.id.my_favorite_item_name_delete);
		assertEquals(View.VISIBLE, struck.getVisibility());
		assertTrue((struck.getPaintFlags() & Paint.STRIKE_THRU_TEXT_FLAG) != 0);
		shadowOf(list).performItemClick(0);
		assertEquals(View.GONE, visibility(row(favorites, 0), R.id.my_favorite_item_delete_button));

		// Rows 0 and 2 are France and Taiwan, so only UK should be left after the deletion is
		// confirmed.
		shadowOf(list).performItemClick(0);
		shadowOf(list).performItemClick(2);
		favorites.findViewById(R.id.myFavorite_button_edit_ok).performClick();
		confirm("2 " + favorites.getString(R.string.myFavorite_msg_delete));

		assertEquals("2 " + favorites.getString(R.string.myFavorite_msg_deleted), ShadowToast.getTextOfLatestToast());
		app.loadFavorite();
		assertEquals(Arrays.asList("UK Pavilion"), MainScreenTest.names(app.pavilionDragonFavorite));
		assertEquals(1, list.getAdapter().getCount());
		assertNotEditing(favorites);
	}

	@Test
	public void cancelAsksOnlyWhenRowsAreMarkedAndKeepsEveryRow() {
		MyFavorite favorites = openFavorites();
		favorites.findViewById(R.id.myFavorite_button_edit).performClick();
		// With nothing marked, OK leaves edit mode at once, without a dialog.
		favorites.findViewById(R.id.myFavorite_button_edit_ok).performClick();
		assertNotEditing(favorites);

		favorites.findViewById(R.id.myFavorite_button_edit).performClick();
		shadowOf(favorites.getListView()).performItemClick(1);
		// With a row marked, Cancel asks first, showing the count of marked rows. Confirming ends
		// edit mode, and all 3 favorites remain stored.
		favorites.findViewById(R.id.myFavorite_button_edit_cancel).performClick();
		confirm("1 " + favorites.getString(R.string.myFavorite_msg_cancel));

		assertNotEditing(favorites);
		app.loadFavorite();
		assertEquals(3, app.pavilionDragonFavorite.size());
	}

	@Test
	public void deleteMatchesIdAndNameEvenWithApostrophes() {
		// Apostrophes in both the ID and the name check that the stored values survive deletion
		// matching.
		app.insertPavilion(new PavilionListMsg("Côte d'Ivoire", 0, "CIV'1", "EXPO_ZONE_C4", "科特迪瓦馆"));
		app.insertPavilion(new PavilionListMsg("Côte d'Ivoire", 0, "CIV'2", "EXPO_ZONE_C4", "科特迪瓦馆"));

		app.deletePavilion("CIV'1", "Côte d'Ivoire");
		// The ID and name belong to different favorites, so nothing is deleted: 5 stored minus
		// CIV'1 leaves 4.
		app.deletePavilion("GBR01", "France Pavilion");

		app.loadFavoriteIDName();
		assertEquals(4, app.pavilionIDNameFavorite.size());
		// loadFavoriteIDName joins each ID and name with "___".
		assertTrue(app.pavilionIDNameFavorite.contains("CIV'2___Côte d'Ivoire"));
		assertTrue(app.pavilionIDNameFavorite.contains("GBR01___UK Pavilion"));
		assertTrue(app.pavilionIDNameFavorite.contains("FRA01___France Pavilion"));
	}
}
