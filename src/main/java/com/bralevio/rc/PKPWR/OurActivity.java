/*
 * Base activity that sets up a window with no title, a 32-bit RGBA format and dithering, and
 * records whether the display is large.
 */
package com.bralevio.rc.PKPWR;

import android.app.Activity;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

public class OurActivity extends Activity {

	// ************************************************************
	// Our variables
	// ************************************************************

	protected boolean _largeScreen;
	protected TextView _caption;

	// ************************************************************
	// Various overrides
	// ************************************************************
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
	    requestWindowFeature(Window.FEATURE_NO_TITLE);
	    super.onCreate(savedInstanceState);
	    getWindow().setFormat(PixelFormat.RGBA_8888);
	    getWindow().addFlags(WindowManager.
	                    LayoutParams.FLAG_DITHER);
	    
	    DisplayMetrics dm = new DisplayMetrics();
	    getWindowManager().getDefaultDisplay().getMetrics(dm);
	    // Large means both dimensions are at least 600 px: 1024x600 counts as large, while 480x800
	    // does not because its width is under 600. Subclasses can read this flag only after
	    // calling super.onCreate.
	    _largeScreen = dm.heightPixels>=600 && dm.widthPixels>=600;

	}
	
}
