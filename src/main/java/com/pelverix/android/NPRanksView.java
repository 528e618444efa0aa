package com.pelverix.android;

import android.content.Context;
import android.graphics.Bitmap;
import android.widget.LinearLayout;

import java.util.List;

/**
 * Shared contract for rank displays. Ranks are zero-based, and bitmaps.get(i) belongs to rank
 * firstRank + i.
 */
public abstract class NPRanksView extends LinearLayout {
	protected NPRanksView(Context context) {
		super(context);
	}

	/**
	 * Update the selected rank
	 */
	public abstract void moveSelection(int firstRank, int rankCount, List<Bitmap> bitmaps, int rank);

	/**
	 * Rebind this view to point to the correct tiles
	 */
	public abstract void bindRanks(int firstRank, int rankCount, List<Bitmap> bitmaps, int rank, int matchTotal);
}
