/*
 * Opens the pav_db.sqlite database and, on first creation, builds a single favorite table. Its
 * columns mirror the ID, name, stroke count, zone and alternate name held by PavilionListMsg.
 */
package com.melsalix;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class PavilionsSQLiteOpenHelper extends SQLiteOpenHelper{
	
    public static final String DB_NAME = "pav_db.sqlite";
    public static final int VERSION = 1;
    public static final String FAVORITE_TABLE = "favorite";
    public static final String PAV_ID = "pav_id";
    public static final String PAV_NAME = "pav_name";
    public static final String PAV_NUM_STROKE = "num_stroke";
    public static final String PAV_ZONE = "pav_zone";
    public static final String PAV_ALT_NAME = "pav_alt_name";
    
    public PavilionsSQLiteOpenHelper(Context context){
        super(context, DB_NAME, null, VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        dropAndCreate(db);  // When the database doesn't exist, create it
    }
    
    /**
     * With VERSION fixed at 1 this is not called; raising VERSION would call it, and since it is
     * empty the schema would stay the same.
     */
    @Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    	// No schema upgrades
	}
        
    /**
     * Dropping first lets this method rebuild the table from scratch even when the table already
     * exists.
     */
    protected void dropAndCreate(SQLiteDatabase db) {
    	db.execSQL("drop table if exists " + FAVORITE_TABLE + ";");
    	createTables(db);
    }

	protected void createTables(SQLiteDatabase db){
		String stmt;
        
    	// The primary key is the ID and name pair: one ID may appear under different names, but
    	// inserting an existing pair violates the constraint. Every column is not null.
    	stmt = "create table " + FAVORITE_TABLE + " (" 
	            + PAV_ID+ " text not null," 
	            + PAV_NAME + " text not null," 
	            + PAV_NUM_STROKE + " integer not null," 
	            + PAV_ZONE + " text not null," 
	            + PAV_ALT_NAME + " text not null,"
	            + "PRIMARY KEY (" + PAV_ID + ", " + PAV_NAME + ")" 
	        + ");";
    	db.execSQL(stmt);
	}
}
