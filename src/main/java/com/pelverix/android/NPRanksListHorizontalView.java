/*
 * Lays rank tiles out in a row. It creates horizontal tiles, sets the list's orientation, swaps
 * two tiles by exchanging their x positions, and gives tiles a right-hand margin.
 */
package com.pelverix.android;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.widget.LinearLayout;

import com.nineoldandroids.view.ViewHelper;

public final class NPRanksListHorizontalView extends NPRanksListView {
	
	public NPRanksListHorizontalView(Context context) {
		super(context);
	}

	@Override
	protected final NPRankTileView createTile(Bitmap bitmap, int rank, boolean selected) {
		return new NPRankTileHorizontalView(getContext(), bitmap, rank, selected);
	}

	@Override
	protected final void configureOrientation() {
		setOrientation(LinearLayout.HORIZONTAL);
	}

	@Override
	protected final void swapTiles(NPRankTileView first, NPRankTileView second) {
		final float temp;
		
		// Only the drawn x positions are exchanged here, while the caller reorders its own tile
		// list to match.
		temp = ViewHelper.getX(first);
		ViewHelper.setX(first, ViewHelper.getX(second));
		ViewHelper.setX(second, temp);
	}

	@Override
	protected final android.widget.LinearLayout.LayoutParams createTileParams() {
		final Resources resources = getResources();
		final LinearLayout.LayoutParams rightBorderParams;
		
		rightBorderParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		// The margin is on the right side only, which spaces each tile from the one after it.
		rightBorderParams.setMargins(0, 0, (int) resources.getDimension(R.dimen.np__ranks_display_list_avatar_margin), 0);
		
		return rightBorderParams;
	}

}
