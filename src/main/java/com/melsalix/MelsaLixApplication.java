/*
 * Holds the data shared by every activity and the favorites database: pavilion lists, the chosen
 * pavilion, the list screen's UI state, and an SQLite table named "favorite". onCreate opens a
 * writable database that stays open until onTerminate, and cleanUp resets every other field to its
 * onCreate value. Activities fill a list (buildDefaultPavilionDragon or loadFavorite) and point
 * pavilionDragonDisplay at it. setChosenPavilion then copies that list's current element into the
 * chosen* fields. Favorites are written with insertPavilion and deletePavilion, and read back
 * either as full entries or as "id___name" keys.
 */
package com.melsalix;

import android.app.Application;
import android.content.ContentValues;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.Collections;

/**
 * Application context holding the data shared by all activities,
 * including the database of favorite pavilions.
 */
public class MelsaLixApplication extends Application {
	/**
	 * Must never be null, because MelsaLixMain.onResume calls length() on it; onCreate and cleanUp
	 * both reset it to "".
	 */
	private String mochaMapServerMessage;
	protected PavilionList pavilionDragonDefault;
	private boolean pavilionDragonOK;
	protected PavilionList pavilionDragon;
	protected PavilionList pavilionDragonFiltered;
	/**
	 * Not a list of its own but a reference to pavilionDragonDefault or pavilionDragonFavorite,
	 * chosen by the screen that opens next; it is null until then, and setChosenPavilion
	 * dereferences it.
	 */
	protected PavilionList pavilionDragonDisplay;
	protected PavilionList pavilionDragonFavorite;
	/**
	 * Each entry joins a row's pav_id and pav_name with "___", as built by loadFavoriteIDName.
	 */
	protected ArrayList<String> pavilionIDNameFavorite;
	private String chosenPavilionID;
	private String chosenPavilionName;
	private String chosenPavilionZone;
	private String chosenPavilionAltName;
	private SQLiteDatabase database;
	private Resources res;
	protected int lastActivity;
	protected boolean listPavYes1row;
	/**
	 * Both char fields use a space as their reset value in onCreate, cleanUp and
	 * MelsaLixMain.onClick.
	 */
	protected char listPavSelectedZone;
	protected char listPavClickingButtonID;
	protected String listPavClickingButtonText;
	/**
	 * Set to -1 by onCreate and cleanUp, but to 0 when the pavilion list is opened from the main
	 * screen.
	 */
	protected int listPavTopmostRowPosition;
	protected boolean myFavoriteEditMode;

	@Override
	public void onCreate() {
		super.onCreate();
		this.mochaMapServerMessage = "";
		this.pavilionDragonDefault = new PavilionList();
		this.pavilionDragonOK = false;
		this.pavilionDragon = new PavilionList();
		this.pavilionDragonFiltered = new PavilionList();
		this.pavilionDragonDisplay = null;
		this.pavilionDragonFavorite = new PavilionList();
		this.pavilionIDNameFavorite = new ArrayList<String>();
		this.chosenPavilionID = null;
		this.chosenPavilionName = null;
		this.chosenPavilionZone = null;
		this.chosenPavilionAltName = null;
		PavilionsSQLiteOpenHelper sqliteHelper = new PavilionsSQLiteOpenHelper(this);
		// The helper creates the favorite table if needed; this single handle serves every insert,
		// delete and query below.
		database = sqliteHelper.getWritableDatabase();
		this.lastActivity = 0;
		this.myFavoriteEditMode = false;
		this.listPavYes1row = false;
		this.listPavSelectedZone = ' ';
		this.listPavClickingButtonID = ' ';
		this.listPavClickingButtonText = null;
		this.listPavTopmostRowPosition = -1; 
	}

	@Override
	public void onTerminate() {
		database.close();
		super.onTerminate();
	}

	/**
	 * Lists are cleared in place rather than replaced, so any screen still holding a reference to
	 * one sees it empty. The database handle is left open because cleanUp runs from
	 * MelsaLixMain.finish, not at process end.
	 */
	public void cleanUp() {
		this.mochaMapServerMessage = "";
		this.pavilionDragon.clear();
		this.pavilionDragonOK = false;
		this.pavilionDragonDefault.clear();
		this.pavilionDragonFiltered.clear();
		this.pavilionDragonDisplay = null;
		this.pavilionDragonFavorite.clear();
		this.pavilionIDNameFavorite.clear();
		this.chosenPavilionID = null;
		this.chosenPavilionName = null;
		this.chosenPavilionZone = null;
		this.chosenPavilionAltName = null;
		this.lastActivity = 0;
		this.myFavoriteEditMode = false;
		this.listPavYes1row = false;
		this.listPavSelectedZone = ' ';
		this.listPavClickingButtonID = ' ';
		this.listPavClickingButtonText = null;
		this.listPavTopmostRowPosition = -1; 
	}

