/*
 * Shows a list of pavilions under a bar of zone and sub-zone buttons, and filters the list by the
 * button clicked. When the list is already loaded in theApp, a click filters it at once. Otherwise
 * askForHttp posts a request on a background thread, and ListPavilionHandler parses the reply into
 * theApp.pavilionDragon and then applies the same click. PavListingAdapter always draws
 * theApp.pavilionDragonDisplay, which its methods point at either the full list or the shared
 * filtered list. The selected zone, row mode, clicked button and scroll row are kept in theApp, so
 * setupView can rebuild the same screen when the activity is created again.
 */
package com.melsalix;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Locale;

import org.apache.http.client.ResponseHandler;

public class ListPavilion extends ListActivity implements View.OnClickListener {
	private Resources res;
	private Display display;
	private DisplayMetrics metrics;
	/**
	 * Built once in onCreate and reused for every error; only its message changes before each
	 * show().
	 */
	private AlertDialog errorDialogHere;
	/**
	 * Request parameters built once in onCreate and sent unchanged by every askForHttp call.
	 */
	private HttpPostPairs postingMessages;
	private MMServerMsg mmServerMsg;
	private PavilionListXmlParser xmlParser;
	private ProgressDialog progressDialog;
	/**
	 * True while a click has to fetch the list over the network; setupScreenFace then colours the
	 * status bar cyan instead of green.
	 */
	private boolean yesWantInternet;
	/**
	 * Set in onDestroy so a reply that arrives after the screen is gone is dropped by the handler.
	 */
	private boolean yesDestroyed;
	
	private Button buttonBack;
	private Button buttonAll;

	private Button buttonZoneA;
	private Button buttonZoneB;
	private Button buttonZoneC;
	private Button buttonZoneD;
	private Button buttonZoneE;
	
	private Button buttonOne;
	private Button buttonTwo;
	private Button buttonThree;
	private Button buttonFour;
	private Button buttonFive;
	private Button buttonSix;
	private Button buttonSeven;

	private Button buttonShow1row;
	private Button buttonShow2rows;

	private TextView tvStatusBar;
	private ListView lvPavilion;
	private PavListingAdapter plAdapter;
	private Button clickingButton;

	private MelsaLixApplication theApp;

	/**
	 * Matches the "@" tag given to buttonAll, so the first character of that tag equals this
	 * value.
	 */
	private static final char ALLZONE       = '@';

