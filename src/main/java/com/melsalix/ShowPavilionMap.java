/*
 * Shows the location of one pavilion on a satellite map and lets the user step through the
 * app-wide pavilion list, fetching each pavilion's map data from a server. Each request posts
 * fixed pairs plus the current pavilion ID on a background thread, and the reply reaches the
 * main-thread handler, which parses XML into pavMap, picks the marker bitmap and moves the map.
 * The navigation buttons move the shared cursor in theApp.pavilionDragonDisplay before asking, and
 * a failed reply rolls that move back with undoGo(). The location button switches on MyLocOverlay,
 * which listens to a LocationManager provider and keeps both the user and the pavilion in view;
 * turning it off restores the saved zoom, centre and button visibility. The flag yesFirstMap
 * separates the first load, whose errors close the screen, from later loads, whose errors only
 * show a dialog.
 */
package com.melsalix;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Point;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.google.android.maps.MyLocationOverlay;
import com.google.android.maps.Overlay;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.DecimalFormat;
import java.util.List;
import java.util.Locale;

import org.apache.http.client.ResponseHandler;

public class ShowPavilionMap extends MapActivity implements View.OnClickListener {
	
	/**
	 * Pavilion position in microdegrees, set by refreshMapNow() and read by the marker overlay's
	 * draw() and by refreshLocationMap().
	 */
	private GeoPoint   gpPavilion;
	/**
	 * Animation target halfway between two points, rebuilt each time the map has to move
	 * gradually.
	 */
	private GeoPoint   gpMiddle;
    private Resources  res;
    private Display    display;
    private DisplayMetrics  metrics;
    private AlertDialog errorDialogFinish;
    private AlertDialog errorDialogHere;
        
    /**
     * Request pairs; the pairs added in onCreate() are added once, and each request calls
     * cleanup() and then adds the current pavilion ID.
     */
    private HttpPostPairs 		postingMessages;

    private TextView		tvNumber;
    private TextView		tvZone;    
    private AlertDialog     nameDialog;    
    private TextView		tvNameDialogUpper;
    private TextView		tvNameDialogLower;
    private Button			buttonLocation;
    private Button			buttonBack;
    private Button			buttonFirst;
    private Button			buttonPrev;
    private Button			buttonNext;
    private Button			buttonLast;
    private Button			buttonPavilion;
    private Button			buttonMyFavorite;
    
    private MapView			mvMap;
    private TextView		tvLocCoord;


    /**
     * Live overlay list of mvMap, so adding or removing an element here changes what the map
     * draws.
     */
    private List<Overlay>   listOfOverlays;
    private MapController   mapControler;
    private MapMarkerOverlay mapMarkerOverlay;
    private MyLocOverlay   myLocOverlay;

    private MelsaLixApplication theApp;
    private ProgressDialog progressDialog;

    private PavMap pavMap;
    private PavMapXmlParser pavMapXmlParser;
    private MMServerMsg mmServerMsg;
    
	private LocationProvider locProvider;
	private Location currentLoc;
	
	/**
	 * Latest user position in microdegrees; it stays null until a last known fix or the first
	 * update arrives.
	 */
	private GeoPoint myLocationPoint;
	/**
	 * Centre and zoom saved when tracking starts, restored when it stops; oldZoomLevel is also
	 * reused while tracking when the two points are close together.
	 */
	private GeoPoint oldMapCenter;
	private int      oldZoomLevel;
	
	/**
	 * True while the location button is on.
	 */
	private boolean yesTrackingLoc;
	/**
	 * True until the first successful reply; it decides whether an error closes the activity or
	 * only shows a dialog.
	 */
	private boolean yesFirstMap;
	/**
	 * True when the shown fix is a fallback last known GPS or network fix, in which case the
	 * coordinates are drawn in parentheses.
	 */
	private boolean yesAdjustLocProvider;
	/**
	 * Set in onDestroy() and checked before every error dialog is shown.
	 */
	private boolean yesDestroyed;
	
	/**
	 * Map edges and the inner "yellow" (80%) and outer "red" (180%) regions, all in microdegrees,
	 * filled by calcBoundary() and calcRedBoundary().
	 */
	private int bottomLatE6, leftLongE6;
	private int bottomYellowLatE6, topYellowLatE6;
	private int leftYellowLongE6, rightYellowLongE6;
	private int bottomRedLatE6, topRedLatE6;
	private int leftRedLongE6, rightRedLongE6;
	
	/**
	 * Button visibilities saved before tracking hides the buttons, so restoreButtonStates() can
	 * put back exactly the earlier state.
	 */
	private int buttonFirstVisibility, buttonPrevVisibility, buttonNextVisibility, buttonLastVisibility, buttonMyFavoriteVisibility;
	