	public String getMochaMapServerMessage() {
		return mochaMapServerMessage;
	}

	public void setMochaMapServerMessage(String parmString) {
		this.mochaMapServerMessage = parmString;
	}

	/**
	 * Rebuilds "pavilionDragonDefault" from the string resources,
	 * adding the pavilions that fit the given ISO3 country code.
	 */
	public void buildDefaultPavilionDragon(String countryCode) {
		// Resources are fetched again on every call, so the strings follow the current
		// configuration.
		res = this.getBaseContext().getResources();
		// Clearing first keeps repeated calls from duplicating entries.
		this.pavilionDragonDefault.clear();
		// Stroke counts are stored as string resources and parsed, so a non-numeric value throws
		// NumberFormatException. Zone codes are fixed literals rather than resources.
		PavilionListMsg onePavilion = new PavilionListMsg(res.getString(R.string.pavilion_name_china),
				Integer.parseInt(res.getString(R.string.pavilion_numstroke_china)),
				res.getString(R.string.pavilion_id_china), 
				"EXPO_ZONE_A0",
				res.getString(R.string.pavilion_altname_china));
		this.pavilionDragonDefault.add(onePavilion);

		// A null countryCode throws NullPointerException here. Any of these four codes adds the
		// Hong Kong, Macau and Taiwan pavilions right after China.
		if (
			countryCode.compareTo("TWN") == 0 ||
			countryCode.compareTo("HKG") == 0 ||
			countryCode.compareTo("MAC") == 0 ||
			countryCode.compareTo("CHN") == 0
			) {
			onePavilion = new PavilionListMsg(res.getString(R.string.pavilion_name_hk),
					Integer.parseInt(res.getString(R.string.pavilion_numstroke_hk)),
					res.getString(R.string.pavilion_id_hk), 
					"EXPO_ZONE_A0",
					res.getString(R.string.pavilion_altname_hk));
			this.pavilionDragonDefault.add(onePavilion);
			
			onePavilion = new PavilionListMsg(res.getString(R.string.pavilion_name_macau),
					Integer.parseInt(res.getString(R.string.pavilion_numstroke_macau)),
					res.getString(R.string.pavilion_id_macau), 
					"EXPO_ZONE_A0",
					res.getString(R.string.pavilion_altname_macau));
			this.pavilionDragonDefault.add(onePavilion);

			onePavilion = new PavilionListMsg(res.getString(R.string.pavilion_name_taiwan),
					Integer.parseInt(res.getString(R.string.pavilion_numstroke_taiwan)),
					res.getString(R.string.pavilion_id_taiwan), 
					"EXPO_ZONE_ATW",
					res.getString(R.string.pavilion_altname_taiwan));
			this.pavilionDragonDefault.add(onePavilion);
		}

		onePavilion = new PavilionListMsg(res.getString(R.string.pavilion_name_world_expo_center),
				Integer.parseInt(res.getString(R.string.pavilion_numstroke_world_expo_center)),
				res.getString(R.string.pavilion_id_world_expo_center), 
				"EXPO_ZONE_B1",
				res.getString(R.string.pavilion_altname_world_expo_center));
		this.pavilionDragonDefault.add(onePavilion);
		
		onePavilion = new PavilionListMsg(res.getString(R.string.pavilion_name_expo_culture),
				Integer.parseInt(res.getString(R.string.pavilion_numstroke_expo_culture)),
				res.getString(R.string.pavilion_id_expo_culture), 
				"EXPO_ZONE_A1",
				res.getString(R.string.pavilion_altname_expo_culture));
		this.pavilionDragonDefault.add(onePavilion);
		
		onePavilion = new PavilionListMsg(res.getString(R.string.pavilion_name_world_expo_museum),
				Integer.parseInt(res.getString(R.string.pavilion_numstroke_world_expo_museum)),
				res.getString(R.string.pavilion_id_world_expo_museum), 
				"EXPO_ZONE_D9",
				res.getString(R.string.pavilion_altname_world_expo_museum));
		this.pavilionDragonDefault.add(onePavilion);
		
		onePavilion = new PavilionListMsg(res.getString(R.string.pavilion_name_theme),
				Integer.parseInt(res.getString(R.string.pavilion_numstroke_theme)),
				res.getString(R.string.pavilion_id_theme), 
				"EXPO_ZONE_B7",
				res.getString(R.string.pavilion_altname_theme));
		this.pavilionDragonDefault.add(onePavilion);

		onePavilion = new PavilionListMsg(res.getString(R.string.pavilion_name_un),
				Integer.parseInt(res.getString(R.string.pavilion_numstroke_un)),
				res.getString(R.string.pavilion_id_un), 
				"EXPO_ZONE_B2",
				res.getString(R.string.pavilion_altname_un));
		this.pavilionDragonDefault.add(onePavilion);

		// those countries' pavilion number of stroke are all 0.
		if (countryCode.compareTo("AUS") == 0) {
			// Only the first matching branch of this chain runs, so at most one country pavilion
			// is appended.
			onePavilion = new PavilionListMsg(res.getString(R.string.pavilion_name_australia),
					0/* num stroke */, 
					res.getString(R.string.pavilion_id_australia), 
					"EXPO_ZONE_B3",
					res.getString(R.string.pavilion_altname_australia));
			this.pavilionDragonDefault.add(onePavilion);
		} else if (countryCode.compareTo("CAN") == 0) {
			onePavilion = new PavilionListMsg(res.getString(R.string.pavilion_name_canada),
					0/* num stroke */,
					res.getString(R.string.pavilion_id_canada), 
					"EXPO_ZONE_C7",
					res.getString(R.string.pavilion_altname_canada));
			this.pavilionDragonDefault.add(onePavilion);
		} else if (countryCode.compareTo("CZE") == 0) {
			onePavilion = new PavilionListMsg(res.getString(R.string.pavilion_name_czech),
					0/* num stroke */,
					res.getString(R.string.pavilion_id_czech), 
					"EXPO_ZONE_C10",
					res.getString(R.string.pavilion_altname_czech));
			this.pavilionDragonDefault.add(onePavilion);
		} else if (countryCode.compareTo("CZE") == 0) {
				onePavilion = new PavilionListMsg(res.getString(R.string.pavilion_name_czech),
						0/* num stroke */,
						res.getString(R.string.pavilion_id_czech), 
						"EXPO_ZONE_C10",
						res.getString(R.string.pavilion_altname_czech));
				this.pavilionDragonDefault.add(onePavilion);
		} else if (countryCode.compareTo("FRA") == 0) {
			onePavilion = new PavilionListMsg(res.getString(R.string.pavilion_name_france),
					0/* num stroke */,
					res.getString(R.string.pavilion_id_france), 
					"EXPO_ZONE_C9",
					res.getString(R.string.pavilion_altname_france));
			this.pavilionDragonDefault.add(onePavilion);
		} else if (countryCode.compareTo("GBR") == 0) {
			onePavilion = new PavilionListMsg(res.getString(R.string.pavilion_name_uk),
					0/* num stroke */,
					res.getString(R.string.pavilion_id_uk), 
					"EXPO_ZONE_C6",
					res.getString(R.string.pavilion_altname_uk));
			this.pavilionDragonDefault.add(onePavilion);
		} else if (countryCode.compareTo("ITA") == 0) {
			onePavilion = new PavilionListMsg(res.getString(R.string.pavilion_name_italy),
					0/* num stroke */,
					res.getString(R.string.pavilion_id_italy), 
					"EXPO_ZONE_C6",
					res.getString(R.string.pavilion_altname_italy));
			this.pavilionDragonDefault.add(onePavilion);
		} else if (countryCode.compareTo("JPN") == 0) {
			onePavilion = new PavilionListMsg(res.getString(R.string.pavilion_name_japan),
					0/* num stroke */,
					res.getString(R.string.pavilion_id_japan), 
					"EXPO_ZONE_A9",
					res.getString(R.string.pavilion_altname_japan));
			this.pavilionDragonDefault.add(onePavilion);
		} else if (countryCode.compareTo("NLD") == 0) {
			onePavilion = new PavilionListMsg(res.getString(R.string.pavilion_name_netherlands),
					0/* num stroke */,
					res.getString(R.string.pavilion_id_netherlands), 
					"EXPO_ZONE_C6",
					res.getString(R.string.pavilion_altname_netherlands));
			this.pavilionDragonDefault.add(onePavilion);				
		} else if (countryCode.compareTo("NZL") == 0) {
			onePavilion = new PavilionListMsg(res.getString(R.string.pavilion_name_new_zealand),
					0/* num stroke */,
					res.getString(R.string.pavilion_id_new_zealand), 
					"EXPO_ZONE_B3",
					res.getString(R.string.pavilion_altname_new_zealand));
			this.pavilionDragonDefault.add(onePavilion);
		} else if (countryCode.compareTo("SGP") == 0) {
			onePavilion = new PavilionListMsg(res.getString(R.string.pavilion_name_singapore),
					0/* num stroke */,
					res.getString(R.string.pavilion_id_singapore), 
					"EXPO_ZONE_B3",
					res.getString(R.string.pavilion_altname_singapore));
			this.pavilionDragonDefault.add(onePavilion);
		} else if (countryCode.compareTo("USA") == 0) {
			onePavilion = new PavilionListMsg(res.getString(R.string.pavilion_name_usa),
					0/* num stroke */,
					res.getString(R.string.pavilion_id_usa), 
					"EXPO_ZONE_C5",
					res.getString(R.string.pavilion_altname_usa));
			this.pavilionDragonDefault.add(onePavilion);
		}
		// sort the pavilions unless the country is China or Taiwan.
		if (countryCode.compareTo("CHN") != 0 && countryCode.compareTo("TWN") != 0)
			Collections.sort(pavilionDragonDefault);
	}

