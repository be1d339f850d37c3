/*
 * Lists the user's saved stations in the order of the user's station ids. The user can switch to
 * one, remove one, add one through GenericListActivity, or browse groups through
 * StationGroupsActivity. Tapping a row or choosing the switch item makes that station current,
 * saves the user and the database XML, and finishes with result 0. Removing a station, or a
 * RESULT_STATIONADDED result, reloads the list through fillStations. Adapter positions map one to
 * one to indices in the user's station id list.
 */
package com.bralevio.rc.PKPWR;

import android.app.ListActivity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

public class MyStationsActivity extends ListActivity implements View.OnClickListener {

	// ************************************************************
	// Our constants
	// ************************************************************
	
	private static final int MENUITEM_ADD				= 1;
	private static final int MENUITEM_VIEWBY			= 2;
	private static final int MENUITEM_SWITCHTO			= 11;
	private static final int MENUITEM_REMOVE			= 12;

	private static final int SUBACTIVITY_GENERICLIST	= 1;
	
	// ************************************************************
	// Our variables
	// ************************************************************
	
	private StationsAdapter _stationsA;

	private Button _add;
	
	// ************************************************************
	// Various overrides
	// ************************************************************
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
	    // requestWindowFeature has to come before the content is set, which is why it precedes
	    // super.onCreate and setContentView.
	    requestWindowFeature(Window.FEATURE_NO_TITLE);
	    super.onCreate(savedInstanceState);
	    getWindow().setFormat(PixelFormat.RGBA_8888);
	    getWindow().addFlags(WindowManager.
	                    LayoutParams.FLAG_DITHER);

	    // largeScreen picks a separate layout; both layouts must contain the caption, empty, add
	    // and list views used below.
	    setContentView( MainActivity.largeScreen() ? R.layout.mystations_large : R.layout.mystations );

		((TextView)findViewById(R.id.caption)).setText(Localization.getString("LABEL_MY_STATIONS"));
		((TextView)findViewById(android.R.id.empty)).setText("*** "+Localization.getString("ANDROID_NO_STATIONS")+" ***");

        getListView().setTextFilterEnabled(false);
        getListView().setVerticalFadingEdgeEnabled(false);
        getListView().setCacheColorHint(Color.TRANSPARENT);
        registerForContextMenu (getListView());
        
        _stationsA = new StationsAdapter(this);
        setListAdapter(_stationsA);

        _add = (Button)findViewById(R.id.add);
        _add.setText(Localization.getString("MENU_ADD_STATION"));
        _add.setOnClickListener(this);
       
        fillStations();
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
	    super.onConfigurationChanged(newConfig);
	    getWindow().setFormat(PixelFormat.RGBA_8888);
	    getWindow().addFlags(WindowManager.
	                    LayoutParams.FLAG_DITHER);

	    setContentView( MainActivity.largeScreen() ? R.layout.mystations_large : R.layout.mystations );

		((TextView)findViewById(R.id.caption)).setText(Localization.getString("LABEL_MY_STATIONS"));
		((TextView)findViewById(android.R.id.empty)).setText("*** "+Localization.getString("ANDROID_NO_STATIONS")+" ***");

        getListView().setTextFilterEnabled(false);
        getListView().setVerticalFadingEdgeEnabled(false);
        getListView().setCacheColorHint(Color.TRANSPARENT);
        registerForContextMenu (getListView());

