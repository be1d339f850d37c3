/*
 * Backs the station list with the full station array and a filtered view of it; setStations fills
 * the array and the inner filter narrows it. The filter matches a lowercased search text against
 * the start of any word in each station's name plus description, works under the adapter's lock,
 * and publishes a filtered array and count. getCount, getStation and getView all read that
 * published array and count. Each row shows the name without its first word plus the first
 * location, the description unless it repeats the name, and the first word on the right.
 */
package com.bralevio.rc.PKPWR;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

public class StationsAdapter extends BaseAdapter implements Filterable {
	
	public class OurFilter extends Filter {
		/**
		 * Last search text, kept so the activity can put it back into a rebuilt search box.
		 */
		private CharSequence _prefix;
		
		public CharSequence prefix() { return _prefix; }
	
		@Override
		protected FilterResults performFiltering(CharSequence prefix) {
			_prefix = prefix;
			FilterResults result = new FilterResults();
			
			String lowercasePrefix = (prefix == null) ? null : prefix.toString().toLowerCase();
			if (lowercasePrefix == null || lowercasePrefix.length() == 0) {
				synchronized (StationsAdapter.this) {
					// A null or empty prefix hands back the full array itself rather than a copy.
					result.values = _stations;
					result.count = _stations.length;
				}
			}
			else {
				synchronized (StationsAdapter.this) {
					// Sized for the worst case; only the first n slots are filled and the rest
					// stay null, which is why getCount uses the count and not the array length.
					Database.Station[] filteredStations = new Database.Station[_stations.length];
					int n = 0;
					for (int i = 0; i < _stations.length; ++i) {
						// Name and description are joined with a space so that words in either can
						// match.
						if (matches(lowercasePrefix, _stations[i].name() + " " + secondLine(_stations[i]))) {
							filteredStations[n] = _stations[i];
							++n;
						}
					}
					
					result.values = filteredStations;
					result.count = n;
				}
			}
			return result;
		}
		
		// true if the prefix matches the start of any word in name
		private boolean matches(String lowercasePrefix, String name) {
			if (lowercasePrefix == null) {
				return true;
			}
			else if (name == null) {
				return false;
			}
			else {
				for (int i = 0; i < name.length(); ++i) {
					// A word starts at index 0 or after a space. For example, "ro" against "Jazz
					// Rock" fails at i=0 and matches at i=5, where 'R' lowercases to 'r'.
					if (i == 0 || name.charAt(i-1) == ' ') {
						boolean fits = true;
						for (int j = 0; j < lowercasePrefix.length(); ++j) {
							if (i+j >= name.length()) {
								// If the prefix runs past the end from one word start, every later
								// start would too, so false can be returned at once.
								return false;
							}
							else {
								char b = Character.toLowerCase(name.charAt(i+j));
								if (b != lowercasePrefix.charAt(j)) {
									fits = false;
									j = lowercasePrefix.length();
								}
							}
						}
						if (fits) {
							return true;
						}
					}
				}
				return false;
			}
		}

		@Override
		protected void publishResults(CharSequence prefix, FilterResults results) {
			_prefix = prefix;
			_filtered = (Database.Station[])results.values;
			_nFiltered = results.count;
			notifyDataSetChanged();
		}
	}

	private Context _context;
	private OurFilter _filter;
	private Database.Station[] _stations;
	private Database.Station[] _filtered;
	private int _nFiltered;

	public StationsAdapter(Context context) {
		_context = context;
		_stations = new Database.Station[0];
		_filter = new OurFilter();
		_filtered = new Database.Station[0];
		_nFiltered = 0;
	}

	/**
	 * Shows the new stations unfiltered; the stored prefix is left unchanged.
	 */
	public synchronized void setStations(Database.Station[] stations) {
		_stations = stations;
		_filtered = _stations;
		_nFiltered = _stations.length;
		notifyDataSetChanged();
	}

	public Filter getFilter() {
		return _filter;
	}

	@Override
	public int getCount() {
		return _nFiltered;
	}
	
	public int getUnfilteredCount() {
		return _stations.length;
	}

	@Override
	public Object getItem(int position) {
		return position;
	}
	
	public Database.Station getStation(int position) {
		return _filtered[position];
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v;
		if (convertView == null) {
			LayoutInflater vi =
				(LayoutInflater)_context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			v = vi.inflate(R.layout.stationlistrow, null);
		}
		else {
			v = convertView;
		}
		
		TextView line1 = (TextView)v.findViewById(R.id.line1);
		line1.setMaxWidth(parent.getWidth() - 100);
		line1.setSingleLine();
		line1.setHorizontallyScrolling(false);
		line1.setEllipsize(TextUtils.TruncateAt.END);
		
		TextView line2 = (TextView)v.findViewById(R.id.line2);
		line2.setMaxWidth(parent.getWidth() - 100);
		line2.setSingleLine();
		line2.setHorizontallyScrolling(false);
		line2.setEllipsize(TextUtils.TruncateAt.END);

		TextView right = (TextView)v.findViewById(R.id.right);

		// Rows past the count, or with a null station, keep whatever text the recycled view held.
		if (position < _nFiltered) {
	        if (_filtered[position] != null) {
		        line1.setText(firstLine(_filtered[position]));
		        line2.setText(secondLine(_filtered[position]));
		        right.setText(rightLine(_filtered[position]));
	        }
		}
        
		return v;
	}

	/**
	 * For example, "101.5 Jazz FM" with first location "Paris" gives "Jazz FM, Paris"; a name
	 * whose only space is at the start or end, or that has no space, is kept whole.
	 */
	private String firstLine(Database.Station station) {
		String line = station.name();

		int idx = line.indexOf(' ');
		if (idx >= 1 && idx < line.length()-1) {
			line = line.substring(idx+1);
		}
		
		int[] locationIds = station.locationIds();
		if (locationIds != null) {
			StringBuffer place = new StringBuffer();
			if (locationIds.length > 0) {
				Database.Location loc = Engine.theEngine().database().location(locationIds[0]);
				if (loc != null) {
					place.append(", ");
					place.append(loc.name());
					line += place.toString();
				}
			}
		}
		return line;
	}

	private String secondLine(Database.Station station) {
		String description = station.description();
		return formattedDescription(description, station.name());
	}

	private String formattedDescription(String description, String name) {
		return (description.equalsIgnoreCase(name))? "" : description;
	}

	/**
	 * Uses the same space rule as firstLine, so "101.5 Jazz FM" gives "101.5" and "Jazz" gives "".
	 */
	private String rightLine(Database.Station station) {
		String name = station.name();
		int idx = name.indexOf(' ');
		return (idx >= 1 && idx < name.length()-1)?
			name.substring(0, idx) : "";
	}

}