	public boolean isPavilionDragonOK() {
		return pavilionDragonOK;
	}

	public void setPavilionDragonOK(boolean trueOrFalse) {
		this.pavilionDragonOK = trueOrFalse;
	}

	/**
	 * Requires pavilionDragonDisplay to be non-null and its current index to be valid. The four
	 * fields are copied, so they keep their values when the display list or its index later
	 * changes, until cleanUp nulls them.
	 */
	public void setChosenPavilion() {
		this.chosenPavilionID = pavilionDragonDisplay.getCurrentElement().getPavilionID();
		this.chosenPavilionName = pavilionDragonDisplay.getCurrentElement().getPavilionName();
		this.chosenPavilionZone = pavilionDragonDisplay.getCurrentElement().getPavilionZone();
		this.chosenPavilionAltName = pavilionDragonDisplay.getCurrentElement().getPavilionAltName();
	}

	public String getChosenPavilionID() {
		return this.chosenPavilionID;
	}

	public String getChosenPavilionName() {
		return this.chosenPavilionName;
	}

	public String getChosenPavilionZone() {
		return this.chosenPavilionZone;
	}

	public String getChosenPavilionAltName() {
		return this.chosenPavilionAltName;
	}

	/*  CREATE   */
	protected void insertPavilion(PavilionListMsg p) {
		assert(p != null);
		// Keys are the favorite table's column names, and each value comes from the matching
		// PavilionListMsg getter.
		ContentValues values = new ContentValues();
		values.put("pav_id", p.getPavilionID());
		values.put("pav_name", p.getPavilionName());
		values.put("num_stroke", p.getPavilionNumStroke());
		values.put("pav_zone", p.getPavilionZone());
		values.put("pav_alt_name", p.getPavilionAltName());
		database.insert("favorite", null, values);
	}

