/*
 * Shows the station groups held by the engine's database as a searchable list, in one of three
 * views: locations (type 0), genres (type 1) or all locations (type 2). fillStationGroups asks the
 * database to refresh, then either shows a status text in the list's empty view or loads the
 * matching groups into the adapter. The adapter's filter narrows the list to names with a word
 * that starts with the typed text. A timer posts to a main-thread handler every five seconds so
 * timerTicked can retry an empty list, and the static _theActivity lets reportLocations and
 * reportGenres refresh the live screen. Tapping a group opens StationsActivity, and a
 * station-added result from it is passed back to this screen's caller before the screen closes.
 */
package com.bralevio.rc.PKPWR;

import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Timer;
import java.util.TimerTask;

public class StationGroupsActivity extends ListActivity implements TextWatcher, View.OnClickListener
{
	/*
	 * Private data
	 */
	
	private static final int SUBACTIVITY_STATIONS	= 1;
	
	/**
	 * Context menu ids; Menu.FIRST is 1, so these are 1 to 4, and MENUITEM_OPEN at 11 stays clear
	 * of them.
	 */
	private static final int MENUITEM_LOCATIONS		= Menu.FIRST;
	private static final int MENUITEM_GENRES		= Menu.FIRST + 1;
	private static final int MENUITEM_PLAYABLE		= Menu.FIRST + 2;
	private static final int MENUITEM_ALL			= Menu.FIRST + 3;
	private static final int MENUITEM_OPEN			= 11;	
		
	/**
	 * The live instance, set at the end of onCreate and cleared in onDestroy, so the static report
	 * methods act only while a screen exists.
	 */
	private static StationGroupsActivity _theActivity = null;
	
	/**
	 * Current view: 0 locations, 1 genres, 2 all locations; it stays -1 until the first fill, so
	 * the first changeViewBy counts as a change and saves the type.
	 */
	private int _type;
	private StationGroupsAdapter _stationGroupsA;
	private Button _viewby;
	
	/**
	 * Set once a fill has been tried; timerTicked retries an empty list only after that.
	 */
	private boolean _triedToFillLocations;
	private boolean _triedToFillGenres;
	
	/**
	 * Fires on its own thread and only posts to _timerHandler, which is created on the main
	 * thread, so timerTicked runs where views may be touched.
	 */
	private Timer _timer;
	private Handler _timerHandler;
	/**
	 * Ticks since the last retry check; it is reset at 12, so at TIMER_RATE a retry check comes
	 * about once a minute.
	 */
	private int _timerCount;
	private static final int TIMER_RATE = 5000;	
	
	/*
	 * Public data
	 */
	
	public static final int RESULT_STATIONADDED = 1;
	
	/*
	 * Protected methods
	 */

	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		// The title feature has to be requested before the content view is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE); 
		super.onCreate(savedInstanceState);
		
