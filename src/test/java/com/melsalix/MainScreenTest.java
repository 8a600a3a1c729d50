/*
 * Tests for the main screen: which views it shows at launch, the about dialog, how quitting
 * empties the application's shared state, and how the disclaimer and attention views behave across
 * resumes. They also check that the expo and favorites buttons choose which list the application
 * displays, with the expo list depending on the default locale.
 */
package com.melsalix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.View;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
	/**
	 * Taken when the test object is built, before any test changes the locale. restoreLocale puts
	 * it back so later tests see the same default.
	 */
	private final Locale defaultLocale = Locale.getDefault();

	@After
	public void restoreLocale() {
		Locale.setDefault(defaultLocale);
	}

	@Test
	public void launcherStartsMainScreenWithItsViews() {
		MelsaLixMain main = AppDriver.launch();

		assertTrue(main.getApplication() instanceof MelsaLixApplication);
		for (int id : new int[] { R.id.main_expo_icon, R.id.main_expo_pavilion, R.id.main_my_favorite_icon,
				R.id.main_my_favorite, R.id.main_about_icon, R.id.main_about_application, R.id.main_quit_icon,
				R.id.main_quit_application, R.id.main_attention })
			assertEquals(View.VISIBLE, main.findViewById(id).getVisibility());
		// The disclaimer starts hidden and appears only on a later resume.
		assertEquals(View.GONE, main.findViewById(R.id.main_disclaimer).getVisibility());
	}

	@Test
	public void aboutShowsTheAboutDialog() {
		MelsaLixMain main = AppDriver.launch();

		main.findViewById(R.id.main_about_application).performClick();

		AlertDialog about = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(about.isShowing());
		assertEquals(main.getString(R.string.main_msg_about), shadowOf(about).getMessage().toString());
		assertEquals(main.getString(R.string.app_name), shadowOf(about).getTitle().toString());
	}

	@Test
	public void quitFinishesAndEmptiesTheSharedState() {
		MelsaLixMain main = AppDriver.launch();
		main.findViewById(R.id.main_expo_pavilion).performClick();
		MelsaLixApplication app = AppDriver.app();
		// The reference is kept so that the test can check the list was emptied in place, not just
		// dropped from the field.
		PavilionList shownList = app.pavilionDragonDisplay;

		main.findViewById(R.id.main_quit_icon).performClick();

		assertTrue(main.isFinishing());
		assertEquals(0, shownList.size());
		assertNull(app.pavilionDragonDisplay);
		assertEquals(-1, app.listPavTopmostRowPosition);
	}

	@Test
	public void resumesShowAndHideDisclaimerAndAttention() {
		ActivityController<MelsaLixMain> controller = AppDriver.launchController();
		MelsaLixMain main = controller.get();
		View disclaimer = main.findViewById(R.id.main_disclaimer);
		View attention = main.findViewById(R.id.main_attention);

		attention.performClick();
		// Clicking the attention view hides it.
		assertEquals(View.GONE, attention.getVisibility());

		// Pausing and resuming the screen brings up the disclaimer and the bottom bar.
		controller.pause().resume();
		assertEquals(View.VISIBLE, disclaimer.getVisibility());
		assertEquals(View.VISIBLE, main.findViewById(R.id.main_bottom_bar).getVisibility());

		disclaimer.performClick();
		assertEquals(View.GONE, disclaimer.getVisibility());

		// A disclaimer that was clicked away stays hidden on the next resume.
		controller.pause().resume();
		assertEquals(View.GONE, disclaimer.getVisibility());
	}

	@Test
	public void expoOpensTheDefaultListOfTheLocale() {
		Locale.setDefault(Locale.US);
		MelsaLixMain main = AppDriver.launch();
		ListPavilion list = AppDriver.clickToOpen(main, R.id.main_expo_pavilion, ListPavilion.class);

		PavilionList shown = AppDriver.app().pavilionDragonDisplay;
		// Under the US locale the display list is the default list object itself, sorted by name
		// case-insensitively, and it includes the USA pavilion.
		assertSame(AppDriver.app().pavilionDragonDefault, shown);
		assertEquals(shown.size(), list.getListView().getAdapter().getCount());
		assertTrue(names(shown).contains(main.getString(R.string.pavilion_name_usa)));
		List<String> sorted = new ArrayList<String>(names(shown));
		Collections.sort(sorted, String.CASE_INSENSITIVE_ORDER);
		assertEquals(sorted, names(shown));

		Locale.setDefault(Locale.CHINA);
		// The expo icon, like the expo text, rebuilds the list for the current locale. Under China
		// the first four entries are China, Hong Kong, Macau and Taiwan, and USA is absent.
		main.findViewById(R.id.main_expo_icon).performClick();
		List<String> chinese = names(AppDriver.app().pavilionDragonDisplay);
		assertEquals(main.getString(R.string.pavilion_name_china), chinese.get(0));
		assertEquals(main.getString(R.string.pavilion_name_hk), chinese.get(1));
		assertEquals(main.getString(R.string.pavilion_name_macau), chinese.get(2));
		assertEquals(main.getString(R.string.pavilion_name_taiwan), chinese.get(3));
		assertFalse(chinese.contains(main.getString(R.string.pavilion_name_usa)));
	}

	@Test
	public void myFavoritesOpensTheStoredFavorites() {
		// The pavilion is stored before launch, so the favorites screen reads it from storage.
		AppDriver.app().insertPavilion(new PavilionListMsg("UK Pavilion", 0, "GBR01", "EXPO_ZONE_C6", "英国馆"));
		MelsaLixMain main = AppDriver.launch();

		MyFavorite favorites = AppDriver.clickToOpen(main, R.id.main_my_favorite, MyFavorite.class);

		assertSame(AppDriver.app().pavilionDragonFavorite, AppDriver.app().pavilionDragonDisplay);
		assertEquals(1, favorites.getListView().getAdapter().getCount());
		// The adapter's items are pavilion IDs, not names.
		assertEquals("GBR01", favorites.getListView().getAdapter().getItem(0));
	}

	static List<String> names(PavilionList list) {
		// Keeps the list's order; MyFavoriteTest uses it too.
		List<String> names = new ArrayList<String>();
		for (PavilionListMsg p : list)
			names.add(p.getPavilionName());
		return names;
	}
}