	/*  DELETE   */
	protected void deletePavilion(String parmPavilionID, String parmPavilionName) {
		// Single quotes are doubled so that an ID or name containing an apostrophe stays inside
		// its SQL string literal. Every row matching both ID and name is removed, including
		// duplicates; a null argument throws NullPointerException at replaceAll.
		String where = "pav_id = '" + parmPavilionID.replaceAll("'", "''") + 
			"' and pav_name = '" + parmPavilionName.replaceAll("'", "''") + "'";
		database.delete("favorite", where, null);
	}

	/*  READ   */
	protected void loadFavorite() {
		this.pavilionDragonFavorite.clear();
		// Column order matches the PavilionListMsg constructor arguments read below: name, stroke
		// count, ID, zone, alternate name. Rows come back sorted by stroke count, then by name.
		Cursor pavCursor = database.query("favorite",
								new String[] { "pav_name", "num_stroke", "pav_id", "pav_zone", "pav_alt_name" }, 
								null, null, null, null, 
								"num_stroke, pav_name");
		// On an empty table moveToFirst finds no row and isAfterLast is true, so the loop is
		// skipped and the list stays empty.
		pavCursor.moveToFirst();
		if (!pavCursor.isAfterLast()) {
			do {
				PavilionListMsg p = new PavilionListMsg(pavCursor.getString(0), 
						pavCursor.getInt(1),
						pavCursor.getString(2), 
						pavCursor.getString(3),
						pavCursor.getString(4));
				this.pavilionDragonFavorite.add(p);
			} while (pavCursor.moveToNext());
		}
		// The cursor is closed only after every row has been copied into the list.
		pavCursor.close();
	}

	protected void loadFavoriteIDName() {
		this.pavilionIDNameFavorite.clear();
		Cursor pavCursor = database.query("favorite",
								new String[] { "pav_id", "pav_name" }, 
								null, null, null, null, 
								null);
		pavCursor.moveToFirst();
		if (!pavCursor.isAfterLast()) {
			do {
				// With no ORDER BY the rows come in whatever order SQLite returns; for example ID
				// "p1" with name "Theme" becomes "p1___Theme".
				this.pavilionIDNameFavorite.add(
						pavCursor.getString(0) + "___" +
						pavCursor.getString(1));
			} while (pavCursor.moveToNext());
		}
		pavCursor.close();
	}
}
