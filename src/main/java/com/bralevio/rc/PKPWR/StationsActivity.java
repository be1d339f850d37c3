/*
 * Shows the stations of one location or genre group chosen by the intent extras, lets the user
 * narrow them with a search box, and adds a chosen station to the user's station list. onCreate
 * resolves the group, builds the StationsAdapter and calls fillStations. fillStations asks the
 * group to refresh and then either loads its stations into the adapter or puts a status text into
 * the empty view. Each edit of the search box drives the adapter's filter through onTextChanged. A
 * timer runs between onResume and onPause and retries fillStations about once a minute while the
 * group has no stations. The static reportStations lets outside code refresh the live instance,
 * and adding a station saves the user and finishes with RESULT_STATIONADDED.
 */
package com.bralevio.rc.PKPWR;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Timer;
import java.util.TimerTask;

public class StationsActivity extends ListActivity implements TextWatcher {
	/**
	 * Set just before finishing after a station was added; RESULT_FIRST_USER + 0 keeps it apart
	 * from the platform's OK and canceled codes.
	 */
	public static final int RESULT_STATIONADDED = RESULT_FIRST_USER + 0;

	/**
	 * Timer period in milliseconds; timerTicked waits for 12 of these ticks, giving a 60-second
	 * retry.
	 */
	private static final int TIMER_RATE = 5000;
	private static final int MENUITEM_ADD = 1;

	private StationsAdapter _stationsA;
	
	/**
	 * Set in onCreate to the group whose id matches the "Id" extra; stays null if no group
	 * matches.
	 */
	private Database.StationGroup _group = null;
	/**
	 * True only when no extras arrive; otherwise it comes from the "PlayableOnly" extra, where a
	 * missing key reads as false.
	 */
	private boolean _playableOnly = true;
	
