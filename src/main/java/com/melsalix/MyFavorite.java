/*
 * Shows the user's favourite pavilions in a list and lets them open one on a map or, in an edit
 * mode, mark rows and delete them after confirming. The application object holds the shared state:
 * the displayed and favourite lists, each entry's work mode, the current index and the edit-mode
 * flag. Row taps and button clicks change entries' work modes, then forceReload makes the adapter
 * redraw every row through MyFavoriteItemView, and showButtonsAccordingToMode swaps the Back/Edit
 * pair for OK/Cancel. Confirmed deletion goes through deleteFavorite, which removes the marked
 * entries via the application and then reloads its favourites.
 */
package com.melsalix;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import java.util.Locale;

public class MyFavorite extends ListActivity implements View.OnClickListener {
	
	/**
	 * Application object holding the lists, current index and edit flag; the adapter below reads
	 * it directly.
	 */
	private MelsaLixApplication theApp;
	private Resources res;
	
	/**
	 * Adapter over the application's display list, created in setupView during onCreate, before
	 * onResume uses it.
	 */
	private MyFavoriteListAdapter mfAdapter;
	
	private ListView lvMyFavorite;
	
	private Button buttonBack, buttonEdit, buttonEditOK, buttonEditCancel;
	
	/**
	 * Built once in onCreate and reused; onClick sets the message just before each show so the
	 * count shown is current.
	 */
	private AlertDialog confirmCancelDialog, confirmDeleteDialog;
	
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    setContentView(R.layout.my_favorite);
	    
	    theApp = (MelsaLixApplication) getApplication();
	    res = this.getBaseContext().getResources();
	    
		confirmCancelDialog = new AlertDialog.Builder(this)
			.setTitle(R.string.myFavorite_confirm_cancel_title)
			.setPositiveButton(R.string.myFavorite_confirm_cancel, new DialogInterface.OnClickListener() {
	            // Discards the marks: every row goes back to normal mode and edit mode ends.
	            public void onClick(DialogInterface dialog, int which) {
	            	cancelEditMode();
	            	confirmCancelDialog.cancel();
	            }
	        })
			.setNegativeButton(R.string.myFavorite_confirm_not_cancel, new DialogInterface.OnClickListener() {
	            public void onClick(DialogInterface dialog, int which) {
	                confirmCancelDialog.cancel();
	            }
	        })
	        .create();
        confirmDeleteDialog = new AlertDialog.Builder(this)
			.setTitle(R.string.myFavorite_confirm_delete_title)
			.setPositiveButton(R.string.myFavorite_confirm_delete, new DialogInterface.OnClickListener() {
	            // Deletes the marked favourites first and only then leaves edit mode, so the row
	            // reset and button update run after the favourites are reloaded.
	            public void onClick(DialogInterface dialog, int which) {
	            	deleteFavorite();
	            	cancelEditMode();
	            	confirmCancelDialog.cancel();
	            }
	        })
			.setNegativeButton(R.string.myFavorite_confirm_not_delete, new DialogInterface.OnClickListener() {
	            public void onClick(DialogInterface dialog, int which) {
	                confirmCancelDialog.cancel();
	            }
	        })
	        .create();
	    