        getWindow().setFormat(PixelFormat.RGBA_8888);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DITHER);
		
		// The layout is chosen by screen size; both layouts must supply the search, viewby and
		// caption views and the list's empty view, which are looked up by id.
		setContentView(MainActivity.largeScreen() ? R.layout.stationgroups_large
												  : R.layout.stationgroups);
		
		_type = -1;
		_triedToFillLocations = false;
		_triedToFillGenres = false;
		
		EditText text = (EditText)findViewById(R.id.search);
		text.setHint(Localization.getString("LABEL_FIND"));
		text.addTextChangedListener(this);
		text.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
		
		getListView().setTextFilterEnabled(false);
		
		getListView().setVerticalFadingEdgeEnabled(false);
		// A cache colour hint of 0 (transparent) keeps the list's scroll cache from painting a
		// solid background over the layout.
		getListView().setCacheColorHint(0);
		
		registerForContextMenu(getListView());		
		
		_stationGroupsA = new StationGroupsAdapter(this);
		setListAdapter(_stationGroupsA);
				
		_viewby = (Button)findViewById(R.id.viewby);
		_viewby.setText("");
		_viewby.setOnClickListener(this);
				
		// Restores the last saved view; if reading it throws, view 0 is used, and a negative value
		// is clamped to 0.
		int type = 0;
		
		try
		{
			type = Engine.theEngine().user().lastViewStationsType();
		}
		catch (Exception e)
		{
		}
		
		if (type < 0)
			type = 0;
		
		// Runs the first fill, which also persists the type because _type is still -1.
		changeViewBy(type);
		
		_theActivity = this;
		
		// onResume, which follows onCreate, cancels this timer and starts a fresh one, so the
		// counter restarts there.
		_timer = new Timer();
		_timerCount = 0;
		_timerHandler = new Handler() 
		{
			public void handleMessage(Message msg) 
			{
				timerTicked();
			}
		};
		
		// With a delay of 0 the first tick comes at once, but timerTicked ignores ticks until the
		// counter reaches 12.
		_timer.scheduleAtFixedRate(new TimerTask() 
		{
			@Override
			public void run() 
			{
				_timerHandler.sendEmptyMessage(0);
			}

		},
		0,
		TIMER_RATE);		
	}
	
	@Override  
	public void onConfigurationChanged(Configuration newConfig) 
	{  
	    super.onConfigurationChanged(newConfig); 
	    
	    getWindow().setFormat(PixelFormat.RGBA_8888);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DITHER);
		
		setContentView(MainActivity.largeScreen() ? R.layout.stationgroups_large
												  : R.layout.stationgroups);
		// The new views get the menu, the button's listener and its label (refresh) again.
		registerForContextMenu(getListView());
		_viewby = (Button)findViewById(R.id.viewby);
		_viewby.setOnClickListener(this);
		// refresh clears the new search box before its listener is attached below, so the filter
		// keeps its old prefix; setting that prefix back further down re-runs the filter on the
		// new views.
		refresh();
		
		String caption;
		
		if (_type == 0)
			caption = Localization.getString("LABEL_LOCATIONS");
		else if (_type == 1)
			caption = Localization.getString("LABEL_GENRES");
		else
			caption = Localization.getString("LABEL_LOCATIONS") + " (" + Localization.getString("LABEL_ALL_STATIONS") + ")";
	    
		TextView title = (TextView)findViewById(R.id.caption);
    	
        title.setText(caption);
	    
	    EditText text = (EditText)findViewById(R.id.search);
		text.setHint(Localization.getString("LABEL_FIND"));
		text.addTextChangedListener(this);
		text.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
		
		// The search box is shown only when the unfiltered list holds groups.
		text.setVisibility(_stationGroupsA.getUnfilteredCount() > 0 ? View.VISIBLE : View.GONE);
		
		StationGroupsAdapter.OurFilter filter = (StationGroupsAdapter.OurFilter)_stationGroupsA.getFilter();
		// The last prefix the filter ran with, or null if it never ran.
		CharSequence prefix = filter.prefix();
		
		if (prefix != null)
			text.setText(prefix);
		
		getListView().setTextFilterEnabled(false);
		
		getListView().setVerticalFadingEdgeEnabled(false);
		getListView().setCacheColorHint(0);
	} 
	
	@Override
    protected void onResume()
    {
    	super.onResume();
    	
		// Replaces any running timer so only one posts ticks; onPause and onStop cancel it and set
		// it to null.
		if (_timer != null)
			_timer.cancel();
		
		_timer = new Timer();
		_timerCount = 0;
		_timerHandler = new Handler() 
		{
			public void handleMessage(Message msg) 
			{
				timerTicked();
			}
		};

		_timer.scheduleAtFixedRate(new TimerTask() 
		{
			@Override
			public void run() 
			{
				_timerHandler.sendEmptyMessage(0);
			}
		},
				0,
				TIMER_RATE);    	
    }
	
	@Override
	public void afterTextChanged(Editable arg0)
	{
	}

	@Override
	public void beforeTextChanged(CharSequence arg0, int arg1, int arg2,
			int arg3) 
	{
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) 
	{
	    // Each edit re-runs the adapter filter with the whole box text; an empty text restores the
	    // full list.
	    _stationGroupsA.getFilter().filter(s);
	}
	
	@Override
    protected void onPause()
    {
		super.onPause();	
		
		if (_timer != null)
		{
			_timer.cancel();		
			_timer = null;
		}
    }
	
	@Override
	protected void onStop() 
	{
		if (_timer != null)
		{
			_timer.cancel();		
			_timer = null;
		}
		
		super.onStop();
	}	
	
	@Override
	protected void onDestroy()
	{
		if (_theActivity != null)
		{
			_theActivity = null;
		}
		
		super.onDestroy();
	}
	
	/*
	 * Public methods
	 */
	
	public static void reportLocations()
	{
		// Locations feed views 0 and 2 (and -1 before the first fill), so any view but genres is
		// refreshed; genres feed only view 1.
		if (_theActivity != null && _theActivity._type != 1)
			_theActivity.refresh();
	}
	
	public static void reportGenres()
	{
		if (_theActivity != null && _theActivity._type == 1)
			_theActivity.refresh();
	}
	
	/*
	 * Private methods
	 */
	
	private void refresh()
	{		
		// Same type as shown, so fillStationGroups re-queries the database but keeps a non-empty
		// list as it is.
		fillStationGroups(_type);						
	}
	
	private void changeViewBy(int newType)
	{
		// Sets the button from the list still shown, before the fill; fillStationGroups sets it
		// again from the new list.
		if (_stationGroupsA.getCount() > 0)
		{
			if (newType == 0)
			{
				// The button offers the other view: from locations it offers genres, from genres
				// or all locations it offers locations, matching what onClick does.
				_viewby.setCompoundDrawablesWithIntrinsicBounds
			    (
			    	getResources().getDrawable(MainActivity.largeScreen() ? R.drawable.viewbygenres_large : R.drawable.viewbygenres), null, null, null
			    );
				
				_viewby.setText(Localization.getString("MENU_VIEW_BY_GENRES"));
			}
			else
			{	
				_viewby.setCompoundDrawablesWithIntrinsicBounds
			    (
			    	getResources().getDrawable(MainActivity.largeScreen() ? R.drawable.viewbylocation_large : R.drawable.viewbylocation), null, null, null
			    );
				
				_viewby.setText(Localization.getString("MENU_VIEW_BY_LOCATIONS"));				
			}
			
			_viewby.setVisibility(View.VISIBLE);			
		}
		else
			_viewby.setVisibility(View.GONE);
		
		// Only a real change of view is written to the user's persistent store.
		if (newType != _type)
		{
			Engine.theEngine().user().setLastViewStationsType(newType);
			Engine.theEngine().user().saveToPersistentStore();
		}
		
		fillStationGroups(newType);		
	}
	
	public void fillStationGroups(int newType)
	{
		String caption;
		
		if (newType == 0)
			caption = Localization.getString("LABEL_LOCATIONS");
		else if (newType == 1)
			caption = Localization.getString("LABEL_GENRES");
		else
			caption = Localization.getString("LABEL_LOCATIONS") + " (" + Localization.getString("LABEL_ALL_STATIONS") + ")";
    	
		TextView title = (TextView)findViewById(R.id.caption);
    	
        title.setText(caption);
		
    	EditText text = (EditText)findViewById(R.id.search);
    	
    	TextView empty = (TextView)findViewById(android.R.id.empty);
		empty.setText("");
		
		// With no locations held at all, a forced refresh is asked for first. Locations are
		// refreshed in every view, genres only in view 1, where the genre result then decides the
		// display.
		if(Engine.theEngine().database().nLocations(false)==0) Engine.theEngine().database().forceRefreshLocations();
		
		int result = Engine.theEngine().database().refreshLocations();
		_triedToFillLocations = true;
		
		if (newType == 1)
		{
			if(Engine.theEngine().database().nGenres()==0) Engine.theEngine().database().forceRefreshGenres();
			result = Engine.theEngine().database().refreshGenres();
			_triedToFillGenres = true;
		}
				
		// Negative results mean no usable data: -5 shows an error, -4 to -2 a waiting text, -1 a
		// retrieving text, and any other value loads the list. In the negative cases a switch to
		// another view empties the list, while a retry of the same view keeps what is shown.
		switch (result)
		{
		case -5:
			text.setVisibility(View.GONE);
			empty.setText(newType == 1 ? Localization.getString("LABEL_ERROR_GENRES") : Localization.getString("LABEL_ERROR_LOCATIONS"));
			if (_type != newType)
				_stationGroupsA.setStationGroups(new Database.StationGroup[0], 0);
			break;
		case -4:
		case -3:
		case -2:
			text.setVisibility(View.GONE);
			empty.setText(newType == 1 ? Localization.getString("LABEL_WAITING_GENRES") : Localization.getString("LABEL_WAITING_LOCATIONS"));
			if (_type != newType)
				_stationGroupsA.setStationGroups(new Database.StationGroup[0], 0);
			break;
		case -1:
			text.setVisibility(View.GONE);
			empty.setText(Localization.getString("ANDROID_RETRIEVING"));
			if (_type != newType)
				_stationGroupsA.setStationGroups(new Database.StationGroup[0], 0);
			break;
		default:
			// The list is reloaded only when the view changes or it is empty, so a refresh of a
			// filled view leaves it and its filter untouched.
			if (_type != newType || _stationGroupsA.getCount() == 0)
			{			
				text.setVisibility(View.VISIBLE);
				empty.setText("");
							
				switch (newType)
				{
				case 0:						
					// View 0 passes true to locations and nLocations, view 2 passes false;
					// openStationGroup sends the matching PlayableOnly value to the stations
					// screen.
					_stationGroupsA.setStationGroups(Engine.theEngine().database().locations(true), Engine.theEngine().database().nLocations(true));		
					break;
				case 1:
					_stationGroupsA.setStationGroups(Engine.theEngine().database().genres(), Engine.theEngine().database().nGenres());
					break;
				case 2:
					_stationGroupsA.setStationGroups(Engine.theEngine().database().locations(false), Engine.theEngine().database().nLocations(false));
					break;
				}			
			}
			break;
		}		
		
		getListView().requestFocus();
		
		// _type is updated only after the switch, since the branches above compare it with
		// newType.
		_type = newType;
		// Clearing the box fires onTextChanged with an empty text, which resets the filter to the
		// full list.
		text.setText("");
		
		if (_stationGroupsA.getCount() > 0)
		{
			if (_type == 0)
			{
				_viewby.setCompoundDrawablesWithIntrinsicBounds
			    (
			    	getResources().getDrawable(MainActivity.largeScreen() ? R.drawable.viewbygenres_large : R.drawable.viewbygenres), null, null, null
			    );
				
				_viewby.setText(Localization.getString("MENU_VIEW_BY_GENRES"));
			}
			else
			{	
				_viewby.setCompoundDrawablesWithIntrinsicBounds
			    (
			    	getResources().getDrawable(MainActivity.largeScreen() ? R.drawable.viewbylocation_large : R.drawable.viewbylocation), null, null, null
			    );
				
				_viewby.setText(Localization.getString("MENU_VIEW_BY_LOCATIONS"));				
			}
			
			// Both min-width setters are called, the View one and the TextView one; 260 is in
			// pixels.
			_viewby.setMinimumWidth(260);
			_viewby.setMinWidth(260);
			_viewby.setVisibility(View.VISIBLE);			
		}
		else
			_viewby.setVisibility(View.GONE);		
	}
	
	@Override
	public void onListItemClick(ListView l, View v, int position, long id) 
	{
		openStationGroup(position);
	}
	
	private void onMenuitemLocations()
	{		
		changeViewBy(0);		
	}
	
	private void onMenuitemGenres()
	{		
		changeViewBy(1);		
	}
	
	private void onMenuitemAll()
	{
		changeViewBy(2);
	}
	
	private void onMenuitemPlayable()
	{
		changeViewBy(0);
	}
	
	private void onMenuitemOpen(int position)
	{
		openStationGroup(position);
	}	
	
	private void openStationGroup(int position)
	{
		// position indexes the filtered list, so it is checked against the filtered count.
		if (position >= 0 && position < _stationGroupsA.getCount())
		{
	        Database.StationGroup stationGroup = _stationGroupsA.getStationGroup(position);
	        
	        if (stationGroup == null)
				return;				
			
	    	Intent intent = new Intent(this, StationsActivity.class);
	    	
	    	intent.putExtra("Id", stationGroup.id());
	    	intent.putExtra("IsLocation", stationGroup instanceof Database.Location);
	    	// Only the all-locations view (2) asks StationsActivity for every station.
	    	intent.putExtra("PlayableOnly", _type != 2);
	    	startActivityForResult(intent, SUBACTIVITY_STATIONS);
		}		
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		if (requestCode == SUBACTIVITY_STATIONS)
		{
			// A station was added below: pass the same result to this screen's caller and close,
			// so the user returns past both lists.
			if (resultCode == RESULT_STATIONADDED)
			{
				setResult(RESULT_STATIONADDED);
				finish();
			}
		} 
	}
	
	@Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) 
	{
        super.onCreateContextMenu(menu, v, menuInfo);
        
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;        
        int position = info.position;
        
        if (position >= 0 && position < _stationGroupsA.getCount())
        {        
	        Database.StationGroup stationGroup = _stationGroupsA.getStationGroup(position);
	        
	        if (stationGroup == null)
				return;
	        
	        menu.add(0, MENUITEM_OPEN, 0, Localization.getString("MENU_OPEN") + " " + stationGroup.name());
	        	
	        // The menu offers the views other than the current one; from view 2, the playable item
	        // returns to view 0.
	        if (_type == 0)
	        {
	        	menu.add(0, MENUITEM_GENRES, 0, Localization.getString("MENU_VIEW_BY_GENRES"));
	        	menu.add(0, MENUITEM_ALL, 0, Localization.getString("MENU_SHOW_ALL"));
	        }else if (_type == 1)
	        {
        		menu.add(0, MENUITEM_LOCATIONS, 0, Localization.getString("MENU_VIEW_BY_LOCATIONS"));
	        }
	        else
	        {
	        	menu.add(0, MENUITEM_GENRES, 0, Localization.getString("MENU_VIEW_BY_GENRES"));
	        	menu.add(0, MENUITEM_PLAYABLE, 0, Localization.getString("MENU_PLAYABLE_ONLY"));
	        }
        }
    }
	
	@Override
    public boolean onContextItemSelected(MenuItem item) 
	{
        // position is used only by MENUITEM_OPEN; the view items ignore it.
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        boolean handled;
        int position = info.position;
        
        switch (item.getItemId()) 
        {
	        case MENUITEM_LOCATIONS:        			
        		onMenuitemLocations();
	            handled = true;
	            break;
	            
	        case MENUITEM_GENRES:        			
        		onMenuitemGenres();
	            handled = true;
	            break;
        		
        	case MENUITEM_PLAYABLE:        			
        		onMenuitemPlayable();
	            handled = true;
	            break;	 
	            
        	case MENUITEM_ALL:        			
        		onMenuitemAll();
	            handled = true;
	            break;

            case MENUITEM_OPEN:
            	onMenuitemOpen(position);
                handled = true;
                break;

            default:
                handled = false;
                break;
        } 
        
        return handled;
    }
	
	/**
	 * Runs on the main thread. Every 12th tick, about once a minute at 5 s per tick, it refills
	 * the current view if its source list is still empty and a fill was tried.
	 */
	private void timerTicked()
	{
		_timerCount++;
		
		// Retry an empty list only every 12 ticks
		if (_timerCount < 12)
			return;
		
		_timerCount = 0;
		
		if (_type != 1)
		{
			if (Engine.theEngine().database().nLocations(false) == 0 && _triedToFillLocations)
				fillStationGroups(_type);
		}
		else
		{
			if (Engine.theEngine().database().nGenres() == 0 && _triedToFillGenres)
				fillStationGroups(_type);
		}
	}

	@Override
	public void onClick(View v)
	{
		// From locations the button switches to genres; from genres or all locations it switches
		// to locations.
		if (v.equals(_viewby))
		{
			if (_type == 0)
				onMenuitemGenres();
			else
				onMenuitemLocations();
		}		
	}
	
	/*
	 * Private classes
	 */
	
	private static class StationGroupsAdapter extends BaseAdapter implements Filterable 
	{
		/*
		 * Private data
		 */

		private Database.StationGroup[] _stationGroups;
		/**
		 * The arrays may be longer than their used counts; only the first n entries are read.
		 */
		private int _nStationGroups;
		
		/**
		 * _filtered is what getCount, getStationGroup and getView use; it starts as the full array
		 * and is replaced by each filter run.
		 */
		private Database.StationGroup[] _filtered;
		private int _nFiltered;
		
		private OurFilter _filter;
		private Context _context;
		
	    /*
	     * Public methods
	     */

	    public StationGroupsAdapter(Context context) 
	    {
	    	_context = context;
	    	_stationGroups = new Database.StationGroup[0];
	    	_nStationGroups = 0;
	    	
	    	_filter = new OurFilter();
	    	
	    	_filtered = new Database.StationGroup[0];
	    	_nFiltered = 0;
	    }
	    
	    /**
	     * Synchronized with performFiltering, which reads the array and count together on the
	     * filter's worker thread; a new list also resets the filtered view to the full list.
	     */
	    public synchronized void setStationGroups(Database.StationGroup[] stationGroups, int nStationGroups) 
	    {
	        _stationGroups = stationGroups;
	        _nStationGroups = nStationGroups;
	        
	        _filtered = _stationGroups;
	        _nFiltered = nStationGroups;
	        
	        notifyDataSetChanged();
	    }

	    @Override
	    public Filter getFilter()
	    {
		    return _filter;
	    }
	    
	    @Override
	    public int getCount() 
	    {
	        return _nFiltered;
	    }
	    
	    public int getUnfilteredCount()
	    {
	    	return _nStationGroups;
	    }

	    @Override
	    public Object getItem(int position) 
	    {
	        // Returns the boxed position, not the group; callers use getStationGroup instead.
	        return position;
	    }

	    public Database.StationGroup getStationGroup(int position)
	    {
	    	return _filtered[position];
	    }
	    
	    @Override
	    public long getItemId(int position) 
	    {
	        return position;
	    }
	    
		@Override
		public View getView(int position, View convertView, ViewGroup parent) 
		{
		    View v = convertView;
		    
		    if (v == null) 
		    {
		        LayoutInflater vi = (LayoutInflater)_context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		        v = vi.inflate(R.layout.stationgrouplistrow, null);
		    }
	
		    TextView group = (TextView)v.findViewById(R.id.line);
		    // The text is capped at the parent width less 100 pixels and cut to one line with a
		    // trailing ellipsis.
		    group.setMaxWidth(parent.getWidth() - 100);
		    group.setSingleLine();
		    group.setHorizontallyScrolling(false);
		    group.setEllipsize(TextUtils.TruncateAt.END);
		    group.setText(_filtered[position].name());
		    
		    return v;
		}
		
		/*
		 * Private classes
		 */
		
		private class OurFilter extends Filter 
		{
			/*
			 * Private data
			 */
			
			private CharSequence _prefix;
			
		    /*
		     * Public methods
		     */
			
			public CharSequence prefix()
			{
				return _prefix;
			}

		    @Override
		    protected FilterResults performFiltering(CharSequence prefix) 
		    {
		    	// Recorded here on the worker thread and again in publishResults, so prefix() can
		    	// hand it back after a configuration change.
		    	_prefix = prefix;
		    	
		        FilterResults results = new FilterResults();
		        String lcPrefix = (prefix == null ? null : prefix.toString().toLowerCase());
		        
		        // A null or empty prefix yields the full array itself rather than a copy.
		        if (lcPrefix == null || lcPrefix.length() <= 0) 
		        {
		        	synchronized (StationGroupsAdapter.this) 
		        	{
		        		results.values = _stationGroups;
		        		results.count = _nStationGroups;
		        	}
		        }
		        else
		        {
		        	synchronized (StationGroupsAdapter.this) 
		        	{
		        		// Sized for the worst case; results.count says how many entries are
		        		// filled.
		        		Database.StationGroup[] filteredStationGroups = new Database.StationGroup[_nStationGroups];
		        		int nFiltered = 0;
		        		
		        		for (int i = 0; i < _nStationGroups; i++) 
				        {
				            if (matches(lcPrefix, _stationGroups[i].name())) 
				            	filteredStationGroups[nFiltered++] = _stationGroups[i];
				        }
			        	
		        		results.values = filteredStationGroups;
		        		results.count = nFiltered;
		        	}
		        }
			        
		        return results;
		    }

		    @Override
		    protected void publishResults(CharSequence prefix, FilterResults results) 
		    {
		    	_prefix = prefix;
		    	
		    	// Runs on the main thread; both branches of performFiltering put a StationGroup
		    	// array in results.values, so the cast holds.
		    	_filtered = (Database.StationGroup[])results.values;
		    	_nFiltered = results.count;
		        
		        notifyDataSetChanged();
		    }
		    
		    /*
		     * Private methods
		     */
		    
			// True if any word of the string starts with the lowercase prefix
			private boolean matches(String prefix, String string)
			{
				if (prefix == null)
					return true;
				
				if (string == null)
					return false;
				
				// Tries each word start, meaning index 0 or any index after a space. Example:
				// prefix "ro" against "New Rock" fails at index 0 ('n') and matches at index 4.
				for (int sp = 0; sp < string.length(); sp++)
				{
					if (sp != 0 && string.charAt(sp - 1) != ' ')
						continue;
					
					boolean matches = true;
					
					for (int pp = 0; pp < prefix.length(); pp++)
					{
						// The prefix runs past the end; any later word start is shorter still, so
						// no match is possible.
						if (sp + pp >= string.length())
							return false;
						
						// Only the string side is lowercased here; performFiltering already
						// lowercased the prefix with String.toLowerCase.
						char sc = Character.toLowerCase(string.charAt(sp + pp));
						
						if (sc != prefix.charAt(pp))
						{
							matches = false;
							// Pushing pp to the end leaves the inner loop at the first mismatch.
							pp = prefix.length();
						}
					}
					
					if (matches)
						return true;
				}

				return false;
			}
		}
	}
}
