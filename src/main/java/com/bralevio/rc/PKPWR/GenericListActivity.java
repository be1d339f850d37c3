/*
 * Shows one database list, either a browse list or the add-station root whose box runs searches,
 * and hands taps to each item's onAction. onCreate resolves the list from the Id extra, sets the
 * box up as a filter box, a search box or hidden, starts a tick timer and refreshes;
 * fillGenericList turns the list's refresh code into a status message or rows in
 * GenericListAdapter. Typing at the root swaps _list for search results, while elsewhere it drives
 * the adapter's filter. Other code refreshes the screen in front through reportGenericList.
 */
package com.bralevio.rc.PKPWR;

import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.os.Message;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Timer;
import java.util.TimerTask;

public class GenericListActivity extends ListActivity implements TextWatcher
{
	/**
	 * Request code for child screens; a child that returns RESULT_STATIONADDED makes this screen
	 * pass that result up to its own caller and close.
	 */
	public static final int SUBACTIVITY = 1;
	public static final int RESULT_STATIONADDED = 1;
	
    private static final int TIMER_RATE = 5000;

    /**
     * The screen in front, for the static reportGenericList. Each resume takes it back, and the
     * screen that holds it clears it in onDestroy.
     */
    private static GenericListActivity _theActivity = null;
	/**
	 * The list on screen; at the root it is swapped for search results and back, while _atRoot
	 * keeps the value set in onCreate.
	 */
	private Database.GenericList _list;
	private GenericListAdapter _genericListA;
	/**
	 * True only when the Id extra resolved to the very root object, compared by identity.
	 */
	private boolean _atRoot;
	private Timer _timer;
	private int _timerCount;
	private android.os.Handler _timerHandler;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
	    requestWindowFeature(Window.FEATURE_NO_TITLE);

		super.onCreate(savedInstanceState);
		
	    getWindow().setFormat(PixelFormat.RGBA_8888);
	    getWindow().addFlags(WindowManager.LayoutParams.FLAG_DITHER);
	    setContentView(MainActivity.largeScreen() ? R.layout.genericlist_large : R.layout.genericlist);
	    getListView().setTextFilterEnabled(false);	//we'll handle it
	    getListView().setVerticalFadingEdgeEnabled(false);
	    getListView().setCacheColorHint(0);
	    registerForContextMenu(getListView());
	    
	    _genericListA = new GenericListAdapter(this);
	    setListAdapter(_genericListA);
	    	    
		_theActivity = this;

		// A missing extras bundle or Id, or a lookup returning null, lands in the catch: _list
		// stays null, the box is hidden and fillGenericList shows nothing.
		try {
			_list = Engine.theEngine().database().genericList(getIntent().getExtras().getString("Id"));
			_atRoot = (_list == Engine.theEngine().database().addStationGenericListRoot());
			((TextView)findViewById(R.id.caption)).setText(_list.text());
		}
		catch (Exception e) {
			_list = null;
			_atRoot = false;
		}

		EditText ed = (EditText)findViewById(R.id.search);

		// Three modes: a filter box when the list has items and allows finding, a search box at
		// the root, otherwise no box.
		if(_list != null
				&& _list.items() != null && _list.items().length > 0
				&& _list.findEnabled()) {
			ed.setVisibility(View.VISIBLE);
			ed.setHint(Localization.getString("LABEL_FIND"));
			ed.addTextChangedListener(this);
		    ed.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
		} else {
			if(_atRoot) {
				ed.setVisibility(View.VISIBLE);
				ed.setHint(Localization.getString("ANDROID_SEARCH"));
				ed.addTextChangedListener(this);
			    ed.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
			}
			else {
				ed.setVisibility(View.GONE);
			}
		}

