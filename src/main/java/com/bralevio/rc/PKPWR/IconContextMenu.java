/*
 * Builds a dialog that lists rows of text with an optional icon and reports the chosen row's menu
 * id. Callers add items and set a listener, then call createMenu. The adapter and the click
 * handler both read the same item list, so a row's position in that list is what maps a click back
 * to its menu id.
 */
package com.bralevio.rc.PKPWR;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;

public class IconContextMenu {
	public interface IconContextMenuOnClickListener {
		public abstract void onClick(int menuId);
	}

	private static class Item {
		String _text;
		Drawable _icon;
		int _menuId;
	}

	private Activity _activity;
	private int _dialogId;
	private ArrayList<Item> _items = new ArrayList<Item>();
	private IconContextMenuOnClickListener _listener = null;

	public IconContextMenu(Activity activity, int dialogId) {
		_activity = activity;
		_dialogId = dialogId;
	}

	public void addItem(Resources res, String text, int iconResId, int menuId) {
		Item item = new Item();
		item._text = text;
		// An icon id of -1 gives a row with text only; the null drawable leaves the left side of
		// the row empty.
		item._icon = iconResId != -1 ? res.getDrawable(iconResId) : null;
		item._menuId = menuId;
		_items.add(item);
	}

	public void setOnClickListener(IconContextMenuOnClickListener listener) {
		_listener = listener;
	}

	public Dialog createMenu() {
		final ArrayAdapter<Item> adapter = new ArrayAdapter<Item>(_activity, android.R.layout.select_dialog_item, android.R.id.text1, _items) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				// Reuses the stock select_dialog_item row and puts the item's icon left of its
				// text, with 8 pixels between them.
				TextView view = (TextView)super.getView(position, convertView, parent);
				Item item = getItem(position);
				view.setText(item._text);
				view.setCompoundDrawablesWithIntrinsicBounds(item._icon, null, null, null);
				view.setCompoundDrawablePadding(8);
				return view;
			}
		};
		AlertDialog.Builder builder = new AlertDialog.Builder(_activity);
		builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// The dialog is removed before the listener runs, so the next request for this
				// dialog id builds a new one instead of reusing this one; the click index is then
				// looked up in the item list.
				_activity.removeDialog(_dialogId);
				if( _listener != null )
					_listener.onClick(_items.get(which)._menuId);
			}
		});
		return builder.create();
	}
}