	/**
	 * The single live instance reached by reportStations; it is set at the end of onCreate and
	 * cleared in onDestroy.
	 */
	private static StationsActivity _theActivity = null;
	/**
	 * Non-null only from onResume until onPause or onStop cancels it.
	 */
	private Timer _timer;
	private int _timerCount;
	private Handler _timerHandler;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		getWindow().setFormat(PixelFormat.RGBA_8888);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_DITHER);
		setContentView(MainActivity.largeScreen()?
			R.layout.stations_large : R.layout.stations);
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            int id = extras.getInt("Id");
            boolean isLocation = extras.getBoolean("IsLocation");
			_playableOnly = extras.getBoolean("PlayableOnly");
            // Genres take no playable flag, while locations can be narrowed to playable ones.
            Database.StationGroup[] groups = isLocation ?
					Engine.theEngine().database().locations(_playableOnly)
				: Engine.theEngine().database().genres();
				
			for (int i = 0; i < groups.length; ++i) {
				if (groups[i].id() == id) {
					_group = groups[i];
					// Jumping i to the end stops the loop at the first group with the matching id.
					i = groups.length;
				}
			}
        }
        
		TextView caption = (TextView)findViewById(R.id.caption);
		EditText search = (EditText)findViewById(R.id.search);

        caption.setText(_group.name());
		search.setHint(Localization.getString("LABEL_FIND"));
		search.addTextChangedListener(this);
		search.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);

		getListView().setTextFilterEnabled(false);
		getListView().setVerticalFadingEdgeEnabled(false);
		getListView().setCacheColorHint(0);

		registerForContextMenu(getListView());

		_stationsA = new StationsAdapter(this);
		setListAdapter(_stationsA);
		
		// Runs before any timer exists, so the first load does not depend on a timer tick.
		fillStations();
		
		_theActivity = this;
		_timer = null;
		_timerCount = 0;
		// The Handler is created on the main thread, so messages posted from the Timer's
		// background thread run timerTicked on the UI thread, where views may be touched.
		_timerHandler = new Handler() { public void handleMessage(Message msg) { timerTicked(); } };
	}
	
    @Override 
    public void onConfigurationChanged(Configuration newConfig) {
    	super.onConfigurationChanged(newConfig);
    	getWindow().setFormat(PixelFormat.RGBA_8888);
    	getWindow().addFlags(WindowManager.LayoutParams.FLAG_DITHER);
    	setContentView(MainActivity.largeScreen()?
    		R.layout.stations_large : R.layout.stations);
    		
        TextView caption = (TextView)findViewById(R.id.caption);
        caption.setText(_group.name());

        EditText search = (EditText)findViewById(R.id.search);
        // redo the settings otherwise erased by re-layout during rotation
        search.setHint(Localization.getString("LABEL_FIND"));
		search.addTextChangedListener(this);
		search.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
		// The new search box starts out visible, so it is hidden again when nothing has been
		// loaded, matching what fillStations would show.
		search.setVisibility(_stationsA.getUnfilteredCount() > 0 ? View.VISIBLE : View.GONE);
		
		// The filter keeps the last prefix; setting it into the new box restores the search, and
		// setText fires onTextChanged, which applies the same filter again.
		CharSequence prefix = ((StationsAdapter.OurFilter)_stationsA.getFilter()).prefix();
		if (prefix != null) {
			search.setText(prefix);
		}

		getListView().setTextFilterEnabled(false);
		getListView().setVerticalFadingEdgeEnabled(false);
		getListView().setCacheColorHint(0);
	}

	public void afterTextChanged(Editable s) {        
    }

    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    public void onTextChanged(CharSequence s, int start, int before, int count) {
    	// Filtering is asynchronous; the list changes only when the filter publishes its results.
    	_stationsA.getFilter().filter(s);
    }
    
	@Override
	protected void onResume() {
		super.onResume();
		// A cancelled Timer cannot be scheduled again, so each resume makes a new one. With a
		// delay of 0, the tick at t=0 only raises the count to 1, so the first retry comes at the
		// 12th tick, 55 s after resume, and then every 60 s.
		_timer = new Timer();
		_timerCount = 0;
		_timer.scheduleAtFixedRate(
			new TimerTask() { public void run() { _timerHandler.sendEmptyMessage(0); } },
			0,
			TIMER_RATE);
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (_timer != null) {
			_timer.cancel();
			_timer = null;
		}
	}

	@Override
	protected void onStop() {
		if (_timer != null) {
			_timer.cancel();
			_timer = null;
		}
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		// Clearing the static reference keeps reportStations from refreshing a destroyed activity.
		_theActivity = null;
		super.onDestroy();
	}

	public static void reportStations() {
		if (_theActivity != null) {
			_theActivity.refresh();
		}
	}
	
	/**
	 * Reloads only while the adapter shows no rows; getCount is the filtered count, so an empty
	 * search result also leads here. The closing setText("") clears the search, which through
	 * onTextChanged filters with an empty prefix and shows every loaded station.
	 */
	private void fillStations() {
		EditText search = (EditText)findViewById(R.id.search);
		if (_stationsA.getCount() == 0) {
			TextView empty = (TextView)findViewById(android.R.id.empty);
			empty.setText("");
			
			// When no stations are known for the current playable setting, a forced refresh is
			// requested before the normal refresh reports its status.
			if (_group.nStations(_playableOnly) == 0) {
				_group.forceRefreshStations();
			}
			int r = _group.refreshStations();
			// -5 shows the error text, -4 to -2 the waiting text and -1 the retrieving text, each
			// with the search box hidden; every other value, zero and positive included, is
			// treated as loaded.
			switch (r) {
			case -5:
				
				search.setVisibility(View.GONE);
				
				empty.setText(Localization.getString("LABEL_ERROR_STATIONS"));
				break;
			case -4:
			case -3:
			case -2:
				
				search.setVisibility(View.GONE);
				
				empty.setText(Localization.getString("LABEL_WAITING_STATIONS"));
				break;
			case -1:
				
				search.setVisibility(View.GONE);
				
				empty.setText(Localization.getString("ANDROID_RETRIEVING"));
				break;
			default:
				search.setVisibility(View.VISIBLE);
				
				empty.setText("");
				_stationsA.setStations(_group.stations(_playableOnly));
				break;
			}
		}
		search.setText("");
	}

	public void refresh() {
		fillStations();
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		// A tap asks for confirmation first, while the context menu item adds the station
		// directly.
		tryToAddToMyStations(position, true);
	}

	private void onMenuitemAdd(int position) {
		tryToAddToMyStations(position, false);
	}
	
	private void tryToAddToMyStations(final int fposition, boolean requestConfirmation) {
		// The position is checked against the filtered count because getStation indexes the
		// filtered array.
		if (fposition >= 0 && fposition < _stationsA.getCount()) {
			Database.Station station = _stationsA.getStation(fposition);
			if (canSelect(station)) {
				if (requestConfirmation) {
					new AlertDialog.Builder(StationsActivity.this)
					.setTitle(station.name())
					.setMessage(
						station.name() + " - " +
						Localization.getString("MENU_ADD_TO_STATIONS") + "?"
					)
					.setPositiveButton(
						Localization.getString("BUTTON_YES"),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								// The Yes button calls back with confirmation off, so canSelect is
								// checked again before anything is saved.
								tryToAddToMyStations(fposition, false);
							}
						}
					)
					.setNegativeButton(
						Localization.getString("BUTTON_NO"),
						null
					)
					.show();
				}
				else {
					User user = Engine.theEngine().user();
					// The id is added and made current, the user is saved, and then the database
					// writes its XML with that user, all before the result is set and the activity
					// finishes.
					user.addStationId(station.id());
					user.setCurrentStation(station);
					user.saveToPersistentStore();
					Engine.theEngine().database().saveXmlToPersistentStore(user);

					setResult(RESULT_STATIONADDED);
					finish();
				}
			}
			else {
				// Also shown when the station at that position is null, since canSelect returns
				// false for null.
				Toast.makeText(StationsActivity.this,
					Localization.getString("LABEL_ALREADY_IN_LIST"),
					Toast.LENGTH_SHORT).show();
			}
		}
	}
	
	/**
	 * Scans the user's first nStationIds ids; for example, id 42 against stored ids {7, 42}
	 * returns false at the second entry.
	 */
	private boolean canSelect(Database.Station station) {
		if (station != null) {
			int id = station.id();
			User user = Engine.theEngine().user();
			for (int i = 0; i < user.nStationIds(); ++i) {
				if (id == user.stationIds()[i]) {
					return false;
				}
			}
			return true;
		}
		else {
			return false;
		}
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)menuInfo;
		int position = info.position;
		// Same bounds check as tryToAddToMyStations; a null station adds no item, which leaves the
		// menu empty.
		if (position >= 0 && position < _stationsA.getCount()) {
			Database.Station station = _stationsA.getStation(position);
			if (station != null) {
				menu.add(0, MENUITEM_ADD, 0, station.name() + " - " + Localization.getString("MENU_ADD_TO_STATIONS"));
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem mi) {
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)mi.getMenuInfo();
		int position = info.position;

		boolean processed = false;
		switch (mi.getItemId()) {
		case MENUITEM_ADD:
			onMenuitemAdd(position);
			processed = true;
			break;
		}
		// False for unknown ids, so normal menu processing continues for them.
		return processed;
	}

	private void timerTicked() {
		++_timerCount;
		if (_timerCount >= 12) {  // 60 seconds
			_timerCount = 0;
			
			if (_group != null) {
				// Counts all stations, not only playable ones, when deciding whether a retry is
				// needed.
				if (_group.nStations(false) == 0) {
					fillStations();
				}
			}
		}
	}

}
