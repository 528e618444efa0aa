/*
 * Lays rank tiles out in a column. It creates vertical tiles, sets the list's orientation, swaps
 * two tiles by exchanging their y positions, and gives tiles a bottom margin.
 */
package com.pelverix.android;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.widget.LinearLayout;

import com.nineoldandroids.view.ViewHelper;

public final class NPRanksListVerticalView extends NPRanksListView {
	
	public NPRanksListVerticalView(Context context) {
		super(context);
	}

	@Override
	protected final NPRankTileView createTile(Bitmap bitmap, int rank, boolean selected) {
		return new NPRankTileVerticalView(getContext(), bitmap, rank, selected);
	}

	@Override
	protected final void configureOrientation() {
		setOrientation(LinearLayout.VERTICAL);
	}

	@Override
	protected final void swapTiles(NPRankTileView first, NPRankTileView second) {
		final float temp;
		
		// Only the drawn y positions are exchanged here, while the caller reorders its own tile
		// list to match.
		temp = ViewHelper.getY(first);
		ViewHelper.setY(first, ViewHelper.getY(second));
		ViewHelper.setY(second, temp);
	}

	@Override
	protected final android.widget.LinearLayout.LayoutParams createTileParams() {
		final Resources resources = getResources();
		final LinearLayout.LayoutParams bottomBorderParams;
		
		bottomBorderParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		// The margin is on the bottom side only, which spaces each tile from the one below it.
		bottomBorderParams.setMargins(0, 0, 0, (int) resources.getDimension(R.dimen.np__ranks_display_list_avatar_margin));
		
		return bottomBorderParams;
	}

}
