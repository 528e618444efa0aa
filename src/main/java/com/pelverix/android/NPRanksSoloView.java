/*
 * Shows a single ranking rather than a list: one avatar, the rank number and the match total, all
 * inflated from one layout in the constructor. bindRanks sets all three, and moveSelection changes
 * only the rank text.
 */
package com.pelverix.android;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

public final class NPRanksSoloView extends NPRanksView {

	private ImageView avatarView;
	private TextView totalText;
	private TextView rankText;

	/**
	 * The value -1 means no rank has been shown yet, so the first setRank call with a real rank,
	 * even 0, writes the text.
	 */
	private int rank = -1;
	
	public NPRanksSoloView(Context context) {
		super(context);

		final LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		layoutInflater.inflate(R.layout.np__rank_solo, this);

		avatarView = (ImageView) findViewById(R.id.np__rank_solo_image_view);

		rankText = (TextView) findViewById(R.id.np__rank_solo_player_rank);
		totalText = (TextView) findViewById(R.id.np__rank_solo_total);
	}
	
	private void setRank(int rank) {

		// The text is rewritten only when the rank changes, so repeated moves to the same rank do
		// nothing.
		if (this.rank == rank) {
			return;
		}
		
		this.rank = rank;

		final Resources resources = getResources();
		rankText.setText(resources.getString(R.string.np__ranks_display_rank_number, this.rank + 1));

	}
	
	@Override
	public final void moveSelection(int firstRank, int rankCount, List<Bitmap> bitmaps, int rank) {

		setRank(rank);
	}

	@Override
	public final void bindRanks(int firstRank, int rankCount, List<Bitmap> bitmaps, int rank, int matchTotal) {

		// The index is relative to the first rank. For example, firstRank 5 and rank 7 take
		// bitmaps.get(2).
		avatarView.setImageBitmap(bitmaps.get(rank - firstRank));
		totalText.setText(String.valueOf(matchTotal));

		setRank(rank);
	}
}
