package com.melsalix;

import android.os.Build;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * POST parameters that always begin with app identity and device build fields. Per-request pairs
 * go after them and are trimmed by cleanup().
 */
public class HttpPostPairs extends ArrayList<NameValuePair> 
{
	private int markerForStartCleanup;
	private int markerForDefaultCleanup;
	
	private static final long serialVersionUID = -9162254813238223333L;
	
	static final String APPNAME = "appname" ;   // Application's name.
	static final String APPNAMEVALUE = "MelsaLix" ; 
	static final String APPVER = "appversion"; // Application's version.
	static final String APPVERVALUE = Constants.APPMARKETINGVER;
	static final String MOBILEOS = "mobileos" ;   // Mobile OS.
	static final String MOBILEOSVALUE = "ANDROID" ;   // Android.

	static final String BUILDID = "buildid" ;   // Device's android build ID.
	static final String BUILDTYPE = "buildtype" ;   // Device's android build type.
	static final String BUILDUSER = "builduser" ;   // Device's android build user.
	static final String BUILDVERREL = "buildverrel" ;   // Android version release.
	static final String BUILDVERSDKINT = "buildversdkint" ;   // Android SDK level.

	static final String SCREENDENSITYDPI = "screendensitydpi" ;
	static final String SCREENWIDTH = "screenwidth" ;
	static final String SCREENHEIGHT = "screenheight" ;

	
	public HttpPostPairs ()
	{
		super() ;
		// Fill in app identity variables.
		add(new BasicNameValuePair(APPNAME, APPNAMEVALUE));
		add(new BasicNameValuePair(APPVER, APPVERVALUE));
		//mobile OS no matter what devices
		add(new BasicNameValuePair(MOBILEOS, MOBILEOSVALUE));
		
		//get Build for different phones
		add(new BasicNameValuePair(BUILDID, Build.ID));
		add(new BasicNameValuePair(BUILDTYPE, Build.TYPE));
		add(new BasicNameValuePair(BUILDUSER, Build.USER));

		add(new BasicNameValuePair(BUILDVERREL, Build.VERSION.RELEASE));
		add(new BasicNameValuePair(BUILDVERSDKINT,Integer.toString(Build.VERSION.SDK_INT)));
		
		// This is 8 (3 identity plus 5 build pairs), so a reset cleanup keeps exactly these.
		markerForDefaultCleanup = this.size();
		resetMarker();

	}

	public void resetMarker()
	{
		markerForStartCleanup = markerForDefaultCleanup;
	}

	/**
	 * Pairs already present, such as screen fields, then survive cleanup() until resetMarker() is
	 * called.
	 */
	public void setMarkForFutureCleanup()
	{
		markerForStartCleanup = this.size();
	}

	/**
	 * This removes only from the tail. If the list is already at or below the marker, nothing is
	 * removed.
	 */
	public void cleanup()	{
		// Remove every pair added after the cleanup marker
		while (this.size() > markerForStartCleanup)
			this.remove(this.size() - 1);
	}

	public void add(String parmName,String parmValue)
	{
		this.add(new BasicNameValuePair(parmName,parmValue));
	}
	
	/**
	 * Numbers are sent as decimal strings. Call setMarkForFutureCleanup() afterwards to keep these
	 * pairs across cleanups.
	 */
	public void addScreen(int parmDensityDpi,int parmWidth, int parmHeight)
	{
		//get screen's density
		add(SCREENDENSITYDPI, Integer.toString(parmDensityDpi));
		//get width and height
		add(SCREENWIDTH,Integer.toString(parmWidth));
		add(SCREENHEIGHT,Integer.toString(parmHeight));

	}
}
