/*
 * Base view for one rank tile. It holds a rank, a bitmap and a selection flag, and draws them into
 * child views whose ids each subclass supplies. A subclass must inflate its own layout before
 * calling setBitmap and setRank, because both look up those ids.
 */
package com.pelverix.android;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

public abstract class NPRankTileView extends RelativeLayout {
	
	protected Bitmap     bitmap;
	protected boolean    borderVisible;
	protected int        rank;

	public NPRankTileView(Context context, Bitmap bitmap, int rank, boolean selected) {
		super(context);
		
		this.rank = rank;
    	this.bitmap = bitmap;
    	// Set only here; setBitmap reads it each time to show or hide the border view.
    	this.borderVisible = selected;
	}

	public static boolean isTileSelected() {
		return false;
	}

	/**
	 * Each of these ids must exist in the layout the subclass inflates, or setRank and setBitmap
	 * find no view to update.
	 */
	public abstract int getImageViewId();

	public abstract int getRankViewId();
	
	public abstract int getBorderViewId();

	public final void setRank(int rank) {
		this.rank = rank;
		
		Resources resources = getResources();
		TextView rankView = (TextView) findViewById(getRankViewId());
		// The rank is zero-based, so rank 0 is shown as number 1.
		rankView.setText(resources.getString(R.string.np__ranks_display_rank_number, rank + 1));

		Drawable drawable = rankView.getBackground();
		// Only a GradientDrawable background is tinted. Ranks 0, 1 and 2 get the orange, blue and
		// purple ribbon colours, and any other rank gets grey.
		if (null != drawable && drawable instanceof GradientDrawable) {
			final int color;
			switch (rank) {
			case 0: {
				color = resources.getColor(R.color.np__current_matches_ribbon_orange);
				break;
			}
			case 1: {
				color = resources.getColor(R.color.np__current_matches_ribbon_blue);
				break;
			}
			case 2: {
				color = resources.getColor(R.color.np__current_matches_ribbon_purple);
				break;
			}
			default: {
				color = resources.getColor(R.color.np__current_matches_ribbon_grey);
				break;
			}
			}

			((GradientDrawable) rankView.getBackground()).setColor(color);
		}
	}

	public final void setBitmap(Bitmap bitmap) {
		this.bitmap = bitmap;
		
		((ImageView) findViewById(getImageViewId())).setImageBitmap(bitmap);
		findViewById(getBorderViewId()).setVisibility(borderVisible ? View.VISIBLE : View.GONE);
	}

	public final Bitmap getBitmap() {
		return bitmap;
	}

	public final int getRank() {
		return rank;
	}

}