	// ---dropped into a PAUSE mode---:
  @Override
  public void onPause() {
  	super.onPause();
		// there may be connectivity problem, so dialog may still be up.
		if (progressDialog != null && progressDialog.isShowing())
			progressDialog.dismiss();
	}

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.list_pavilion);
    theApp   = (MelsaLixApplication) getApplication();
    res      = getBaseContext().getResources();
    display  = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

		metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);

    errorDialogHere = new AlertDialog.Builder(this)
    .setTitle(R.string.error)
    .setNegativeButton(R.string.okay, new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int which) {
        errorDialogHere.cancel();
      }
    })
    .create();

    postingMessages = new HttpPostPairs();
    // The default locale is sent upper-cased, so "en_US" becomes "EN_US".
    postingMessages.add(Constants.MOBILELOCALENAM, Locale.getDefault().toString().toUpperCase());
    postingMessages.add(Constants.APPASKNAM, Constants.APPASKPAVLIST);
    postingMessages.add(Constants.SPOTCITYNAM, Constants.SPOTCITYSHANGHAI);
    postingMessages.add(Constants.SPOTTYPENAM, Constants.SPOTTYPEPAVILION);
    postingMessages.addScreen(metrics.densityDpi, display.getWidth(), display.getHeight());
    postingMessages.setMarkForFutureCleanup();

    xmlParser   = new PavilionListXmlParser();
    mmServerMsg = new MMServerMsg();
    // Must run before setupView, since the list rows and filters read their data from theApp.
    theApp.loadFavoriteIDName();

    setupView();
  }

  private void setupView() {
    tvStatusBar = (TextView) findViewById(R.id.listPav_status_bar);

    buttonBack       = (Button) findViewById(R.id.listPav_button_goback);

    buttonAll        = (Button) findViewById(R.id.listPav_button_all);

    buttonZoneA      = (Button) findViewById(R.id.listPav_button_zone_A);
    buttonZoneB      = (Button) findViewById(R.id.listPav_button_zone_B);
    buttonZoneC      = (Button) findViewById(R.id.listPav_button_zone_C);
    buttonZoneD      = (Button) findViewById(R.id.listPav_button_zone_D);
    buttonZoneE      = (Button) findViewById(R.id.listPav_button_zone_E);

    buttonOne        = (Button) findViewById(R.id.listPav_button_zone_one);
    buttonTwo        = (Button) findViewById(R.id.listPav_button_zone_two);
    buttonThree      = (Button) findViewById(R.id.listPav_button_zone_three);
    buttonFour       = (Button) findViewById(R.id.listPav_button_zone_four);
    buttonFive       = (Button) findViewById(R.id.listPav_button_zone_five);
    buttonSix        = (Button) findViewById(R.id.listPav_button_zone_six);
    buttonSeven      = (Button) findViewById(R.id.listPav_button_zone_seven);

    buttonShow1row   = (Button) findViewById(R.id.listPav_button_show1row);
    buttonShow2rows  = (Button) findViewById(R.id.listPav_button_show2rows);

    // Each tag's first character becomes the button's id in buildPavilionListAccordingTo, for
    // example "C" gives 'C' and "5" gives '5'.
    buttonAll.setTag("@");

    buttonZoneA.setTag("A");
    buttonZoneB.setTag("B");
    buttonZoneC.setTag("C");
    buttonZoneD.setTag("D");
    buttonZoneE.setTag("E");

    buttonOne.setTag("1");
    buttonTwo.setTag("2");
    buttonThree.setTag("3");
    buttonFour.setTag("4");
    buttonFive.setTag("5");
    buttonSix.setTag("6");
    buttonSeven.setTag("7");

    buttonBack.setOnClickListener(this);
    buttonAll.setOnClickListener(this);

    buttonZoneA.setOnClickListener(this);
    buttonZoneB.setOnClickListener(this);
    buttonZoneC.setOnClickListener(this);
    buttonZoneD.setOnClickListener(this);
    buttonZoneE.setOnClickListener(this);

    buttonOne.setOnClickListener(this);
    buttonTwo.setOnClickListener(this);
    buttonThree.setOnClickListener(this);
    buttonFour.setOnClickListener(this);
    buttonFive.setOnClickListener(this);
    buttonSix.setOnClickListener(this);
    buttonSeven.setOnClickListener(this);

    buttonShow1row.setOnClickListener(this);
    buttonShow2rows.setOnClickListener(this);
    
    // Three-letter ISO 3166 country code of the default locale, such as "CHN" or "JPN".
    String mobileCountryCode = Locale.getDefault().getISO3Country();

    // Only in portrait, where the width is less than the height, the side padding of some zone
    // buttons is narrowed while their top and bottom padding is kept.
    if (display.getHeight() > display.getWidth()) {
    	int topPadding = buttonAll.getPaddingTop();
    	int bottomPadding = buttonAll.getPaddingBottom();

    	if (Locale.getDefault().getLanguage().compareToIgnoreCase("ZH") == 0) {
    		buttonAll.setPadding(5, topPadding, 5, bottomPadding);
    		buttonZoneE.setPadding(4, topPadding, 4, bottomPadding);
    	} else if (mobileCountryCode.compareTo("JPN") == 0) {
    		buttonZoneE.setPadding(4, topPadding, 4, bottomPadding);
    	} else {
    		buttonZoneA.setPadding(5, topPadding, 5, bottomPadding);
    	}
    }
    
    // pad one zone button's text with a leading and a trailing space, depending on the country
    if (mobileCountryCode.compareTo("CHN") == 0 ||
    	mobileCountryCode.compareTo("TWN") == 0) {
    		String zoneText = " "+buttonZoneA.getText()+" ";
    		buttonZoneA.setText(zoneText);
    } else if (mobileCountryCode.compareTo("JPN") == 0 ||
    	mobileCountryCode.compareTo("KOR") == 0) {
    } else if (mobileCountryCode.compareTo("AUS") == 0    ||
    	mobileCountryCode.compareTo("NZL") == 0    ||
    	mobileCountryCode.compareTo("SGP") == 0 ) {
    		String zoneText = " "+buttonZoneB.getText()+" ";
    		buttonZoneB.setText(zoneText);
    } else {
    		String zoneText = " "+buttonZoneC.getText()+" ";
    		buttonZoneC.setText(zoneText);
    }

    tvStatusBar.setText(R.string.main_welcome);

    lvPavilion = getListView();
    lvPavilion.setTextFilterEnabled(true);
    lvPavilion.setClickable(true);
    lvPavilion.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
    lvPavilion.setFocusable(true);
    lvPavilion.setFocusableInTouchMode(true);
		lvPavilion.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				// The tapped row's index is stored in the display list so the map screen and
				// onResume can find the same pavilion.
				theApp.pavilionDragonDisplay.setCurrentIndex(position);
		    theApp.setChosenPavilion();
		    theApp.lastActivity = Constants.ACTIVITYLISTPAVILION;
				Intent intent = new Intent(ListPavilion.this, ShowPavilionMap.class);
				startActivity(intent);
			}
		});

    plAdapter = new PavListingAdapter(this);
    setListAdapter(plAdapter);

		// Restores the button bar from the zone kept in theApp: a blank means nothing has been
		// chosen yet, so the welcome text stays and no setupScreenFace call is made.
		switch (theApp.listPavSelectedZone) {
			case ' ':
				showSubZoneButtons("none");
				buttonShow1row.setVisibility(View.INVISIBLE);
				buttonShow2rows.setVisibility(View.GONE);
				break;
			case ALLZONE:
				showSubZoneButtons("none");
				buttonShow1row.setVisibility(View.INVISIBLE);
				buttonShow2rows.setVisibility(View.GONE);
        setupScreenFace();
				break;
			default :
				// One-row mode hides the sub-zone row and offers the "two rows" toggle instead.
				if (theApp.listPavYes1row) {
					buttonShow1row.setVisibility(View.GONE);
					buttonShow2rows.setVisibility(View.VISIBLE);
					defineSubZoneButton();
					showSubZoneButtons(false);
				} else {
					showSubZoneButtons(theApp.listPavSelectedZone);
				}
        setupScreenFace();
				break;
		}
	}

	@Override
	protected void onDestroy() {
		// save the row position on ScrollList
		theApp.listPavTopmostRowPosition = lvPavilion.getFirstVisiblePosition();
		yesDestroyed = true;
		super.onDestroy();
	}

  @Override
  protected void onResume() {
    super.onResume();

    // The display list may have been swapped or filtered while this screen was away, so the
    // adapter is told to redraw.
    plAdapter.forceReload();

    // Coming back from the map selects the pavilion shown there; lastActivity is reset so later
    // resumes fall back to the saved scroll row.
    if (theApp.lastActivity == Constants.ACTIVITYSHOWMAP) {
    	lvPavilion.setSelection(theApp.pavilionDragonDisplay.getCurrentIndex());
      theApp.lastActivity = -1;
    } else if (theApp.listPavTopmostRowPosition > -1) {
      lvPavilion.setSelection(theApp.listPavTopmostRowPosition);
    }
  }

	@Override
	public void onClick(View v) {
		if (v == buttonBack) {
		  finish();
		} else if (v == buttonShow1row) {
		  theApp.listPavYes1row = true;
		  showSubZoneButtons(false);
		} else if (v == buttonShow2rows) {
		  theApp.listPavYes1row = false;
		  showSubZoneButtons(theApp.listPavSelectedZone);
		} else if (theApp.isPavilionDragonOK() && theApp.pavilionDragon.size() > 0) {
		  yesWantInternet = false;
		  buildPavilionListAccordingTo((Button) v);
		} else {
		  yesWantInternet = true;
		  // Remembered so the handler can apply this click once the list has arrived.
		  clickingButton = (Button) v;
      askForHttp();
		}
	} // onClick()

	private void buildPavilionListAccordingTo(Button whichButton) {
		// Both values are kept in theApp so setupScreenFace can rebuild the status bar after the
		// activity is created again.
		theApp.listPavClickingButtonID   = whichButton.getTag().toString().charAt(0);
		theApp.listPavClickingButtonText = whichButton.getText().toString();

		// A sub-zone click keeps listPavSelectedZone unchanged, so the sub-zone row stays as it is
		// and only the list is narrowed by the button's label.
		if (whichButton == buttonOne   ||
		    whichButton == buttonTwo   ||
		    whichButton == buttonThree ||
				whichButton == buttonFour  ||
				whichButton == buttonFive  ||
				whichButton == buttonSix   ||
				whichButton == buttonSeven) {
		  setupScreenFace();
		  plAdapter.setFilter(whichButton.getText().toString());
		  lvPavilion.setSelection(0);
		} else if (whichButton == buttonAll) {
		  // The All button stores '@' as the selected zone and shows the full list.
		  theApp.listPavSelectedZone = theApp.listPavClickingButtonID;
      setupScreenFace();
      plAdapter.unsetFilter();
      lvPavilion.setSelection(0);
		} else {
			// Zone letters A to E become the selected zone; the list keeps pavilions whose zone
			// string has that letter at index 10.
			theApp.listPavSelectedZone = theApp.listPavClickingButtonID;
      setupScreenFace();
      plAdapter.setFilter(theApp.listPavSelectedZone);
      lvPavilion.setSelection(0);
		}
	} // buildPavilionListAccordingTo()
	
	/**
	 * Re-enables every button and then disables the one just clicked, so the current choice shows
	 * as the only greyed button.
	 */
	private void setupScreenFace() {
		String zoneName;

		lightOnAllButton();

		switch (theApp.listPavClickingButtonID) {
			case ' ': showSubZoneButtons("none"); break;
			case '1': buttonOne.setEnabled(false); break;
			case '2': buttonTwo.setEnabled(false); break;
			case '3': buttonThree.setEnabled(false); break;
			case '4': buttonFour.setEnabled(false); break;
			case '5': buttonFive.setEnabled(false); break;
			case '6': buttonSix.setEnabled(false); break;
			case '7': buttonSeven.setEnabled(false); break;
			case ALLZONE: buttonAll.setEnabled(false); showSubZoneButtons("none"); break;
			case 'A': buttonZoneA.setEnabled(false); showSubZoneButtons('A'); break;
			case 'B': buttonZoneB.setEnabled(false); showSubZoneButtons('B'); break;
		  case 'C': buttonZoneC.setEnabled(false); showSubZoneButtons('C'); break;
		  case 'D': buttonZoneD.setEnabled(false); showSubZoneButtons('D'); break;
		  case 'E': buttonZoneE.setEnabled(false); showSubZoneButtons('E'); break;
		  default:
		}

    if (yesWantInternet) {
      tvStatusBar.setBackgroundColor(Color.CYAN);
    } else
      tvStatusBar.setBackgroundColor(Color.GREEN);

		if (theApp.listPavClickingButtonID == ALLZONE) {
			tvStatusBar.setText(res.getString(R.string.listPav_msg_all_pav_in_expo));
		} else if (theApp.listPavClickingButtonID == '2' && theApp.listPavClickingButtonText.equalsIgnoreCase("TW")) {
		  tvStatusBar.setText("");
		} else {
      // Sub-zone buttons name themselves by their label, such as "C6", while zone buttons A to E
      // use their letter.
      zoneName = theApp.listPavClickingButtonText;
      switch (theApp.listPavClickingButtonID) {
        case 'A':
        case 'B':
        case 'C':
        case 'D':
        case 'E':
          zoneName = String.valueOf(theApp.listPavClickingButtonID);
          break;
      }

      // For Chinese and Japanese the zone name comes before the message, for other languages after
      // it.
      if (Locale.getDefault().getLanguage().toUpperCase().compareTo("ZH") == 0 || 
          Locale.getDefault().getLanguage().toUpperCase().compareTo("JA") == 0) {
          tvStatusBar.setText(zoneName + " " + res.getString(R.string.listPav_msg_all_pav_in_zone));
      } else {
        tvStatusBar.setText(res.getString(R.string.listPav_msg_all_pav_in_zone) + " " + zoneName);
      }
    }
	} // setupScreenFace()
	
	private void lightOnAllButton() {
		buttonAll.setEnabled(true);

		buttonZoneA.setEnabled(true);
		buttonZoneB.setEnabled(true);
		buttonZoneC.setEnabled(true);
		buttonZoneD.setEnabled(true);
		buttonZoneE.setEnabled(true);

		buttonOne.setEnabled(true);
		buttonTwo.setEnabled(true);
		buttonThree.setEnabled(true);
		buttonFour.setEnabled(true);
		buttonFive.setEnabled(true);
		buttonSix.setEnabled(true);
		buttonSeven.setEnabled(true);

		// Brings back whichever row toggle fits the current mode; the two-row toggle is only shown
		// in one-row mode.
		if (theApp.listPavYes1row)
			buttonShow2rows.setVisibility(View.VISIBLE);
		else
			buttonShow1row.setVisibility(View.VISIBLE);
	} // lightOnAllButton

	/**
	 * Always switches to two-row mode and hides every sub-zone button; the "two rows" toggle stays
	 * INVISIBLE so it still takes up its space.
	 */
	private void showSubZoneButtons(String mustBeNone) {
		theApp.listPavYes1row = false;
		buttonShow1row.setVisibility(View.GONE);
		buttonShow2rows.setVisibility(View.INVISIBLE); // leaving an empty space there
		setSubZoneButtonVisibility(View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE);
	}

	/**
	 * Switches to one-row mode: the sub-zone row is hidden and only the "two rows" toggle is
	 * offered.
	 */
	private void showSubZoneButtons(boolean mustBeFalse) {
		theApp.listPavYes1row = true;
		buttonShow1row.setVisibility(View.GONE);
		buttonShow2rows.setVisibility(View.VISIBLE);
		setSubZoneButtonVisibility(View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE);
	}

	/**
	 * Labels the sub-zone buttons for theApp.listPavSelectedZone and shows them only when not in
	 * one-row mode; for example zone 'D' shows buttons three to five as D9, D10 and D11.
	 */
	private void showSubZoneButtons(char whichZone) {

  	defineSubZoneButton();
		if (!theApp.listPavYes1row) {
			buttonShow1row.setVisibility(View.VISIBLE);
			buttonShow2rows.setVisibility(View.GONE);
			switch (theApp.listPavSelectedZone) {
				case 'A': setSubZoneButtonVisibility(View.VISIBLE, View.VISIBLE, View.VISIBLE, View.VISIBLE, View.VISIBLE, View.VISIBLE, View.VISIBLE); break;
				case 'B': setSubZoneButtonVisibility(View.GONE,    View.GONE,    View.VISIBLE, View.VISIBLE, View.VISIBLE, View.VISIBLE, View.GONE); break;
				case 'C': setSubZoneButtonVisibility(View.VISIBLE, View.VISIBLE, View.VISIBLE, View.VISIBLE, View.VISIBLE, View.VISIBLE, View.VISIBLE); break;
				case 'D': setSubZoneButtonVisibility(View.GONE,    View.GONE,    View.VISIBLE, View.VISIBLE, View.VISIBLE, View.GONE,    View.GONE); break;
				case 'E': setSubZoneButtonVisibility(View.GONE,    View.GONE,    View.VISIBLE, View.VISIBLE, View.VISIBLE, View.VISIBLE, View.GONE); break;
			}
		}
	}
	
	/**
	 * Zones B, D and E set only some labels; the buttons they leave alone keep older labels but
	 * are hidden by showSubZoneButtons(char).
	 */
	private void defineSubZoneButton() {
		switch (theApp.listPavSelectedZone) {
			case 'A':
				buttonOne.setText("A0");
				buttonTwo.setText("TW");
				buttonThree.setText("A1");
				buttonFour.setText("A2");
				buttonFive.setText("A3");
				buttonSix.setText("A9");
				buttonSeven.setText("A10");
				break;
			case 'B':
				buttonThree.setText("B1");
				buttonFour.setText("B2");
				buttonFive.setText("B3");
				buttonSix.setText("B7");
				break;
			case 'C':
				buttonOne.setText("C4");
				buttonTwo.setText("C5");
				buttonThree.setText("C6");
				buttonFour.setText("C7");
				buttonFive.setText("C8");
				buttonSix.setText("C9");
				buttonSeven.setText("C10");
				break;
			case 'D':
				buttonThree.setText("D9");
				buttonFour.setText("D10");
				buttonFive.setText("D11");
				break;
			case 'E':
				buttonThree.setText("E3");
				buttonFour.setText("E5");
				buttonFive.setText("E6");
				buttonSix.setText("E8");
				break;
		}
	}
	
	private void setSubZoneButtonVisibility(int oneVisibility, int twoVisibility, int threeVisibility, int fourVisibility, int fiveVisibility,
			int sixVisibility, int sevenVisibility) {
		buttonOne.setVisibility(oneVisibility);
		buttonTwo.setVisibility(twoVisibility);
		buttonThree.setVisibility(threeVisibility);
		buttonFour.setVisibility(fourVisibility);
		buttonFive.setVisibility(fiveVisibility);
		buttonSix.setVisibility(sixVisibility);
		buttonSeven.setVisibility(sevenVisibility);
	}
	
	private void askForHttp() {
		// The response handler is bound to ListPavilionHandler, whose handleMessage reads the
		// reply from the message bundle under HTTPRequestHelper.RESPONSE.
		ResponseHandler<String> responseHandler = HTTPRequestHelper.getResponseHandlerInstance(ListPavilionHandler);
		// Shown on the UI thread before the request starts; handleMessage and onPause both dismiss
		// it.
		progressDialog = ProgressDialog.show(this, res.getString(R.string.working), res.getString(R.string.connecting));
		Thread t = new Thread() {
			public void run() {
        // The POST runs off the UI thread so the screen stays responsive while connecting.
        HTTPRequestHelper helper = new HTTPRequestHelper(responseHandler);
				helper.performPost(Constants.URLPAVILIONLIST, postingMessages);
			}
		};
		t.start();
	} // askForHttp()
	
	//
	// --- developer-defined AsyncHandler to respond to posted HTTP requests
	//
	private final Handler ListPavilionHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			progressDialog.dismiss();
			// A screen that was left or rotated away has no window left to show a dialog in.
			if (yesDestroyed)
				return;
      // A reply that starts with "Error" is shown as is; any other reply is parsed as the pavilion
      // list.
      String bundleResult = msg.getData().getString(HTTPRequestHelper.RESPONSE);

      if (bundleResult.startsWith("Error")) {
          errorDialogHere.setMessage(res.getString(R.string.err_getting_pavilion_list) + "\n\n" + bundleResult);
          errorDialogHere.show();
       } else {
      	 try {
      		 // Cleared first so a message from an earlier reply is not reported again.
      		 mmServerMsg.cleanup();
      		 xmlParser.readXmlStringToBuild(theApp.pavilionDragon, bundleResult, mmServerMsg);
      		 if (mmServerMsg.getServerMsg().length() > 0)
      			 theApp.setMochaMapServerMessage(mmServerMsg.getServerMsg());

      		 // A server error leaves the data flag unset, so the next zone click tries the request
      		 // again.
      		 if (mmServerMsg.isError()) {
      			 // Only the first colon gets a blank line after it, so "Code: detail" shows as
      			 // "Code:" then "detail".
      			 errorDialogHere.setMessage("\n" + mmServerMsg.getServerErrorMsg().replaceFirst(":", ":\n\n") + "\n\n");
      			 errorDialogHere.show();
      		 } else {
          	 // The flag is set and the adapter switched to the full list before the click is
          	 // applied, so the filters run on the new data.
          	 theApp.setPavilionDragonOK(true);
				     plAdapter.useNonDefaultDragon();
				     buildPavilionListAccordingTo(clickingButton);
      		 }
      	 } catch (Exception e) {
      		 // Clearing the flag makes onClick fetch again on the next zone click instead of
      		 // filtering a list that may be partly built.
      		 theApp.setPavilionDragonOK(false);
      		 errorDialogHere.setMessage(res.getString(R.string.err_getting_pavilion_list) + "\n\n" + e.getMessage());
      		 errorDialogHere.show();
      	 }
       }
		}
	}; // AsyncHandler


	//
	// --- our own ADAPTER
	//
	public class PavListingAdapter extends BaseAdapter {
		/**
		 * Used only to inflate row layouts in getView.
		 */
		private Context context;

		public PavListingAdapter(Context parmContext) {
			context = parmContext;
			this.notifyDataSetChanged();
		}

		public int getCount() {
      // A null display list gives an empty list rather than an error.
      return theApp.pavilionDragonDisplay == null ? 0 : theApp.pavilionDragonDisplay.size();
    }

    public String getItem(int i) {
      return theApp.pavilionDragonDisplay == null ? null : theApp.pavilionDragonDisplay.get(i).getPavilionID();
    }

		public long getItemId(int i) {
			// The row index doubles as the item id.
			return i;
		}

		public View getView(int position, View convertView, ViewGroup container) {
    	PavListingItemView holder;
		    
      if (convertView == null) {
        // A new row is inflated only when there is no recycled row to reuse.
        holder = (PavListingItemView) View.inflate(context, R.layout.pav_listing_item, null);
      } else {
        holder = (PavListingItemView) convertView;
      }

      holder.settingUp(position, theApp.pavilionDragonDisplay.get(position));
	    return holder;
		}

		public void forceReload() {
			this.notifyDataSetChanged();
		}
		
		public void useNonDefaultDragon() {
			// Shows the full loaded list and resets its current index to the first entry.
			theApp.pavilionDragonDisplay = theApp.pavilionDragon;
			theApp.pavilionDragonDisplay.setCurrentIndex(0);
			this.notifyDataSetChanged();
		}
		
		public void unsetFilter() {
			theApp.pavilionDragonDisplay = theApp.pavilionDragon;
			theApp.pavilionDragonDisplay.setCurrentIndex(0);
			this.notifyDataSetChanged();
		}
		
		public void setFilter(char whichZone) {
			// The filtered list is shared through theApp and reused, so it is emptied before each
			// new filter.
			theApp.pavilionDragonFiltered.clear();

			// always take from the Full pavilionDragon, NOT the pavilionDragonDisplay
			for (int i = 0; i < theApp.pavilionDragon.size(); i++)
				if (theApp.pavilionDragon.get(i).getPavilionZone().charAt(10) == whichZone)
					theApp.pavilionDragonFiltered.add(theApp.pavilionDragon.get(i));

			theApp.pavilionDragonDisplay = theApp.pavilionDragonFiltered;
			theApp.pavilionDragonDisplay.setCurrentIndex(0);
      this.notifyDataSetChanged();
		}

		public void setFilter(String whichSubZone) {
			theApp.pavilionDragonFiltered.clear();

			for (int i = 0; i < theApp.pavilionDragon.size(); i++)
				if (theApp.pavilionDragon.get(i).getPavilionZone().endsWith(whichSubZone))
					theApp.pavilionDragonFiltered.add(theApp.pavilionDragon.get(i));

			theApp.pavilionDragonDisplay = theApp.pavilionDragonFiltered;
			theApp.pavilionDragonDisplay.setCurrentIndex(0);
			this.notifyDataSetChanged();
		}
	} // PavListingAdapter()
	
} // ListPavilion()
