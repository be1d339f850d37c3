/*
 * Shows the engine's current status message, and when the engine supplies a command caption,
 * offers one menu item that opens BrowserActivity with the command's action as its URL. The text,
 * caption and action are read once in onCreate.
 */
package com.bralevio.rc.PKPWR;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;

public class StatusActivity extends Activity {
	
	private static final int MENUITEM_DO = 1;

	private String _commandCaption;
	private String _commandAction;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.status);
				
        String text = Engine.theEngine().statusMessage();
        _commandCaption = Engine.theEngine().statusCommandCaption();
        _commandAction = Engine.theEngine().statusCommandAction();
		
		setTitle(getResources().getString(R.string.app_description));
        
		TextView tv = (TextView)findViewById(R.id.text);
		tv.setText(text);
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Without a caption this returns false, so no menu is shown; clear keeps the single item
		// from being added again each time the menu opens.
		if (_commandCaption != null) {
			menu.clear();
			menu.add(0, MENUITEM_DO, 0, _commandCaption);
			return true;
		}
        else {
			return false;
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem mi) {
		boolean processed = false;
		switch (mi.getItemId()) {
		case MENUITEM_DO:
			onMenuitemDo();
			processed = true;
			break;
		}
		return processed;
	}
	
	private void onMenuitemDo() {
		Intent intent = new Intent(StatusActivity.this, BrowserActivity.class);
		// The caption extra is the app description, not the command caption; the action string
		// goes under "Url".
		intent.putExtra("Caption", getResources().getString(R.string.app_description));
		intent.putExtra("Url", _commandAction);
        startActivity(intent);
	}
}
