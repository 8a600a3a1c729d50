/*
 * Holds the app's shared constants: server URLs built from one configurable root, intent extra key
 * names and values, HTTP timeouts and header values, and integer codes for activities and
 * favorite-list work modes.
 */
package com.melsalix;

public class Constants {                                                               
	public static final String LOGTAG = "MelsaLix";
	public static final String EMPTYSTRING = "";
	/**
	 * The server's root; the system property melsalix.server.root points the app at another one.
	 */
	public static final String URLROOT = System.getProperty("melsalix.server.root", "http://www.spotguide.example/mobilehome/");
	/**
	 * Each URL is joined onto URLROOT when the class loads, so a root given without a trailing
	 * slash would run into the path.
	 */
	public static final String URLIMAGEROOT = URLROOT + "images/";
	public static final String URLPAVILIONLIST = URLROOT + "mobileask_pavilion_list.php";
	public static final String URLPAVILIONMAP =	URLROOT + "mobileask_spot_location.php";	
	/**
	 * The HttpPostPairs constructor adds this as the appversion value.
	 */
	public static final String APPMARKETINGVER = "1.3";
	public static final String APPASKPAVLIST = "LIST";
	public static final String APPASKPAVMAP = "MAP";
	//Intent content key names
	public static final String APPASKNAM = "appask";
	public static final String SPOTTYPENAM = "spottype";
	public static final String SPOTCITYNAM = "spotcity";
	public static final String MOBILELOCALENAM = "mobilelocale";
	public static final String PAVILIONIDNAM = "spotid";
	//Intent content key values
	public static final String SPOTTYPEPAVILION = "PAVILION";
	public static final String SPOTCITYSHANGHAI = "SHANGHAI";
	public static final int SOCKETTIMEOUT = 10000;
	public static final int CONNECTIONTIMEOUT = 10000;
	public static final String CONTENT_TYPE = "Content-Type";
	public static final String MIME_FORM_ENCODED = "application/x-www-form-urlencoded";

	public static final int ACTIVITYLISTPAVILION = 1; 
	public static final int ACTIVITYMYFAVORITE = 2; 
	public static final int ACTIVITYSHOWMAP = 3; 


	/**
	 * These work modes are distinct ints, not bit flags: YESDELETE is 2, not HIDE combined with
	 * SHOW.
	 */
	public static final int MYFAVWORKMODEHIDE = 0; 
	public static final int MYFAVWORKMODESHOW = 1; 
	public static final int MYFAVWORKMODEYESDELETE = 2; 	


}