        _add = (Button)findViewById(R.id.add);
        _add.setText(Localization.getString("MENU_ADD_STATION"));
        _add.setOnClickListener(this);
	}

    /**
     * Row i is the database station for the user's i-th station id. Any exception leaves the
     * adapter as it was. The selection moves to the current station when its index is 0 or more.
     */
    private void fillStations() {
        try {
	        User user = Engine.theEngine().user();
	        Database.Station[] stations = new Database.Station[user.nStationIds()];
	        for ( int i=0; i<user.nStationIds(); i++ )
	        	stations[i] = Engine.theEngine().database().station(user.stationIds()[i]);
	        _stationsA.setStations(stations);
	        
	        if ( user.currentStationIndex() >= 0 )
	        	getListView().setSelection(user.currentStationIndex());
        } catch(Exception e) {
        }
    }
    
    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
    	onMenuitemSwitchto(position);
    }
    
    @Override
	public boolean onCreateOptionsMenu(Menu menu) {
        // Adding is reached through the Add button; browsing by location or genre through this item.
        menu.add(0, MENUITEM_VIEWBY, 0, Localization.getString("MENU_VIEW_BY_LOCATIONS"));
        return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean ret = false;
		switch(item.getItemId()) {
    	case MENUITEM_ADD:
    		onMenuitemAdd();
    		ret = true;
    		break;
    	case MENUITEM_VIEWBY:
    		// Browsing groups uses the same request code as adding, so a RESULT_STATIONADDED
    		// coming back from it also reloads the list.
    		startActivityForResult(new Intent(this, StationGroupsActivity.class), SUBACTIVITY_GENERICLIST);
    		ret = true;
    		break;
		}
		return ret;
	}
	
	private void onMenuitemAdd() {
        try {
		    Intent intent = new Intent(this, GenericListActivity.class);
	        // The add flow starts from the database's add-station list root, passed by its id; any
	        // failure starts nothing.
	        intent.putExtra("Id", Engine.theEngine().database().addStationGenericListRoot().id());
		    startActivityForResult(intent, SUBACTIVITY_GENERICLIST);
        } catch(Exception e) {
        }
	}
	
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only RESULT_STATIONADDED from the add screen reloads the list.
        if (requestCode == SUBACTIVITY_GENERICLIST && resultCode == GenericListActivity.RESULT_STATIONADDED) {
        	fillStations();
        }
    }

    @Override
    public void onCreateContextMenu (ContextMenu  menu, View v, ContextMenuInfo  menuInfo) {
    	super.onCreateContextMenu(menu, v, menuInfo);
    	
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)menuInfo;
        int pos = info.position;
        // Items are offered only for a valid position with a station present, and their labels
        // include the station name.
        if ( pos >= 0 && pos < _stationsA.getCount() ) {
	        Database.Station station = _stationsA.getStation(pos);
	        if ( station != null ) { 
		        menu.add(0, MENUITEM_SWITCHTO, 0, Localization.getString("ANDROID_SWITCH_TO")+" "+station.name());
		        menu.add(0, MENUITEM_REMOVE, 0, Localization.getString("LABEL_REMOVE")+" "+station.name());
	        }
        }
    }
    
    @Override
    public boolean onContextItemSelected(MenuItem item) {
    	AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();
    	int pos = info.position;
    	boolean ret = false;
    	switch(item.getItemId()) {
        case MENUITEM_SWITCHTO:
        	onMenuitemSwitchto(pos);
            ret = true;
        	break;
        case MENUITEM_REMOVE:
        	onMenuitemRemove(pos);
            ret = true;
        	break;
        }
    	return ret;
    }

    /**
     * The station id is checked against the user's list before switching, so a station missing
     * from it changes nothing. A match saves the user, then the database XML with the user, and
     * finishes with result 0 for the caller.
     */
    private void onMenuitemSwitchto(int pos) {
        if ( pos >=0 && pos < _stationsA.getCount() ) {
            Database.Station station = _stationsA.getStation(pos);
	        if ( station != null ) {
	        	int id = station.id();
		        User user = Engine.theEngine().user();
		        int[] ids = user.stationIds();
	        	for ( int i=0; i<user.nStationIds(); i++ ) {
	        		if ( ids[i] == id ) {
	    		        user.setCurrentStation(station);
	    		        user.saveToPersistentStore();
	    		        Engine.theEngine().database().saveXmlToPersistentStore(user);
	    		        setResult(0);
	    		        finish();
	        		}
	        	}
	        }
        }
    }

    private void onMenuitemRemove(int pos) {
        if ( pos >= 0 && pos < _stationsA.getCount() ) {
            Database.Station station = _stationsA.getStation(pos);
	        if ( station != null ) {
	        	int id = station.id();
		        User user = Engine.theEngine().user();
		        int[] ids = user.stationIds();
	        	for ( int i=0; i<user.nStationIds(); i++ ) {
	        		if ( ids[i] == id ) {
		        		// Removal uses the index i of the matching id; the return ends the loop
		        		// right away because the id list has changed, and fillStations redraws
		        		// from the saved state.
		        		user.removeStation(i);
		        		user.saveToPersistentStore();
		        		Engine.theEngine().database().saveXmlToPersistentStore(user);
	        			fillStations();
	        			return;
	        		}
	        	}
	        }
        }
    }

	/**
	 * Only the Add button is registered with this listener.
	 */
	public void onClick(View v) {
		if ( v.equals(_add) ) {
			onMenuitemAdd();
		}
	}
	
}
