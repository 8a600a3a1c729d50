/*
 * Shows the main menu, where an icon and its text label lead to the same action: the pavilion
 * list, the favorites list, the about dialog or quitting. Before starting ListPavilion or
 * MyFavorite, onClick prepares the shared application state: it builds or loads a list, points
 * pavilionDragonDisplay at it and resets its index. A counter advanced by onResume changes which
 * notices are visible during the first few returns to this screen. Quitting through finish also
 * resets the application's shared state.
 */
package com.melsalix;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.Locale;

public class MelsaLixMain extends Activity 
implements View.OnClickListener {
	/**
	 * Singleton to hold global data.
	 */
	private MelsaLixApplication theApp;
	/**
	 * Starts at 1 in onCreate and is advanced by the first three onResume calls; from 4 onward it
	 * no longer changes.
	 */
	private int firstRun;
	private AlertDialog aboutDialog;
    private Display display;
    
    private TextView tvMochaMapServerMessage;
    private ImageView ivExpoIcon;
	private TextView tvExpoPavilion;
	private Bitmap bmExpoIcon;
	private ImageView ivMyFavoriteIcon;
	private TextView tvMyFavorite;
	private Bitmap bmMyFavoriteIcon;
	private ImageView ivAboutIcon;
	private TextView tvAbout;
	private Bitmap bmAboutIcon;
	private ImageView ivQuitIcon;
	private TextView tvQuit;
	private Bitmap bmQuitIcon;
    private TextView tvDisclaimer;
    private TextView tvAttention;
    private TextView tvBottomBar;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.firstRun = 1;
		setContentView(R.layout.main);
        /*** 在MokkaMapMain::onCreate()中建立或获取Application的方法 ***/
		this.theApp = (MelsaLixApplication)this.getApplication();
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        this.display = wm.getDefaultDisplay();
		// Built once and reused by every About click; its button only cancels the dialog.
		this.aboutDialog = new AlertDialog.Builder(this)
			.setTitle(R.string.app_name)
			.setMessage(R.string.main_msg_about)
			.setNegativeButton(R.string.okay, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					MelsaLixMain.this.aboutDialog.cancel();
				}
			})
			.create();

		setupView();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		// Trace: the first onResume, right after onCreate, moves 1 to 2 and changes nothing. The
		// second (first return to this screen) moves 2 to 3, shows the disclaimer and bottom bar
		// and hides the attention text. The third moves 3 to 4 and hides the disclaimer.
		switch (this.firstRun) {
		case 1:
			this.firstRun++;
			break;
		case 2:
			this.firstRun++;
			this.tvDisclaimer.setVisibility(View.VISIBLE);
			this.tvAttention.setVisibility(View.GONE);
			this.tvBottomBar.setVisibility(View.VISIBLE);
	        break;
		case 3:
			this.firstRun++;
			this.tvDisclaimer.setVisibility(View.GONE);
			break;
		default:
			break;
        }
		
		if (theApp.getMochaMapServerMessage().length() > 0)
		{
			tvMochaMapServerMessage.setVisibility(View.VISIBLE);
			// Only the first colon gets a blank line after it; "Note:a:b" becomes
			// "\nNote:\n\na:b\n\n". The view is never hidden again once shown.
			tvMochaMapServerMessage.setText(
					"\n" + 
					theApp.getMochaMapServerMessage().replaceFirst(":", ":\n\n") + 
					"\n\n");
		}

	}
	
	@Override
	public void finish() {
		// The shared state is cleared after the activity finishes, so the next menu action starts
		// from onCreate values.
		super.finish();
		this.theApp.cleanUp();
	}


	private void setupView() {
		tvMochaMapServerMessage = (TextView) findViewById(R.id.main_message);
		ivExpoIcon = (ImageView) findViewById(R.id.main_expo_icon);
		tvExpoPavilion = (TextView) findViewById(R.id.main_expo_pavilion);
		ivMyFavoriteIcon = (ImageView) findViewById(R.id.main_my_favorite_icon);
		tvMyFavorite = (TextView) findViewById(R.id.main_my_favorite);
		ivAboutIcon = (ImageView) findViewById(R.id.main_about_icon);
		tvAbout = (TextView) findViewById(R.id.main_about_application);
		ivQuitIcon = (ImageView) findViewById(R.id.main_quit_icon);
		tvQuit = (TextView) findViewById(R.id.main_quit_application);
	    tvDisclaimer = (TextView) findViewById(R.id.main_disclaimer);
	    tvAttention = (TextView) findViewById(R.id.main_attention);
	    tvBottomBar = (TextView) findViewById(R.id.main_bottom_bar);

        ivExpoIcon.setOnClickListener(this);
        tvExpoPavilion.setOnClickListener(this);
        ivMyFavoriteIcon.setOnClickListener(this);
        tvMyFavorite.setOnClickListener(this);
        ivAboutIcon.setOnClickListener(this);
        tvAbout.setOnClickListener(this);
        ivQuitIcon.setOnClickListener(this);
        tvQuit.setOnClickListener(this);
        tvDisclaimer.setOnClickListener(this);
        tvAttention.setOnClickListener(this);

        this.bmExpoIcon = BitmapFactory.decodeResource(this.getResources(), R.drawable.icon);
        this.ivExpoIcon.setImageBitmap(this.bmExpoIcon);
        this.bmMyFavoriteIcon = BitmapFactory.decodeResource(this.getResources(), R.drawable.heart);
        this.ivMyFavoriteIcon.setImageBitmap(this.bmMyFavoriteIcon);
        this.bmAboutIcon = BitmapFactory.decodeResource(this.getResources(), R.drawable.about);
        this.ivAboutIcon.setImageBitmap(this.bmAboutIcon);
         // Orientation is judged once, when the view is set up, by comparing the display's height
         // and width.
         if (this.display.getHeight() > this.display.getWidth())
         {    //display height greater than width means portrait orientation.
        	 this.bmQuitIcon = BitmapFactory.decodeResource(this.getResources(), R.drawable.exit);
         }
         else
         {    //landscape orientation.
        	 this.bmQuitIcon = BitmapFactory.decodeResource(this.getResources(), R.drawable.exit_right);
         }
         this.ivQuitIcon.setImageBitmap(this.bmQuitIcon);
	}

	
	public void onClick(View v) {
		if (v == tvExpoPavilion || v == ivExpoIcon)
		{
			// Rebuilt on each click from the device's default locale, so the pavilion set follows
			// the current country.
			theApp.buildDefaultPavilionDragon(Locale.getDefault().getISO3Country());
			theApp.pavilionDragonDisplay = theApp.pavilionDragonDefault;
			theApp.pavilionDragonDisplay.setCurrentIndex(0);
			theApp.listPavYes1row = false;
			theApp.listPavSelectedZone = ' ';
			theApp.listPavClickingButtonID = ' ';
			theApp.listPavClickingButtonText = null;
			// 0 here, unlike the -1 reset value, marks a freshly opened list scrolled to the top.
			theApp.listPavTopmostRowPosition = 0; 
			Intent t = new Intent(this, ListPavilion.class);
			this.startActivity(t);
		}
		else if (v == tvMyFavorite || v == ivMyFavoriteIcon)
		{
			// Re-querying on every click picks up favorites added or deleted since the last visit.
			theApp.loadFavorite();  //select all fav pavilions.
			theApp.pavilionDragonDisplay = theApp.pavilionDragonFavorite;
			// The index is reset to 0 even when the favorites list is empty.
			theApp.pavilionDragonDisplay.setCurrentIndex(0);
			theApp.myFavoriteEditMode = false;
			Intent t = new Intent(this, MyFavorite.class);
			this.startActivity(t);
		}		
		else if (v == tvAbout || v == ivAboutIcon) 
		{
			this.aboutDialog.show();
		}
		else if (v == tvQuit || v == ivQuitIcon)
		{
	        finish();
		}
		else if (v == tvDisclaimer)
		{
			// These two texts are only hidden on click; the onResume counter may also hide or show
			// them.
			tvDisclaimer.setVisibility(View.GONE);
		}
		else if (v == tvAttention)
		{
			tvAttention.setVisibility(View.GONE);
		}
	}
}