	/**
	 * Stops tracking so the location listener is removed while the screen is not in front, and
	 * dismisses the progress dialog so it does not outlive the window.
	 */
	public void onPause() {
		
	    // When the activity is finishing, onFinish() turns tracking off and records this screen as
	    // the last activity, so the tracking check below then finds it already off.
	    if (isFinishing()) {
	    	onFinish();
	    }

	    if ((progressDialog != null) && (progressDialog.isShowing())) {
	    	progressDialog.dismiss();
	    }

	    if (locationButtonIsOn()) {
	    	locationButtonTurnOff();
	    }
	    
		super.onPause();
	}
	
	
    // A screen that was left or rotated away has no window left to show a dialog in.
    @Override
    protected void onDestroy() {
    	yesDestroyed = true;
    	super.onDestroy();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Window features must be requested before setContentView(), so this call has to stay
        // first.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        
        setContentView(R.layout.show_pavilion_map);
     
	    theApp = (MelsaLixApplication) getApplication();
		
	    res = getBaseContext().getResources();
	    // The display size is used for the orientation check in turnOffButtonMyFavorite(), and the
	    // metrics density selects the marker scale in setSpecialMarker().
	    display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay(); 
	    metrics = new DisplayMetrics();
	    getWindowManager().getDefaultDisplay().getMetrics(metrics);	    

	    // Used while the first map is loading and for server-reported errors: OK also calls
	    // finish(), since the screen has nothing to show.
	    errorDialogFinish = new AlertDialog.Builder(this).
	    setTitle(R.string.error).
	    setNegativeButton(R.string.okay, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				errorDialogFinish.cancel();
				finish();
			}
		}).create();

	    // Used for errors after a map is already shown: OK only closes the dialog and the current
	    // map stays.
	    errorDialogHere = new AlertDialog.Builder(this).
	    setTitle(R.string.error).
	    setNegativeButton(R.string.okay, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
			   errorDialogHere.cancel();
			}
		}).create();
		           
		postingMessages = new HttpPostPairs();
		// Locale is sent in upper case, for example en_US becomes EN_US.
		postingMessages.add(Constants.MOBILELOCALENAM, Locale.getDefault().toString().toUpperCase());
		postingMessages.add(Constants.APPASKNAM, Constants.APPASKPAVMAP);
		postingMessages.add(Constants.SPOTCITYNAM, Constants.SPOTCITYSHANGHAI);
		postingMessages.add(Constants.SPOTTYPENAM, Constants.SPOTTYPEPAVILION);
		postingMessages.setMarkForFutureCleanup();

	    // pavMap is filled by the parser from each reply, and mmServerMsg holds the server's
	    // message and error status.
	    pavMap = new PavMap();
	    pavMapXmlParser = new PavMapXmlParser();
	    mmServerMsg = new MMServerMsg();

	    // Must be set before setupView(), because setupView() sends the first request.
	    yesFirstMap = true;
	    setupView();
    } 
    
    /**
     * Required by MapActivity; this map never shows a route.
     */
    protected boolean isRouteDisplayed() {
        return false;
    }
 
    /**
     * Binds the views, draws the text from the pavilion chosen before this screen opened, builds
     * the alternate-name dialog, prepares a hidden map holding only the marker overlay, and then
     * sends the first request.
     */
    protected void setupView() {
    	
    	buttonBack = (Button)findViewById(R.id.showPavMap_button_goback);
    	buttonPavilion = (Button)findViewById(R.id.showPavMap_button_pavilion);
    	buttonFirst = (Button)findViewById(R.id.showPavMap_button_first_pavilion);
    	buttonPrev = (Button)findViewById(R.id.showPavMap_button_prev_pavilion);
    	buttonNext = (Button)findViewById(R.id.showPavMap_button_next_pavilion);
    	buttonLast = (Button)findViewById(R.id.showPavMap_button_last_pavilion);
    	tvNumber = (TextView)findViewById(R.id.showPavMap_number);
    	tvZone = (TextView)findViewById(R.id.showPavMap_zone);		
    	buttonLocation = (Button)findViewById(R.id.showPavMap_location_button);
        
    	mvMap = (MapView) findViewById(R.id.showPavMap_map);
    	tvLocCoord = (TextView) findViewById(R.id.showPavMap_loc_coord);
    
    	buttonMyFavorite = (Button)findViewById(R.id.showPavMap_add_to_my_favorite_button);

    	// Enabled states depend on the list size and the cursor position kept in the application
    	// object.
    	determineAllButtonEnable();
    	
    	buttonBack.setOnClickListener(this);    	
    	buttonPavilion.setOnClickListener(this);
    	buttonPrev.setOnClickListener(this);
    	buttonFirst.setOnClickListener(this);
    	buttonNext.setOnClickListener(this);
    	buttonLast.setOnClickListener(this);		  
    	buttonLocation.setOnClickListener(this);   		
    	buttonMyFavorite.setOnClickListener(this);
    	
    	reDrawButtonAndText();
    	
       	nameDialog = new PavAltNameDialogBuilder(this).create();
	    View viewPavAltNameDialog = LayoutInflater.from(this).inflate(R.layout.pav_alt_name_dialog, null);
	    nameDialog.setView(viewPavAltNameDialog);
	    tvNameDialogUpper = (TextView)viewPavAltNameDialog.findViewById(R.id.PavAltNameDialog_upper);
	    tvNameDialogLower = (TextView)viewPavAltNameDialog.findViewById(R.id.PavAltNameDialog_lower);
	    
	    // A different dialog title is used when the screen was opened from the favourites list.
	    if (theApp.lastActivity == Constants.ACTIVITYMYFAVORITE) {
	    	nameDialog.setTitle(res.getString(R.string.pavilion_alt_name_in_my_favorite_is));	    	
	    }
	    
    	mvMap.setSatellite(true);
    	mvMap.setBuiltInZoomControls(true);
    	mvMap.displayZoomControls(true);
    	mapControler = mvMap.getController();
    	listOfOverlays = mvMap.getOverlays();
    	// Only the marker overlay is added here; the location overlay joins the list only while
    	// tracking is on.
    	listOfOverlays.clear();  	
    	// The map stays hidden until the handler gets a good reply, so no marker is drawn before
    	// gpPavilion is set.
    	mvMap.setVisibility(View.GONE);

    	mapMarkerOverlay = new MapMarkerOverlay();
    	listOfOverlays.add(mapMarkerOverlay);  
    	
    	locProvider = null;
    	currentLoc = null;
    	    	    	    	
        // Created once and reused; each switch-on calls enableMyLocation() again to pick a
        // provider.
        myLocOverlay = new MyLocOverlay(this, mvMap);
       
        // Coming from favourites, the pavilion is already a favourite, so the add button is hidden
        // for the whole visit.
        if (theApp.lastActivity == Constants.ACTIVITYMYFAVORITE) {
        	buttonMyFavorite.setVisibility(View.GONE);
        }
    	
        postingMessages.cleanup();
    	postingMessages.add(Constants.PAVILIONIDNAM, theApp.getChosenPavilionID());
    	askForHttp();     	
    }   

    public void onStart() {

        super.onStart();
        
        // nothing happening here
        	
    }

    
    /**
     * Not an Activity lifecycle callback; onPause() calls it when the activity is finishing, so
     * the next screen can read lastActivity.
     */
    public void onFinish() {
    	
    	if (locationButtonIsOn()) {
    		locationButtonTurnOff();
    	}
   	
    	theApp.lastActivity = Constants.ACTIVITYSHOWMAP;    	
    }
    
    
    private boolean locationButtonIsOn() {
    	return(yesTrackingLoc);
    }
    
    /**
     * Order matters: the overlay is stopped and its listener removed before the map returns to the
     * zoom and centre saved at switch-on.
     */
    private void locationButtonTurnOff() {

    	yesTrackingLoc = false;
    	buttonLocation.setTextColor(Color.BLACK);
    	myLocOverlay.stop();
   		mapControler.setZoom(oldZoomLevel);
		mapControler.animateTo(oldMapCenter);    														
		restoreButtonStates();
    }
	
    
    /**
     * Back, favourite and pavilion-name clicks return at once; location toggles tracking; any
     * other view is taken as navigation and leads to a new request.
     */
    public void onClick(View v) {
    	
	    if (v == buttonBack) {
	    	
			if (locationButtonIsOn()) {
				locationButtonTurnOff();
			}
			
			theApp.lastActivity = Constants.ACTIVITYSHOWMAP;
			finish();
            return; 		
	    }	    

	    if (v == buttonMyFavorite) {
	    	       	
	    	// The pavilion is stored through insertPavilion() and its "ID___Name" key is recorded,
	    	// which reDrawButtonAndText() later searches for, for example "123___Name".
	    	theApp.insertPavilion(theApp.pavilionDragonDisplay.getCurrentElement());	    	
	    	
    		theApp.pavilionIDNameFavorite.add(theApp.getChosenPavilionID() + "___" + theApp.getChosenPavilionName());
    		
    		turnOffButtonMyFavorite();

    		Toast toastOK = Toast.makeText(this, R.string.msg_ok_add_my_favorite, Toast.LENGTH_SHORT);
		
   		    toastOK.setGravity(Gravity.CENTER, 0, 0);		
   		    toastOK.show();
   		    return;
	    }
	    
		if (v == buttonLocation) {
			
			if (locationButtonIsOn()) {
				locationButtonTurnOff();
			} else {	
				// Saved before tracking starts, so turning it off can return to this view.
				oldMapCenter = mvMap.getMapCenter();
				oldZoomLevel = mvMap.getZoomLevel();
				
				try {
					// enableMyLocation() returns false when no provider is available; on an
					// exception stop() removes the overlay and any listener before the error is
					// shown.
					if (myLocOverlay.enableMyLocation()) {
						// The visibility backup must come before hiding, or the restore would
						// bring back the hidden state.
						backupButtonStates();
						invisibleAllButtons();
						buttonLocation.setTextColor(Color.GREEN);
						yesTrackingLoc = true;
					} else {
						errorDialogHere.setMessage(res.getString(R.string.err_enable_location_tracking));
						errorDialogHere.show();
					}
				} catch(Exception e) {
					myLocOverlay.stop();
					errorDialogHere.setMessage(res.getString(R.string.err_enable_location_tracking) + "\n\n" + e.getMessage());
					errorDialogHere.show();
				}
						
			}
		} else if (v == buttonPavilion) {

			tvNameDialogUpper.setText(theApp.getChosenPavilionName());
			tvNameDialogLower.setText(theApp.getChosenPavilionAltName());
			nameDialog.show();
            return;
		} else {
			// The cursor is moved before the request; if the request fails, the handler calls
			// undoGo() to move it back.
			if (v == buttonNext)  {
				theApp.pavilionDragonDisplay.goNext();			
			} else if (v == buttonLast)  {
				theApp.pavilionDragonDisplay.goEnding();							
			}  else if (v == buttonPrev) {
				theApp.pavilionDragonDisplay.goPrevious();				
			}  else if (v == buttonFirst) {
				theApp.pavilionDragonDisplay.goBeginning();
			}

			// Called after the move so that getChosenPavilionID() below returns the pavilion now
			// under the cursor.
			theApp.setChosenPavilion();	
			
        	postingMessages.cleanup();
        	postingMessages.add(Constants.PAVILIONIDNAM, theApp.getChosenPavilionID());
            askForHttp();
		}
    }

    /**
     * Shows the user's coordinates (longitude first, up to five decimals) and moves the map only
     * when the user is outside the central 80% of the view: it then centres on the midpoint of
     * user and pavilion and either zooms to fit both or returns to the saved zoom.
     */
    private void refreshLocationMap() {
    	
    	DecimalFormat df = new DecimalFormat("#.#####"); 
	    	    	
    	// Parentheses mark a fallback fix from start(); for example a longitude of 121473700
    	// microdegrees is shown as 121.4737.
    	if (yesAdjustLocProvider) {
	    	tvLocCoord.setText("(  " +
	    					   df.format(myLocationPoint.getLongitudeE6() / 1E6) + " , " +
				   			   df.format(myLocationPoint.getLatitudeE6() / 1E6) +
				   			   "  )");
    	} else {
    		tvLocCoord.setText( df.format(myLocationPoint.getLongitudeE6() / 1E6) + " , " +
		   			        	df.format(myLocationPoint.getLatitudeE6() / 1E6)  );
    		
    	}
    	
    	calcBoundary();
    	
		// Inside the yellow region the map is left unchanged, so small movements do not make the
		// map jump.
		if ((myLocationPoint.getLatitudeE6() >= bottomYellowLatE6) &&
			(myLocationPoint.getLatitudeE6() <= topYellowLatE6) &&
			(myLocationPoint.getLongitudeE6() >= leftYellowLongE6) &&
			(myLocationPoint.getLongitudeE6() <= rightYellowLongE6)) {
		} else {
			
			// For example, user latitude 31200000 and pavilion latitude 31190000 give 31195000;
			// sums stay within int, since a longitude sum is at most 360,000,000.
			gpMiddle = new GeoPoint((myLocationPoint.getLatitudeE6() + gpPavilion.getLatitudeE6()) / 2,
					                (myLocationPoint.getLongitudeE6() + gpPavilion.getLongitudeE6()) / 2);
			
			int   minLatitudeE6;
			int   maxLatitudeE6;		
			int   minLongitudeE6;
			int   maxLongitudeE6;		
		
			if (myLocationPoint.getLatitudeE6() < gpPavilion.getLatitudeE6()) {
				minLatitudeE6 = myLocationPoint.getLatitudeE6();
			} else {
				minLatitudeE6 = gpPavilion.getLatitudeE6();
			}
		
			if (myLocationPoint.getLatitudeE6() > gpPavilion.getLatitudeE6()) {
				maxLatitudeE6 = myLocationPoint.getLatitudeE6();		
			} else {
				maxLatitudeE6 = gpPavilion.getLatitudeE6();		
			}		

			if (myLocationPoint.getLongitudeE6() < gpPavilion.getLongitudeE6()) {
				minLongitudeE6 = myLocationPoint.getLongitudeE6();		
			} else {
				minLongitudeE6 = gpPavilion.getLongitudeE6();		
			}		

			if (myLocationPoint.getLongitudeE6() > gpPavilion.getLongitudeE6()) {
				maxLongitudeE6 = myLocationPoint.getLongitudeE6();				
			} else {
				maxLongitudeE6 = gpPavilion.getLongitudeE6();				
			}
			
			
			int diffLatitudeE6 = maxLatitudeE6 - minLatitudeE6;
			int diffLongitudeE6 = maxLongitudeE6 - minLongitudeE6;
			
			// 5000 microdegrees is 0.005 degrees. For example, a latitude difference of 10000
			// leads to zoomToSpan(10100, ...), and the extra 100 keeps both points off the edge;
			// when both differences are 5000 or less the saved zoom is used.
			if ((diffLatitudeE6 > 5000) || (diffLongitudeE6 > 5000)) {
				mapControler.zoomToSpan(maxLatitudeE6 - minLatitudeE6 + 100, maxLongitudeE6 - minLongitudeE6 + 100);				
			} else {
				mapControler.setZoom(oldZoomLevel);				
			}

			mapControler.animateTo(gpMiddle);				
		}
    }

    
    /**
     * Only the four navigation buttons are affected; the favourite button is handled separately.
     */
    private void enableAllButtons(boolean trueOrFalse) {
    	buttonFirst.setEnabled(trueOrFalse);
    	buttonPrev.setEnabled(trueOrFalse);
    	buttonNext.setEnabled(trueOrFalse);
    	buttonLast.setEnabled(trueOrFalse);    		
    }
    
    /**
     * Sets the navigation buttons from the list size: with 0 or 1 entries all are off, with 2 only
     * Next stays on whatever the position, with 3 Prev and Next stay on, and with more First and
     * Last are turned off only at the matching end.
     */
    private void determineAllButtonEnable() {
    	
    	switch(theApp.pavilionDragonDisplay.size()) {
    	case 0:
    	case 1:    
    		enableAllButtons(false);
    		break;
    	case 2:
    		enableAllButtons(true);
    		// there are only 2
       		buttonFirst.setEnabled(false);
       		buttonPrev.setEnabled(false);
       		buttonLast.setEnabled(false);
       		break;
    	case 3: 
    		enableAllButtons(true);
    		// there are only 3, so everything
       		// is either first or last, and we can still move
    		buttonFirst.setEnabled(false);
       		buttonLast.setEnabled(false);
       		break;	
       	default:	
    	   	enableAllButtons(true);
    	   	if (theApp.pavilionDragonDisplay.isAtBeginning()) {
	    		buttonFirst.setEnabled(false);
	    	}
	    	
       		if (theApp.pavilionDragonDisplay.isAtEnding()) {
	    		buttonLast.setEnabled(false);
	    	}	    	
	                  
	    	break;
		}
    }

    /**
     * Draws the 1-based position, the zone label with its colour and the pavilion name, and sets
     * the favourite button when the screen was opened from the pavilion list.
     */
    private void reDrawButtonAndText() {
    	    	
    	// The cursor index is zero-based, so the first pavilion shows "1".
    	tvNumber.setText(Integer.toString(theApp.pavilionDragonDisplay.getCurrentIndex() + 1));
    
    	// For Chinese and Japanese the zone text comes before the word for zone; other languages
    	// put it after.
    	if (Locale.getDefault().getLanguage().toUpperCase().compareToIgnoreCase("ZH") == 0 ||
    		Locale.getDefault().getLanguage().toUpperCase().compareToIgnoreCase("JA") == 0) {	
    		// The zone string must have at least 11 characters: the first 10 are dropped and any
    		// "TW" is removed from the rest.
    		tvZone.setText(theApp.getChosenPavilionZone().substring(10).replace("TW", "") +
    				" " + res.getString(R.string.showPavMap_Zone));
    	} else {
        	tvZone.setText(res.getString(R.string.showPavMap_Zone) + " " +
    				theApp.getChosenPavilionZone().substring(10).replace("TW", ""));    		
    	}
    	    	

    	// The character at index 10 picks the colours; a letter other than A to E keeps the
    	// colours from the previous pavilion.
    	char dasZone = theApp.getChosenPavilionZone().charAt(10);

    	switch ( dasZone ) {    	    	
	    	case 'A': 
	    		tvNumber.setBackgroundColor(Color.parseColor("#FF0000"));	    	
	    		tvZone.setBackgroundColor(Color.parseColor("#FF0000"));
	    		tvNumber.setTextColor(Color.WHITE);
	    		tvZone.setTextColor(Color.WHITE);	
	    		break;
	    	case 'B':
	    		tvNumber.setBackgroundColor(Color.parseColor("#FF9933"));	    	
	    		tvZone.setBackgroundColor(Color.parseColor("#FF9933"));
	    		tvNumber.setTextColor(Color.BLACK);
	    		tvZone.setTextColor(Color.BLACK);	
	    		break;
	    	case 'C':
	    		tvNumber.setBackgroundColor(Color.parseColor("#FFFF00"));	    	
	    		tvZone.setBackgroundColor(Color.parseColor("#FFFF00"));
	    		tvNumber.setTextColor(Color.BLACK);
	    		tvZone.setTextColor(Color.BLACK);	
	    		break;
	    	case 'D':
	    		tvNumber.setBackgroundColor(Color.parseColor("#0000CC"));	    	
	    		tvZone.setBackgroundColor(Color.parseColor("#0000CC"));
	    		tvNumber.setTextColor(Color.WHITE);
	    		tvZone.setTextColor(Color.WHITE);	
	    		break;
	    	case 'E':
	    		tvNumber.setBackgroundColor(Color.parseColor("#6666FF"));	    	
	    		tvZone.setBackgroundColor(Color.parseColor("#6666FF"));
	    		tvNumber.setTextColor(Color.WHITE);
	    		tvZone.setTextColor(Color.WHITE);	
	    		break;
    	}
	    		
    	buttonPavilion.setText(theApp.getChosenPavilionName());
    	
    	// The favourite button is set only when arriving from the pavilion list; it is on when the
    	// pavilion's "ID___Name" key is not yet in the favourites collection.
    	if (theApp.lastActivity == Constants.ACTIVITYLISTPAVILION) {
    		if ( theApp.pavilionIDNameFavorite.toString().
    				indexOf(theApp.getChosenPavilionID() + "___" + theApp.getChosenPavilionName()) == -1 ) {
    		
    			turnOnButtonMyFavorite();
    			
			} else { 
    		
				turnOffButtonMyFavorite();
    		
			}   	
    	}
    	
    }
    
    private void turnOnButtonMyFavorite() {

		buttonMyFavorite.setTextColor(Color.RED);
		buttonMyFavorite.setEnabled(true);
		buttonMyFavorite.setVisibility(View.VISIBLE);

    }
    
    /**
     * In portrait (height greater than width) the button is removed from the layout; in landscape
     * it stays visible but black and disabled.
     */
    private void turnOffButtonMyFavorite() {
    	
    	if (display.getHeight() > display.getWidth()) {   	    	
    		buttonMyFavorite.setVisibility(View.GONE);
    	} else {
    		buttonMyFavorite.setTextColor(Color.BLACK);
    		buttonMyFavorite.setEnabled(false);
    	}

    }    
     
    /**
     * Visible span and centre come from mvMap in microdegrees. For example, a centre latitude of
     * 31200000 with span 10000 gives bottom 31195000 and yellow 31196000 to 31204000.
     */
    private void calcBoundary() {
    	
    	// bottom and left edges of the visible map
    	bottomLatE6 = mvMap.getMapCenter().getLatitudeE6() - mvMap.getLatitudeSpan() / 2;
    	leftLongE6 = mvMap.getMapCenter().getLongitudeE6() - mvMap.getLongitudeSpan() / 2;
    	
    	// an 80% range in the center
    	bottomYellowLatE6 = (int) (mvMap.getMapCenter().getLatitudeE6() - mvMap.getLatitudeSpan() * 0.4);
    	topYellowLatE6 = (int) (mvMap.getMapCenter().getLatitudeE6() + mvMap.getLatitudeSpan() * 0.4);
    	   
    	leftYellowLongE6 = (int) (mvMap.getMapCenter().getLongitudeE6() - mvMap.getLongitudeSpan() * 0.4);
    	rightYellowLongE6 = (int) (mvMap.getMapCenter().getLongitudeE6() + mvMap.getLongitudeSpan() * 0.4);    
    }

    /**
     * 0.9 of the span on each side makes a box 1.8 times the view; with span 10000 it runs from
     * centre minus 9000 to centre plus 9000.
     */
    private void calcRedBoundary() {
    	
    	// this is the boundary in which case the movement is gradual
    	// if it is outside of this boundary, the movement is 1 step jump
    	bottomRedLatE6 = (int) (mvMap.getMapCenter().getLatitudeE6() - mvMap.getLatitudeSpan() * 0.9);
    	topRedLatE6 = (int) (mvMap.getMapCenter().getLatitudeE6() + mvMap.getLatitudeSpan() * 0.9);
    	   
    	leftRedLongE6 = (int) (mvMap.getMapCenter().getLongitudeE6() - mvMap.getLongitudeSpan() * 0.9);
    	rightRedLongE6 = (int) (mvMap.getMapCenter().getLongitudeE6() + mvMap.getLongitudeSpan() * 0.9);    
    }    
    
    /**
     * Turns the server's degree values into microdegrees (31.2 becomes 31200000, with the fraction
     * cut off by the cast) and moves the map according to how far the new pavilion is from the
     * current view.
     */
    private void refreshMapNow() {
    	
    	gpPavilion = new GeoPoint((int) (pavMap.getMapCenterLat() * 1E6),
    		                      (int) (pavMap.getMapCenterLng() * 1E6));

    	// On the first load, the map takes the centre and zoom sent by the server.
    	if (yesFirstMap) {
	    	mapControler.animateTo(gpPavilion);	    	
	    	mapControler.setZoom(pavMap.getMapZoomLevel());
	    	mvMap.invalidate();
    	} else {
    		calcBoundary();
     
            // The accepted box runs from the visible bottom edge up to the top yellow edge and
            // from the visible left edge to the right yellow edge; a pavilion inside it leaves the
            // map unchanged.
            if ((gpPavilion.getLatitudeE6() >= bottomLatE6) &&
                    (gpPavilion.getLatitudeE6() <= topYellowLatE6) &&
                    (gpPavilion.getLongitudeE6() >= leftLongE6) &&
                    (gpPavilion.getLongitudeE6() <= rightYellowLongE6)) {
                } else {
                	
                	calcRedBoundary();
                	
                	if ((gpPavilion.getLatitudeE6() >= bottomRedLatE6) &&
                        	(gpPavilion.getLatitudeE6() <= topRedLatE6) &&
                        	(gpPavilion.getLongitudeE6() >= leftRedLongE6) &&
                        	(gpPavilion.getLongitudeE6() <= rightRedLongE6)) {
                        
                		// Within the red box the map moves only halfway toward the pavilion, which
                		// gives the gradual movement.
                		gpMiddle = new GeoPoint(( gpPavilion.getLatitudeE6() + mvMap.getMapCenter().getLatitudeE6()) / 2,
        	                                    ( gpPavilion.getLongitudeE6() + mvMap.getMapCenter().getLongitudeE6()) / 2);
                		
                		mapControler.animateTo(gpMiddle);               	 
                	 } else {
                		 // its really far away, forget it, jump 1 step
                		 mapControler.animateTo(gpPavilion);	
                 	 }
                }       
    		
    		
    	}


    }

    /**
     * The progress dialog is shown on the main thread before the post starts on a new thread; the
     * response handler built from handler sends the result back to the main thread.
     */
    private void askForHttp() {
		final ResponseHandler<String> responseHandler =
			HTTPRequestHelper.getResponseHandlerInstance(handler);
		
				
        progressDialog = ProgressDialog.show(this, 
                res.getString(R.string.working), res.getString(R.string.connecting));
    	
        new Thread() {
            public void run() {

            	HTTPRequestHelper helper = new HTTPRequestHelper(responseHandler);  
        		helper.performPost(Constants.URLPAVILIONMAP,
        				postingMessages);
            }
        }.start();    	
    }

    
    /**
     * Created when the activity object is built, so it runs on the main thread, where views and
     * dialogs may be touched.
     */
    private final Handler handler = new Handler() {
        public void handleMessage(Message msg) {
        	
        	// Dismissed first, whatever the outcome.
        	progressDialog.dismiss();
        	
            Bundle bundle = msg.getData();
            String msgResponse = bundle.getString(HTTPRequestHelper.RESPONSE);
            
            // A reply starting with "Error" is treated as a failed transfer: on the first load the
            // screen will close, otherwise the cursor move is undone and the earlier pavilion
            // stays chosen.
            if (msgResponse.startsWith("Error")) {
        		if (yesFirstMap) {
            		errorDialogFinish.setMessage(res.getString(R.string.err_getting_pavilion_map) + "\n\n" + msgResponse);
       		        if (!yesDestroyed) errorDialogFinish.show();
        		} else {
	                theApp.pavilionDragonDisplay.undoGo();
	                theApp.setChosenPavilion();
        			errorDialogHere.setMessage(res.getString(R.string.err_getting_pavilion_map) + "\n\n" + msgResponse);               	
       		        if (!yesDestroyed) errorDialogHere.show();         		
        		}       		
            } else {
               	try {
                	mmServerMsg.cleanup();
                	// cleanup() runs first so that a status from the previous reply does not carry
                	// over.
                	pavMapXmlParser.readXmlStringToBuild(pavMap, msgResponse, mmServerMsg);
                    // A server-reported error always uses the dialog that finishes the activity,
                    // even after earlier successful loads.
                    if (mmServerMsg.isError()) {
                    	if (mmServerMsg.getServerMsg().length() > 0) {
	   					   theApp.setMochaMapServerMessage(mmServerMsg.getServerMsg());
	                	}
                    	
                    	// The first colon is followed by a blank line, for example "E1: bad id"
                    	// becomes "E1:\n\n bad id".
                    	errorDialogFinish.setMessage("\n" + mmServerMsg.getServerErrorMsg().replaceFirst(":", ":\n\n") + "\n\n");
                    	if (!yesDestroyed) errorDialogFinish.show();            	
                    } else {
	                	// The server's general message is stored only with the first map of this
	                	// visit.
	                	if (yesFirstMap) {
                        	if (mmServerMsg.getServerMsg().length() > 0) {
                               theApp.setMochaMapServerMessage(mmServerMsg.getServerMsg());
                        	}
		                }

                        // change the marker icon
                        if (pavMap.getSpotIcon().length() > 0) {
                        	
                      	   mapMarkerOverlay.setSpecialMarker(pavMap.getSpotIcon(), pavMap.getSpotIconOffsetX(), pavMap.getSpotIconOffsetY());
                         } else {
                        	mapMarkerOverlay.useDefaultMarker();
                         }
	                       
	               		// Order matters: the map is made visible and moved while yesFirstMap is
	               		// still true, so refreshMapNow() applies the server's centre and zoom; the
	               		// flag is cleared last.
	               		mvMap.setVisibility(View.VISIBLE);
	               		refreshMapNow();
	               		reDrawButtonAndText();
	                    determineAllButtonEnable();	    	                    

	               		yesFirstMap = false;
                    } 
               } catch (Exception e) {
            	   	
            	   	if (yesFirstMap) {                                		
                   		errorDialogFinish.setMessage(res.getString(R.string.err_getting_pavilion_map) + "\n\n" + e.getMessage());
                   		if (!yesDestroyed) errorDialogFinish.show();
            		} else {
  	                   theApp.pavilionDragonDisplay.undoGo(); 
  	                   theApp.setChosenPavilion();
  	                   errorDialogHere.setMessage(res.getString(R.string.err_getting_pavilion_map) + "\n\n" + e.getMessage());               	
  	                   if (!yesDestroyed) errorDialogHere.show();
            		}  
            	   
            			
            	}
            }
			
			
        }
    };

    /**
     * Draws one bitmap at the pavilion's screen point, shifted by offsets that place the image
     * above the point; the bitmap is either the bundled default or an icon fetched from the
     * server.
     */
    class MapMarkerOverlay extends Overlay {
    	
    	private Bitmap       bitmapMarker;
    	private Bitmap       bitmapDefaultMarker;
    	private Bitmap       bitmapSpecialMarker;
    	private Bitmap       bitmapServerMarker;
    	private Matrix       matrix;
    	private float        shrinkRatio;
    	private int          markerXOffset;
    	private int          markerYOffset;
    	

    	public MapMarkerOverlay() {		
    	    // With the default marker the x offset is 0 and the y offset is minus its height, so
    	    // the image's bottom-left corner sits on the pavilion.
    	    bitmapDefaultMarker = BitmapFactory.decodeResource(getResources(), R.drawable.markerfinger); 
    	    useDefaultMarker();
    		matrix = new Matrix();   		
    	}
    	
    	public boolean draw(Canvas canvas, MapView mapView, 
    									boolean shadow, long when) {
    		super.draw(canvas, mapView, shadow);
    		Point	screenPts = new Point();
    		mapView.getProjection().toPixels(gpPavilion, screenPts);
    		// Recomputed on each draw, so the marker follows panning and zooming.
    		canvas.drawBitmap(bitmapMarker, screenPts.x + markerXOffset, screenPts.y + markerYOffset, null);
    		return true;     	
    	}
    	
    	public void useDefaultMarker() {
    		bitmapMarker = bitmapDefaultMarker;
    		markerXOffset = 0;
    		markerYOffset = 0 - bitmapDefaultMarker.getHeight();    		
    	}
    	
    	public void setSpecialMarker(String parmURL, int parmOffsetX, int parmOffsetY) {
    		// The icon name from the reply is appended to the image root; a null result means the
    		// fetch or decode failed, and the default marker is used.
    		bitmapServerMarker = getBitmapFromUrl(Constants.URLIMAGEROOT + parmURL);

    	    if (bitmapServerMarker != null) {
     		   // High-density screens use the icon and offsets unchanged; medium density scales by
     		   // 0.75, any other density by 0.5.
     		   if (metrics.densityDpi == DisplayMetrics.DENSITY_HIGH) {
	  		        bitmapSpecialMarker = bitmapServerMarker;
	   		        bitmapMarker = bitmapSpecialMarker;	
	   		        markerXOffset = parmOffsetX;
	   		        markerYOffset = 0 - parmOffsetY - bitmapSpecialMarker.getHeight();
     	    	} else {
     	    		if (metrics.densityDpi == DisplayMetrics.DENSITY_MEDIUM){
     	    		   shrinkRatio = 0.75f;
     	    		} else {
     	    		   shrinkRatio = 0.5f;
     	    		}
     	    		
     	    		matrix.setScale(shrinkRatio, shrinkRatio);
     	    		bitmapSpecialMarker = Bitmap.createBitmap(bitmapServerMarker, 0, 0, bitmapServerMarker.getWidth(), bitmapServerMarker.getHeight(), matrix, false);
     	    	
     	    		if (bitmapSpecialMarker != null) {
    	    		   bitmapMarker = bitmapSpecialMarker;
    	    		   // For example, a 40x60 icon with offsets 10 and 4 at medium density becomes
    	    		   // 30x45, with x offset 7 (7.5 cut to 7) and y offset -3 - 45 = -48.
    	    		   markerXOffset = (int) (parmOffsetX * shrinkRatio);
    	    		   markerYOffset = 0 - (int) (parmOffsetY * shrinkRatio) - bitmapSpecialMarker.getHeight();
    	    		   } else {
     	    			useDefaultMarker();
     	    		}
    	    	}
    		} else {
    			useDefaultMarker();
    		}
    	}
    }    
     
    /**
     * Tracks the user with its own LocationManager listener instead of the built-in tracking, and
     * draws its own bitmap at myLocationPoint; the activity adds it to the map only while tracking
     * is on.
     */
    protected class MyLocOverlay extends MyLocationOverlay implements LocationListener {
           
    	   private LocationManager dasLocationManager;
           private Bitmap dasBmp;
           private Context dasContext;
    	
           public MyLocOverlay(Context parmContext, MapView parmMapView) {
        	  super(parmContext, parmMapView);
           	  dasContext = parmContext; 
              dasBmp = BitmapFactory.decodeResource(dasContext.getResources(), R.drawable.locationfinger); 
           }
           
           /**
            * Coordinate background: yellow for GPS, green for network, white for any other
            * provider.
            */
           private void setLocProviderName(String parmProviderName) {
        	   
        	   if (parmProviderName.equalsIgnoreCase(LocationManager.GPS_PROVIDER)) {
        	       tvLocCoord.setBackgroundColor(Color.YELLOW);       		   
       		   } else if (parmProviderName.equalsIgnoreCase(LocationManager.NETWORK_PROVIDER)) {
        	       tvLocCoord.setBackgroundColor(Color.GREEN);        		   
        	   } else {
          	       tvLocCoord.setBackgroundColor(Color.WHITE);          		   
        	   }
           }
           
           /**
            * Replaces the superclass method without calling it: start() picks a provider, and only
            * when one is found is the overlay added, the map adjusted to a known fix and the
            * coordinates shown.
            */
           public boolean enableMyLocation() {
        	   
        	   boolean yesLocEnsured = false;
    		   
        	   dasLocationManager = (LocationManager) dasContext.getSystemService(Context.LOCATION_SERVICE);

        	   start();          
    		   			   
    		   if (locProvider != null) {
    		       listOfOverlays.add(myLocOverlay); 
    		       // With no fix yet, the first onLocationChanged() fills this in.
    		       if (myLocationPoint != null)
    		           refreshLocationMap();
    			   tvLocCoord.setVisibility(View.VISIBLE);    	   
    			   yesLocEnsured = true;
    		   } else {
    			   yesLocEnsured = false;
    		   }

               return yesLocEnsured;     	
           }

           /**
            * Degrees are turned into microdegrees (31.2 becomes 31200000) before the map and text
            * are updated.
            */
           public void onLocationChanged(Location loc)
    	   {
        	 myLocationPoint = new GeoPoint(
        		                (int)(loc.getLatitude() * 1E6),
        			    		(int)(loc.getLongitude()* 1E6));
    		 refreshLocationMap();    	     
    	     
    	   }           

           /**
            * Resets the provider state, asks for the best enabled provider with fine accuracy and
            * requests updates every 1000 ms with no minimum distance, then takes a last known fix
            * to show at once.
            */
           public void start() {             
               
				locProvider = null;
				currentLoc = null;
				yesAdjustLocProvider = false;
				
	    		Criteria locProvCriteria = new Criteria();
	    		locProvCriteria.setAccuracy(Criteria.ACCURACY_FINE);
	    		locProvCriteria.setAltitudeRequired(false);
	    		locProvCriteria.setBearingRequired(false);
	    		locProvCriteria.setCostAllowed(true);
	            locProvCriteria.setSpeedRequired(false);

		
	            // Get the name of the best provider
	            String bestProviderName = dasLocationManager.getBestProvider(locProvCriteria, true);		
	           
	            if (bestProviderName != null) {
	            	
	            	locProvider = dasLocationManager.getProvider(bestProviderName);
	            	if (locProvider != null) {
	            	    dasLocationManager.requestLocationUpdates(locProvider.getName(), 1000, 0, this);
	            	    setLocProviderName(locProvider.getName());            	    
	            	    currentLoc = dasLocationManager.getLastKnownLocation(locProvider.getName());

	            	    // With no last fix from the chosen provider, the GPS and then the network
	            	    // last fix are tried, and the background colour follows whichever one is
	            	    // used.
	            	    if (currentLoc == null) {
	            	    	
	                		// no last fix from the best provider,
	                		// fall back to the last gps or network fix
	            	    	yesAdjustLocProvider = true;
	            	    	
	            	    	currentLoc = dasLocationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
	            	    	if (currentLoc != null) {
	            	    		setLocProviderName(LocationManager.GPS_PROVIDER);
		            	    } else {
		            	    	currentLoc = dasLocationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
		            	    	if (currentLoc != null) {
		            	    		setLocProviderName(LocationManager.NETWORK_PROVIDER);
			            	    } else { 
			            	    	setLocProviderName(locProvider.getName());
		            	    	}
	            	    	}
	            	    }
	            	    	            	   

	            	    if (currentLoc != null) {
	            	          myLocationPoint =  new GeoPoint(
    		                                      (int)(currentLoc.getLatitude() * 1E6),
    			         		                  (int)(currentLoc.getLongitude()* 1E6));	            	    	
	                	}
	            	    
	              	}
	            }           
	    		   
    	   }
     
           /**
            * Safe to call when start() found no provider: updates are removed only when one was
            * registered, while the overlay and the coordinate text are removed in any case.
            */
           public void stop() {          
				if (locProvider != null) {
            	    dasLocationManager.removeUpdates(this);
				}

			    listOfOverlays.remove(myLocOverlay); 
				tvLocCoord.setVisibility(View.GONE);    	   
    	   }
           
        public boolean draw(Canvas theCanvas, MapView theMapView, boolean theShadow, long theWhen) 
        {
        	super.draw(theCanvas, theMapView, theShadow);
         
            if (myLocationPoint != null) {
            	Point screenPts = new Point();
    	        theMapView.getProjection().toPixels(myLocationPoint, screenPts);
    	        // The bitmap is placed with its right edge at the user's x position and its top
    	        // edge at the user's y position.
    	        theCanvas.drawBitmap(dasBmp, screenPts.x - dasBmp.getWidth(), screenPts.y, null);
            }
         
            return true;
        }   
    }
    
    
    private void backupButtonStates() {
    	buttonFirstVisibility = buttonFirst.getVisibility();
    	buttonPrevVisibility = buttonPrev.getVisibility();
    	buttonNextVisibility = buttonNext.getVisibility();
    	buttonLastVisibility = buttonLast.getVisibility();    	
    	buttonMyFavoriteVisibility = buttonMyFavorite.getVisibility();
    }

    
    private void restoreButtonStates() {
    	buttonFirst.setVisibility(buttonFirstVisibility);
    	buttonPrev.setVisibility(buttonPrevVisibility);
    	buttonNext.setVisibility(buttonNextVisibility);
    	buttonLast.setVisibility(buttonLastVisibility);    	
    	buttonMyFavorite.setVisibility(buttonMyFavoriteVisibility);
    }
    
    private void invisibleAllButtons() {
  		buttonFirst.setVisibility(View.GONE);
  		buttonPrev.setVisibility(View.GONE);
  		buttonNext.setVisibility(View.GONE);
  		buttonLast.setVisibility(View.GONE);
   		buttonMyFavorite.setVisibility(View.GONE);
    }        
    
    /**
     * Returns null on any failure; setSpecialMarker() takes null as the sign to use the default
     * marker.
     */
    private Bitmap getBitmapFromUrl(String fingerUrl) {
     	/* Open a new URL and get the InputStream to load data from it. */
    	
       	Bitmap dasBitmap = null;
   	 	
    	try {
    		// The cast throws if the URL content is not an InputStream, and the catch-all below
    		// then leaves the result null.
    		InputStream inStream = (InputStream) fetchFinger(fingerUrl);
     	 	dasBitmap = BitmapFactory.decodeStream(inStream);
     	 	inStream.close();
     	    
           } catch (MalformedURLException e) {
          } catch (IOException e) {
          }
          catch (Exception e) {} // ignore any error, use default finger

           return dasBitmap;
     }
     
      /**
       * URL.getContent() opens the connection and returns whatever object the content handler
       * gives for the resource.
       */
      public Object fetchFinger(String fingerIconAddress) throws MalformedURLException,IOException,Exception{
           URL fingerUrl = new URL(fingerIconAddress);
           return fingerUrl.getContent();
      }  
    
}