		_timer = new Timer();
		_timerCount = 0;
		// The Handler is built on the UI thread, so ticks posted from the Timer thread run
		// timerTicked there.
		_timerHandler = new android.os.Handler() {
			public void handleMessage(Message msg) {
				timerTicked();
			}
		};
		_timer.scheduleAtFixedRate(new TimerTask() {
			public void run() {
				_timerHandler.sendEmptyMessage(0);
			}
		}, 0, TIMER_RATE);

		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		refresh();
	}

	/**
	 * Runs in place of a restart when the activity handles configuration changes itself; the
	 * layout is rebuilt for the current screen size, so caption, box mode and list settings are
	 * applied again to the new views.
	 */
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

	    getWindow().setFormat(PixelFormat.RGBA_8888);
	    getWindow().addFlags(WindowManager.LayoutParams.FLAG_DITHER);
	    setContentView(MainActivity.largeScreen() ? R.layout.genericlist_large : R.layout.genericlist);
		if(_list != null) {
			((TextView)findViewById(R.id.caption)).setText(_list.text());
		}
		EditText ed = (EditText)findViewById(R.id.search);
		
		if(_list != null
				&& _list.items() != null && _list.items().length > 0
				&& _list.findEnabled()) {
			ed.setVisibility(View.VISIBLE);
			ed.setHint(Localization.getString("LABEL_FIND"));
			ed.addTextChangedListener(this);
		    ed.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);

			// The filter keeps its last prefix, so the old filter text is put back into the new
			// box, which also runs the filter again through onTextChanged.
			CharSequence prefix = ((GenericListAdapter.OurFilter)_genericListA.getFilter()).prefix();
			if(prefix != null)
				ed.setText(prefix);
		} else {
			if(_atRoot) {
				ed.setVisibility(View.VISIBLE);
				ed.setHint(Localization.getString("ANDROID_SEARCH"));
				ed.addTextChangedListener(this);
			    ed.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
			}
			else {
				ed.setVisibility(View.GONE);
			}
		}

		getListView().setTextFilterEnabled(false);	//we'll handle it
		getListView().setVerticalFadingEdgeEnabled(false);
		getListView().setCacheColorHint(0);
	}

	@Override
	protected void onResume() {
		super.onResume();
		_theActivity = this;

		// A cancelled Timer cannot be rescheduled, so each resume builds a fresh one after onPause
		// or onStop cancelled the old one. The one onCreate started is cancelled here.
		if(_timer != null)
			_timer.cancel();
		_timer = new Timer();
		_timerCount = 0;
		_timerHandler = new android.os.Handler() {
			public void handleMessage(Message msg) {
				timerTicked();
			}
		};
		_timer.scheduleAtFixedRate(new TimerTask() {
			public void run() {
				_timerHandler.sendEmptyMessage(0);
			}
		}, 0, TIMER_RATE);
	}
	
	public void afterTextChanged(Editable s) {
	}

	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	/**
	 * At the root, three or more characters run a search and store it as the latest search, e.g.
	 * "roc"; one or two characters leave the list as it is; clearing the box returns to the root
	 * list once. Off the root each change goes to the adapter's filter.
	 */
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		if(_atRoot) {
			if(s.toString().length() >= 3) {
				_list = Engine
						.theEngine()
							.database()
								.getSearchResultList(s.toString());
				Engine
					.theEngine()
						.database()
							.setAddStationGenericListLatestSearch(_list);
				refresh();
			} else {
				if(s.toString().length() == 0) {
					if(_list != Engine.theEngine().database().addStationGenericListRoot()) {
						_list = Engine
									.theEngine()
										.database()
											.addStationGenericListRoot();
						refresh();
					}
				}
			}
		} else {
			_genericListA.getFilter().filter(s);
		}
	}

	@Override
	protected void onPause() {

		super.onPause();

        // Cancelled and dropped so no ticks arrive while paused; onResume starts a new one.
        if(_timer != null) {
		      _timer.cancel();
		      _timer = null;
        }
	}

	@Override
	protected void onStop() {

    	if(_timer != null) {
	          _timer.cancel();
	          _timer = null;
    	}

		super.onStop();
	}

	@Override
	protected void onDestroy() {
		// Clears the slot only while it still points here, so a newer screen that took it keeps
		// it.
		if(_theActivity == this)
			_theActivity = null;
		super.onDestroy();
	}

	/**
	 * Lets other code refresh the screen in front; does nothing when no screen is registered.
	 */
	public static void reportGenericList() {
		if(_theActivity != null) {
			_theActivity.refresh();
		}
	}
	
	private void refresh() {
        fillGenericList();
	}

	public void fillGenericList() {

		// The empty view is reset first; ListActivity shows it whenever the adapter has no rows.
		EditText searchBox = (EditText)findViewById(R.id.search);
		TextView tv = (TextView)findViewById(android.R.id.empty);
		tv.setText("");

	    if(_list != null) {
	        // -5 shows an error, -4 to -2 a waiting message and -1 a retrieving message, each with
	        // an empty list and the box hidden off the root; any other code shows the list's
	        // items.
	        int result = _list.refreshList(false);
	        switch(result) {
			case -5:
				if(!_atRoot) {
					searchBox.setVisibility(View.GONE);
				}
				tv.setText(Localization.getString("LABEL_ERROR_STATIONS"));
		        _genericListA.setItems(new Database.GenericItem[0]);
				break;
			case -4:
			case -3:
			case -2:
				if(!_atRoot) {
					searchBox.setVisibility(View.GONE);
				}
				tv.setText(Localization.getString("LABEL_WAITING_STATIONS"));
		        _genericListA.setItems(new Database.GenericItem[0]);
				break;
			case -1:
				if(!_atRoot) {
					searchBox.setVisibility(View.GONE);
				}
				tv.setText(Localization.getString("ANDROID_RETRIEVING"));
		        _genericListA.setItems(new Database.GenericItem[0]);
				break;
			default:
		        if(!_atRoot) {
		        	searchBox.setHint(Localization.getString("LABEL_FIND"));
		        	// Off the root the box is shown only for a non-empty list that allows finding;
		        	// an empty list gets the no-stations message and no box.
		        	if(_list.items() != null && _list.items().length != 0) {
		        		if(_list.findEnabled()) {
		        			searchBox.setVisibility(View.VISIBLE);
							// Removing before adding keeps this watcher registered once, however
							// often refresh runs.
							searchBox.removeTextChangedListener(this);
							searchBox.addTextChangedListener(this);
						}
		        		tv.setText("");
		        	} else {
		        		tv.setText(Localization.getString("ANDROID_NO_STATIONS"));
			        	searchBox.setVisibility(View.GONE);
		        	}
		        } else {
		        	// At the root the box stays visible even with no results, so the user can
		        	// search again.
		        	if(_list.items() == null || _list.items().length == 0) {
		        		tv.setText(Localization.getString("ANDROID_NO_STATIONS"));
		        	}
		        	searchBox.setVisibility(View.VISIBLE);
					searchBox.removeTextChangedListener(this);
					searchBox.addTextChangedListener(this);
		        }
		        _genericListA.setItems(_list.items());
	        }
	    	getListView().requestFocus();	//get off the edit box
	    	if(!_atRoot) {
	    		searchBox.setText("");
		    } else {
		    	if(!searchBox.hasFocus()) {
			    	// close keyboard:
			        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			        imm.hideSoftInputFromWindow(searchBox.getWindowToken(), 0);
		    	}
		    }
	    }
	}

	@Override
	public void onListItemClick(ListView l, View v,
			int position, long id) {
		openGenericList(position);
	}

	private void openGenericList(int position) {
		// Positions index the filtered rows, not the full array; positions out of range and null
		// items are ignored.
		if (position >= 0 && position < _genericListA.getCount()) {
			Database.GenericItem gi = _genericListA.getGenericItem(position);
			if(gi != null) {
				gi.onAction(this);
			}
		}
	}
	
	private void timerTicked() {
		_timerCount++;
		// 60/(5000/1000) is 12, so the count wraps to zero every 12 ticks, which is one minute at
		// the 5 second rate.
		if(_timerCount >= 60/(TIMER_RATE/1000)) {
			_timerCount = 0;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Passes the child's station-added result on to this screen's caller and closes, so a
		// chain of lists unwinds.
		if (requestCode == SUBACTIVITY) {
			if(resultCode == RESULT_STATIONADDED) {
		        setResult(RESULT_STATIONADDED);
		        finish();
			}
		}
	}

	/**
	 * Holds the full array in _items and the rows on show in _filtered; the adapter lock guards
	 * _items between setItems and the filter's worker thread.
	 */
	private static class GenericListAdapter extends BaseAdapter implements Filterable
	{
	    public GenericListAdapter(Context context) {
	        _context = context;
	        _items = new Database.GenericItem[0];
	        _filter = new OurFilter();
	        _filtered = new Database.GenericItem[0];
	    }

	    public synchronized void setItems(Database.GenericItem[] items) {
	    	_items = items;
	    	_filtered = _items;
	        notifyDataSetChanged();
	    }

	    public Filter getFilter() {
	    	return _filter;
	    }

	    public int getCount() {
	        return _filtered.length;
	    }

	    public int getUnfilteredCount() {
	    	return _items.length;
	    }

	    public Object getItem(int position) {
	        return position;
	    }
	    
	    public Database.GenericItem getGenericItem(int position) {
	        return _filtered[position];
	    }

	    public long getItemId(int position) {
	        return position;
	    }

	    public View getView(int position, View convertView, ViewGroup parent) {
	        LayoutInflater li = (LayoutInflater)_context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	        // Each row is inflated from the item's own layout and drawn by the item, so rows of
	        // different kinds can mix in one list.
	        View v = li.inflate(_filtered[position].listrowresource(), null);	//ignore convertView for now

	        _filtered[position].draw(v, parent);
	        
	    	return v;
	    }
	    
	    private class OurFilter extends Filter
	    {
	    	public CharSequence prefix() {
	    		return _prefix;
	    	}

	    	@Override
		    protected FilterResults performFiltering(CharSequence prefix) {
		    	_prefix = prefix;
	            FilterResults results = new FilterResults();
	            
	            String prefixString;
	            
	            if(prefix == null)
	            	prefixString = null;
	            else
	            	prefixString = prefix.toString().toLowerCase();

	            if (prefixString == null || prefixString.length() == 0) {
	                synchronized (GenericListAdapter.this) {
	                	results.values = _items;
	                	results.count = _items.length;
	                }
	            } else {
	                synchronized (GenericListAdapter.this) {
	                
	                    // Sized for the worst case with only the first count slots filled: 3
	                    // matches among 10 items leave 7 nulls, which publishResults doesn't copy.
	                    Database.GenericItem[] items = new Database.GenericItem[_items.length];
	                    int count = 0;
	                    
	                    for (int i = 0; i < _items.length; i++) {
	                        if(_items[i].match(prefixString))   {
	                            items[count++] = _items[i];
	                        }
	                    }
	                    
	                    results.values = items;
                        results.count = count;
	                }
	            }

	            return results;
	        }
	    	
	        @Override
	        protected void publishResults(CharSequence prefix, FilterResults results) {
		    	_prefix = prefix;
	            _filtered = new Database.GenericItem[results.count];
	        
	            for(int i = 0; i < results.count; i++) {
	                _filtered[i] = ((Database.GenericItem[])results.values)[i];
	            }

	            notifyDataSetChanged();
	          }
	        
	        /**
	         * Last prefix seen, read by onConfigurationChanged to refill the box.
	         */
	        private CharSequence _prefix;
	    }

	    private Context _context;
	    private Database.GenericItem[] _items;
	    private Database.GenericItem[] _filtered;
	    private OurFilter _filter;
	}
}