	    setupView();
	}
	
	private void setupView() {
	    buttonBack = (Button) findViewById(R.id.myFavorite_button_goback);
	    buttonEdit = (Button) findViewById(R.id.myFavorite_button_edit);
	    buttonEditOK = (Button) findViewById(R.id.myFavorite_button_edit_ok);
	    buttonEditCancel = (Button) findViewById(R.id.myFavorite_button_edit_cancel);
		buttonBack.setOnClickListener(this);
		buttonEdit.setOnClickListener(this);
		buttonEditOK.setOnClickListener(this);
		buttonEditCancel.setOnClickListener(this);
		
		lvMyFavorite = getListView();
		lvMyFavorite.setTextFilterEnabled(true);
		lvMyFavorite.setClickable(true);
		lvMyFavorite.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		lvMyFavorite.setFocusable(true);
		lvMyFavorite.setFocusableInTouchMode(true);
		lvMyFavorite.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			// The result depends on the tapped row's work mode: a row in normal mode opens its
			// pavilion on the map, while in edit mode a tap toggles between selectable and marked
			// for deletion, so tapping a row twice leaves it unmarked.
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				
				// work mode: 0 = display, 1 = selectable, 2 = marked for deletion
				if (theApp.pavilionDragonDisplay.get(position).getMyFavWorkMode() == Constants.MYFAVWORKMODEHIDE) {
					// Stores the tapped index and last activity on the application before starting
					// the map; onResume later restores the selection from that index.
					theApp.pavilionDragonDisplay.setCurrentIndex(position);
					theApp.setChosenPavilion();
					theApp.lastActivity = Constants.ACTIVITYMYFAVORITE;
				    
					Intent t = new Intent(MyFavorite.this, ShowPavilionMap.class);
					startActivity(t);
				} else if (theApp.pavilionDragonDisplay.get(position).getMyFavWorkMode() == Constants.MYFAVWORKMODESHOW) {
					theApp.pavilionDragonDisplay.get(position).setMyFavWorkMode(Constants.MYFAVWORKMODEYESDELETE);
				} else if (theApp.pavilionDragonDisplay.get(position).getMyFavWorkMode() == Constants.MYFAVWORKMODEYESDELETE) {
					theApp.pavilionDragonDisplay.get(position).setMyFavWorkMode(Constants.MYFAVWORKMODESHOW);
				}
				// Redraws all rows so the changed mark shows at once.
				mfAdapter.forceReload();
			}
		});

		mfAdapter = new MyFavoriteListAdapter(this);
	    setListAdapter(mfAdapter);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		// Buttons follow the application's list size and edit flag, which can differ from when
		// this screen was last shown.
		showButtonsAccordingToMode();
		
		mfAdapter.forceReload();
		// Scrolls back to the row last opened on the map.
		lvMyFavorite.setSelection(theApp.pavilionDragonDisplay.getCurrentIndex());
	}
	
	/**
	 * With an empty list only Back is shown, even if the edit flag is set; otherwise edit mode
	 * shows OK and Cancel, and normal mode shows Back and Edit.
	 */
	private void showButtonsAccordingToMode() {
		if (theApp.pavilionDragonDisplay.size() == 0) {
			buttonBack.setVisibility(View.VISIBLE);
			buttonEdit.setVisibility(View.GONE);
			buttonEditOK.setVisibility(View.GONE);
			buttonEditCancel.setVisibility(View.GONE);
		} else {
			if (theApp.myFavoriteEditMode) {
				buttonBack.setVisibility(View.GONE);
				buttonEdit.setVisibility(View.GONE);
				buttonEditOK.setVisibility(View.VISIBLE);
				buttonEditCancel.setVisibility(View.VISIBLE);
			} else {
				buttonBack.setVisibility(View.VISIBLE);
				buttonEdit.setVisibility(View.VISIBLE);
				buttonEditOK.setVisibility(View.GONE);
				buttonEditCancel.setVisibility(View.GONE);
			}
		}
	}

	public void onClick(View v) {
		if (v == buttonBack) {
			finish();
		} else if (v == buttonEdit) {
    		// Puts every row into selectable mode, which shows the tick image and hides the zone,
    		// before turning on edit mode.
    		for (int i = 0; i < theApp.pavilionDragonDisplay.size(); i++) {
    			theApp.pavilionDragonFavorite.get(i).setMyFavWorkMode(Constants.MYFAVWORKMODESHOW);
    		}
    		mfAdapter.forceReload();
    		theApp.myFavoriteEditMode = true;
    		showButtonsAccordingToMode();
		} else if (v == buttonEditCancel) {
	        // Counts rows marked for deletion; with none there is nothing to discard, so edit mode
	        // ends without asking.
	        int countDelete = 0;
	        for (int i = 0; i < theApp.pavilionDragonDisplay.size(); i++) {
	        	if (theApp.pavilionDragonFavorite.get(i).getMyFavWorkMode() == Constants.MYFAVWORKMODEYESDELETE) {
	        		countDelete++;
	        	}
	        }
	        if (countDelete == 0) {
	        	cancelEditMode();
	        } else {
	        	// getISO3Country gives "JPN" for a Japanese locale, where the message is shown
	        	// without the count; elsewhere 2 marked rows give "2 " followed by the message.
	        	if (Locale.getDefault().getISO3Country().compareTo("JPN") == 0) {
				    confirmCancelDialog.setMessage(res.getString(R.string.myFavorite_msg_cancel));
	        	} else {
				    confirmCancelDialog.setMessage(Integer.toString(countDelete) + " " + res.getString(R.string.myFavorite_msg_cancel));
	        	}
			    confirmCancelDialog.show();
	        }
		} else if (v == buttonEditOK) {
	        // Same count as for Cancel; with zero marks edit mode just ends, otherwise deletion
	        // waits for the confirm dialog.
	        int countDelete = 0;
	        for (int i = 0; i < theApp.pavilionDragonDisplay.size(); i++) {
	        	if (theApp.pavilionDragonFavorite.get(i).getMyFavWorkMode() == Constants.MYFAVWORKMODEYESDELETE) {
	        		countDelete++;
	        	}
	        }
	        if (countDelete == 0) {
	        	cancelEditMode();
	        } else {
	        	if (Locale.getDefault().getISO3Country().compareTo("JPN") == 0) {
				    confirmDeleteDialog.setMessage(res.getString(R.string.myFavorite_msg_delete));
	        	} else {
				    confirmDeleteDialog.setMessage(Integer.toString(countDelete) + " " + res.getString(R.string.myFavorite_msg_delete));
	        	}
			    confirmDeleteDialog.show();
	        }
		}
	}
	
	/**
	 * Called only from the delete dialog's confirm button. Each marked entry is removed through
	 * the application by its ID and name, and the number removed feeds the centred toast.
	 */
	private void deleteFavorite() {
		Toast toastAck;
		
		int deleteCounter = 0;
        for (int i = 0; i < theApp.pavilionDragonDisplay.size(); i++) {
        	if (theApp.pavilionDragonFavorite.get(i).getMyFavWorkMode() == Constants.MYFAVWORKMODEYESDELETE) {
        		theApp.deletePavilion(theApp.pavilionDragonFavorite.get(i).getPavilionID(), theApp.pavilionDragonFavorite.get(i).getPavilionName());
        		deleteCounter++;
        	}
        }
        
        if (Locale.getDefault().getISO3Country().compareTo("JPN") == 0) {
        	toastAck = Toast.makeText(this, res.getString(R.string.myFavorite_msg_deleted), Toast.LENGTH_SHORT);
        } else {
        	toastAck = Toast.makeText(this, Integer.toString(deleteCounter) + " " + res.getString(R.string.myFavorite_msg_deleted), Toast.LENGTH_SHORT);
        }
        toastAck.setGravity(Gravity.CENTER, 0, 0);
        toastAck.show();
        // Favourites are reloaded once, after all marked entries have been deleted.
        theApp.loadFavorite();
	}
	
	/**
	 * Returns every row to normal mode, redraws, clears the shared edit flag and restores Back and
	 * Edit.
	 */
	private void cancelEditMode() {
		for (int i = 0; i < theApp.pavilionDragonDisplay.size(); i++) {
			theApp.pavilionDragonFavorite.get(i).setMyFavWorkMode(Constants.MYFAVWORKMODEHIDE);
		}
		mfAdapter.forceReload();
		theApp.myFavoriteEditMode = false;
		showButtonsAccordingToMode();
	}

	///////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	///////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	///                                                                                                           ///
	///  Inner class: MyFavoriteListAdapter                                                                       ///
	///                                                                                                           ///
	///////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	///////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	public class MyFavoriteListAdapter extends BaseAdapter {

		/**
		 * Used to inflate the row layout in getView.
		 */
		private Context context;

		public MyFavoriteListAdapter(Context parmContext) {
			context = parmContext;
			notifyDataSetChanged();
		}

		/**
		 * Row count follows the application's display list, read anew on each call.
		 */
		public int getCount() {
			return theApp.pavilionDragonDisplay.size();
		}

		/**
		 * Returns the pavilion ID rather than the row object.
		 */
		public String getItem(int position) {
			return (theApp.pavilionDragonDisplay == null) ? null : 
				theApp.pavilionDragonDisplay.get(position).getPavilionID();
		}

		/**
		 * The row position serves as the ID.
		 */
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			
			MyFavoriteItemView holder;
			
			// Reuses a recycled row when one is given; the row layout's root must be a
			// MyFavoriteItemView or the cast fails.
			if (convertView == null) {
				holder = (MyFavoriteItemView) View.inflate(context, R.layout.my_favorite_item, null);
			} else {
				holder = (MyFavoriteItemView) convertView;
			}
			// For each of the three work modes settingUp sets every child's visibility, which
			// recycled rows need because they keep the previous row's state.
			holder.settingUp(position, theApp.pavilionDragonDisplay.get(position));

			return holder;
		}

		/**
		 * Only calls notifyDataSetChanged; used after any change to work modes or to the list.
		 */
		public void forceReload() {
			notifyDataSetChanged();
		}
		
	}
	
}
