package com.melsalix;

import android.app.AlertDialog;
import android.content.Context;

/**
 * Builds the dialog that shows a pavilion's alternate name. ShowPavilionMap gives it its view,
 * and may change its title.
 */
public class PavAltNameDialogBuilder extends AlertDialog.Builder {

	public PavAltNameDialogBuilder(Context parmContext) {
		super(parmContext);
		setTitle(R.string.pavilion_alt_name_is);
		// A button of an AlertDialog closes it, so the button needs no listener.
		setNegativeButton(R.string.okay, null);
	}

}
