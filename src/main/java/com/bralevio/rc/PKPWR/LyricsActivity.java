/*
 * Shows the lyrics of the song behind a detection as a scrolling list, and offers song and artist
 * info from the options menu. onCreate turns the detection id passed in the intent into a song
 * item, builds the list, and then calls fillFields, which loads the lyric lines into the adapter
 * and sets the note text. The static _theActivity reference lets reportLyrics and reportSongInfo,
 * called from elsewhere, reach the live screen. It is set at the end of onCreate and cleared in
 * onDestroy, so reports that arrive outside that window do nothing.
 */
package com.bralevio.rc.PKPWR;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

public class LyricsActivity extends Activity {

	// ************************************************************
	// Our variables
	// ************************************************************
	
	private static final int MENUITEM_SONGINFO		= 1;
	private static final int MENUITEM_ARTISTINFO	= 2;

	private static LyricsActivity _theActivity = null;
	
	/**
	 * Song item for the detection, or null when the intent has no extras or no detection is found;
	 * every menu and fill path checks it first.
	 */
	private Database.Item _song;
	private ListView _lyrics;
	private LyricsAdapter _lyricsA;
	private TextView _note;
	

	
	// ************************************************************
	// Various overrides
	// ************************************************************
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.lyrics);
	
        _song = null;
		Bundle extras = getIntent().getExtras();
		if ( extras != null ) {
			// getInt yields 0 when "DetectionId" is absent; the song and title are set only if the
			// lookup returns a detection.
			Database.Detection detection = Engine.theEngine().database().detection(extras.getInt("DetectionId"));
			if ( detection != null ) {
				_song = Engine.theEngine().database().item(Database.Item.SONG, detection.itemId());
				setTitle(detection.title()+" - "+detection.subtitle());		
			}
		}

        _lyrics = (ListView)findViewById(R.id.lyrics);
        _lyricsA = new LyricsAdapter(this);
        _lyrics.setAdapter(_lyricsA);
        // The scroll bar, dividers and fading edge are turned off, and a transparent cache colour
        // hint lets the window background show through while scrolling.
        _lyrics.setVerticalScrollBarEnabled(false);
        _lyrics.setDividerHeight(0);
        // The scroll listener re-renders the rows on each scroll, so the bold highlight moves with
        // the top of the list.
        _lyrics.setOnScrollListener(new LyricsOnScrollListener()); 
        _lyrics.setVerticalFadingEdgeEnabled(false);
        _lyrics.setCacheColorHint(Color.TRANSPARENT);
    
        _note = (TextView)findViewById(R.id.lyricsnote);
         
        fillFields();
        
        _theActivity = this;
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		_theActivity = null;
		super.onDestroy();
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// The menu is rebuilt each time it opens, so an item appears only while its info exists
		// with a type above 0; returning false when there is no song keeps the menu from showing.
		menu.clear();
    	boolean ret = false;
		if ( _song != null ) {
			if ( _song.info() != null && _song.info().type()>0 )
				menu.add(0, MENUITEM_SONGINFO, 0, Localization.getString("MENU_SONG_INFO"));
			if ( _song.artistInfo() != null && _song.artistInfo().type()>0 )
				menu.add(0, MENUITEM_ARTISTINFO, 0, Localization.getString("MENU_ARTIST_INFO"));
			ret = true;
		}
		return ret;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
    	boolean ret = false;
    	switch(item.getItemId()) {
    	case MENUITEM_SONGINFO:
    		onMenuitemSonginfo();
    		ret = true;
    		break;
    	case MENUITEM_ARTISTINFO:
    		onMenuitemArtistinfo();
    		ret = true;
    		break;
    	}
		return ret;
	}

	/**
	 * These guards repeat the menu conditions, so showInfo never receives a null info or a type of
	 * 0 or below.
	 */
	private void onMenuitemSonginfo() {
		if ( _song != null && _song.info() != null && _song.info().type()>0 )
			showInfo(_song.info());
	}

	private void onMenuitemArtistinfo() {
		if ( _song != null && _song.artistInfo() != null && _song.artistInfo().type()>0 )
			showInfo(_song.artistInfo());
	}
	
	/**
	 * Both handled types open BrowserActivity with the screen title as caption: type 1 passes
	 * info.text() as "Text", and type 2 passes it as "Url". Any other type opens nothing.
	 */
	private void showInfo(Database.Item.Info info) {
        if ( info.type() == 1 ) {
        	Intent intent = new Intent(this, BrowserActivity.class);
	    	intent.putExtra("Caption", getTitle());
	    	intent.putExtra("Text", info.text());
	    	startActivity(intent);        	
        } else if ( info.type() == 2 ) {
        	Intent intent = new Intent(this, BrowserActivity.class);
	    	intent.putExtra("Caption", getTitle());
	    	intent.putExtra("Url", info.text());
	    	startActivity(intent);        	
        }
	}
	
	private void fillFields() {
        if ( _song != null ) {
        	// Lyrics load only while the adapter is empty, so a repeat call from reportLyrics
        	// keeps the lines already shown; when lyrics() is null the list stays empty and a
        	// later report can fill it.
        	if( _lyricsA.getCount() == 0 ) {
        		Database.Item.Line[] lines = _song.lyrics();
        		if(lines != null && lines.length > 0) {
        			// Example: three Line objects become a three-element array of their texts, one
        			// list row each.
        			String[] arr = new String[lines.length];
        			for(int i = 0; i < arr.length; i++)
        				arr[i] = lines[i].text();
        			_lyricsA.setLyrics(arr);
        		}
        		else if(lines != null) { // lyrics are empty but exist, so show the N/A message
        			String[] arr = new String[1];
        			arr[0] = Localization.getString("LABEL_LYRICS_NA");
        			_lyricsA.setLyrics(arr);
        		}
        	}
        	
	        // The note is refreshed on every call, even when the lyrics were loaded earlier.
	        if ( _song.lyricsNote() != null )
	        	_note.setText(_song.lyricsNote());
	        else
	        	_note.setText("");
        }
           
        promptToSync();
	}
	
	private void promptToSync() {
	}
	
	/**
	 * A non-empty reason shows as a long toast, then fillFields loads the lines if the list is
	 * still empty.
	 */
	public static void reportLyrics(String reason) {
		if ( _theActivity != null ) {
	        if ( reason != null && reason.length() > 0 )
	        	Toast.makeText(_theActivity, reason, Toast.LENGTH_LONG).show();
	        _theActivity.fillFields();
		}
	}

	/**
	 * Only the toast is shown; onPrepareOptionsMenu rebuilds the menu each time it opens, so new
	 * info is picked up then.
	 */
	public static void reportSongInfo(String reason) {
		if ( _theActivity != null ) {
	        if ( reason != null && reason.length() > 0 )
	        	Toast.makeText(_theActivity, reason, Toast.LENGTH_LONG).show();
		}
	}

	// ************************************************************
	// Our inner classes
	// ************************************************************
	
	private class LyricsAdapter extends BaseAdapter {
		
		// ************************************************************
		// Our variables
		// ************************************************************
		
		private Context _context;
		/**
		 * One string per row; it starts as an empty array so getCount is 0 before setLyrics.
		 */
		private String[] _lines;
		 
		// ************************************************************
		// Various overrides
		// ************************************************************
		
		public LyricsAdapter(Context context) {
		    _context = context;
		    _lines = new String[0];
		}
		
	    /**
	     * notifyDataSetChanged makes the list ask getCount and getView again for the new lines.
	     */
	    public void setLyrics(String[] lines) {
	    	_lines = lines;
	    	notifyDataSetChanged();
	    }
	    
	    public int getCount() {
	        return _lines.length;    
	    }
		 
	    /**
	     * Rows carry no separate data object, so the position serves as both the item and the id.
	     */
	    public Object getItem(int position) {
	        return position;    
	    }
	
	    public long getItemId(int position) {
	        return position;    
	    }
	
	    /**
	     * A new TextView is built for every row. The row just below the first visible one is bold
	     * with 8 px top and bottom padding, and the rest are normal with 2 px; for example, with
	     * row 4 at the top, row 5 is bold.
	     */
	    public View getView(int position, View convertView, ViewGroup parent) {
			TextView tv = new TextView(_context);
			
			if ( position == _lyrics.getFirstVisiblePosition()+1 ) {
				tv.setTypeface(tv.getTypeface(), Typeface.BOLD);
				tv.setPadding(0, 8, 0, 8);
			} else {
				tv.setTypeface(tv.getTypeface(), Typeface.NORMAL);
				tv.setPadding(0, 2, 0, 2);
			}
			tv.setText(_lines[position]);
			
			return tv;
	    }
	    
	}

    private class LyricsOnScrollListener implements OnScrollListener {
    	
		// ************************************************************
		// Various overrides
		// ************************************************************
		
    	@Override
	    public void onScroll(AbsListView view, int  firstVisibleItem,
	            int  visibleItemCount, int  totalItemCount) {
    		// Selecting the first visible row and invalidating all views makes getView run again,
    		// which recomputes the bold row after each scroll.
    		_lyrics.setSelection(firstVisibleItem);
    		_lyrics.invalidateViews();
	    }

		@Override
	    public void onScrollStateChanged(AbsListView  view, int  scrollState) {

	    }
    	
    }
	
}
