/*
 * Holds one list entry, made of an id, a title, an icon and a checked flag, each read through a
 * getter.
 */
package com.pelverix.android;

import android.graphics.drawable.Drawable;

class ListItem {

	private int itemId;
	private String title;
	private Drawable icon;
	private boolean checked;
	
	public ListItem() {
		// The no-argument form uses id -1 with no title or icon.
		this(-1, null, null);
	}
	
	public ListItem(int itemId, String title, Drawable icon) {
		this.title = title;
		this.icon = icon;
		this.itemId = itemId;
	}
	
	public final String getTitle() {
		return title;
	}

	public final Drawable getIcon() {
		return icon;
	}



	public final int getItemId() {
		return itemId;
	}

	public final boolean isChecked() {
		return checked;
	}
}
