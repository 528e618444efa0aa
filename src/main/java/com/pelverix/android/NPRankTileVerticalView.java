package com.pelverix.android;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;

public final class NPRankTileVerticalView extends NPRankTileView {

	/**
	 * A null bitmap leaves the avatar empty. The layout is inflated either way, so moveSelection can
	 * set the tile's rank and bitmap later.
	 */
	public NPRankTileVerticalView(Context context, Bitmap bitmap, int rank, boolean selected) {
		super(context, bitmap, rank, selected);
		
		final LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.np__rank_tile_vertical, this);
		
		// These calls must follow the inflate, because they look their views up by id.
		setBitmap(bitmap);
		setRank(rank);				
	}

	@Override
	public final int getImageViewId() {
		return R.id.np__rank_tile_vertical_list_image_view;
	}

	@Override
	public final int getRankViewId() {
		return R.id.np__rank_tile_vertical_list_player_rank;
	}

	@Override
	public final int getBorderViewId() {
		return R.id.np__rank_tile_vertical_list_image_view_border;
	}
}
