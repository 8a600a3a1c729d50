/*
 * Draws one row of a numbered pavilion list, finding its three text views after inflation and
 * filling them in settingUp.
 */
package com.melsalix;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class PavListingItemView extends RelativeLayout {
	private TextView tvNumbering;
	private TextView tvPavilionName;
	private TextView tvPavilionZone;

	public PavListingItemView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();

		tvNumbering = (TextView) findViewById(R.id.pav_list_item_num);
		tvPavilionName = (TextView) findViewById(R.id.pav_list_item_name);
		tvPavilionZone = (TextView) findViewById(R.id.pav_list_item_zone);
	}
	
	public void settingUp(int position, PavilionListMsg parmPavListMsg) {
		// Shows a 1-based number; the zone loses its first ten characters and any "TW", and
		// substring throws if it is shorter than ten.
		tvNumbering.setText(Integer.toString(position+1));
		tvPavilionName.setText(parmPavListMsg.getPavilionName());
		tvPavilionZone.setText(parmPavListMsg.getPavilionZone().substring(10).replace("TW", ""));
	}

}
