/*
 * Draws one favourites row: once inflated it finds its child views, and settingUp fills them for a
 * given position and pavilion. The entry's work mode picks which children show: normal mode shows
 * number, name and zone; selectable mode shows number, name and a tick; marked mode shows number,
 * zone, a delete image and a struck-through copy of the name.
 */
package com.melsalix;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class MyFavoriteItemView extends RelativeLayout {
	private TextView tvNumbering;
	private TextView tvPavilionName;
	private TextView tvPavilionNameDelete;
	private TextView tvPavilionZone;
	
	private ImageView ivDeleteButton;
	private ImageView ivTickButton;
	
	private Bitmap bmDeleteButton;
	private Bitmap bmTickButton;
	
	public MyFavoriteItemView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();

		// Children are looked up once, after inflation, so settingUp must not run before
		// onFinishInflate.
		tvNumbering = (TextView) findViewById(R.id.my_favorite_item_num);
		ivDeleteButton = (ImageView) findViewById(R.id.my_favorite_item_delete_button);
		tvPavilionName = (TextView) findViewById(R.id.my_favorite_item_name);
		tvPavilionNameDelete = (TextView) findViewById(R.id.my_favorite_item_name_delete);
		tvPavilionZone = (TextView) findViewById(R.id.my_favorite_item_zone);
		ivTickButton = (ImageView) findViewById(R.id.my_favorite_item_tick_button);
	}
	
	/**
	 * Both images are decoded from resources on every call, and the strike-through flag is ORed
	 * in, so setting it again changes nothing.
	 */
	public void settingUp(int positioning, PavilionListMsg parmPavListMsg) {
		
		
		bmDeleteButton = BitmapFactory.decodeResource(getResources(), R.drawable.circular_delete_button);
		ivDeleteButton.setImageBitmap(bmDeleteButton);
		tvPavilionNameDelete.setPaintFlags(tvPavilionNameDelete.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
		
		bmTickButton = BitmapFactory.decodeResource(getResources(), R.drawable.circular_tick_button);
		ivTickButton.setImageBitmap(bmTickButton);
		
		// work mode: 0 = display, 1 = selectable, 2 = marked for deletion
		switch (parmPavListMsg.getMyFavWorkMode()) {
		// A mode matching no case leaves the views as a recycled row had them.
		case Constants.MYFAVWORKMODEHIDE:
			tvNumbering.setVisibility(View.VISIBLE);
			ivDeleteButton.setVisibility(View.GONE);
			tvPavilionName.setVisibility(View.VISIBLE);
			tvPavilionZone.setVisibility(View.VISIBLE);
			ivTickButton.setVisibility(View.GONE);
			tvPavilionNameDelete.setVisibility(View.GONE);
			
			// Numbering is 1-based: position 0 shows "1".
			tvNumbering.setText(Integer.toString(positioning+1));
			tvPavilionName.setText(parmPavListMsg.getPavilionName());
			// Drops the zone's first ten characters and removes every "TW"; a zone shorter than
			// ten characters makes substring throw.
			tvPavilionZone.setText(parmPavListMsg.getPavilionZone().substring(10).replace("TW", ""));
			break;
		case Constants.MYFAVWORKMODESHOW:
			tvNumbering.setVisibility(View.VISIBLE);
			ivDeleteButton.setVisibility(View.GONE);
			tvPavilionName.setVisibility(View.VISIBLE);
			tvPavilionZone.setVisibility(View.GONE);
			ivTickButton.setVisibility(View.VISIBLE);
			tvPavilionNameDelete.setVisibility(View.GONE);
			
			tvNumbering.setText(Integer.toString(positioning+1));
			tvPavilionName.setText(parmPavListMsg.getPavilionName());
			break;
		case Constants.MYFAVWORKMODEYESDELETE:
			tvNumbering.setVisibility(View.VISIBLE);
			ivDeleteButton.setVisibility(View.VISIBLE);
			// The plain name is hidden here and the struck-through view shows it instead.
			tvPavilionName.setVisibility(View.GONE);
			tvPavilionZone.setVisibility(View.VISIBLE);
			ivTickButton.setVisibility(View.GONE);
			tvPavilionNameDelete.setVisibility(View.VISIBLE);
			
			tvNumbering.setText(Integer.toString(positioning+1));
			tvPavilionZone.setText(parmPavListMsg.getPavilionZone().substring(10).replace("TW", ""));
			tvPavilionNameDelete.setText(parmPavListMsg.getPavilionName());
			break;
		}
		
	}
	
}
