package com.pelverix.android;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * Row or column of rank tiles, one per bitmap. bindRanks must run before moveSelection, which
 * iterates the tile list created there.
 */
public abstract class NPRanksListView extends NPRanksView {

	private ArrayList<NPRankTileView> tiles = null;
	private int rankCount;
	private int firstRank;
	private int selectedRank;
	private int suspendCount = 0;

	protected NPRanksListView(Context context) {
		super(context);
	}

	private static void updateTilePair(NPRankTileView outTile, NPRankTileView inTile, int outRank, int inRank, Bitmap inBitmap) {
		outTile.setRank(outRank);
		inTile.setRank(inRank);
		
		if (inTile.getBitmap() != inBitmap) {
			inTile.setBitmap(inBitmap);
		}
	}

	/**
	 * Create the correct view tile type
	 * 
	 * @param bitmap the source bitmap
	 * @param rank the tile rank
	 * @param selected whether this tile was selected
	 * 
	 * @return the tile view
	 */
	protected abstract NPRankTileView createTile(Bitmap bitmap, int rank, boolean selected);

	protected void configureOrientation() {
	}

	@Override
	public final void moveSelection(int firstRank, int rankCount, List<Bitmap> bitmaps, int rank) {
		// While suspended, the call is ignored and the stored ranks stay unchanged.
		if (suspendCount > 0) {			
			return;
		}
		
		for (NPRankTileView tile: tiles) {
			NPRankTileView.isTileSelected();
		}

		// This list will contains all the tiles which need their rank/photo updates
		final int selectedIndex = selectedRank - this.firstRank;
		// rankCount must be at least 1, since a capacity of -1 makes ArrayList throw.
		final List<Integer> nonUpdatedIndices = new ArrayList<Integer>(rankCount - 1);
		for (int i = 0; i < rankCount; ++i) {
			if (i != selectedIndex) {
				nonUpdatedIndices.add(i);
			} 
		}

		if (rank != selectedRank) {
			
			// We're supposed to select a different rank
			// We have to swap between the current tile and the incoming tile			
			
			final int outIndex;
			if (0 == rank) {
				outIndex = 0;
			} else if (rank == firstRank + rankCount - 1) {
				outIndex = rankCount - 1;
			} else {
				// Otherwise this is the neighbour in the direction of the move. For example, first
				// rank 3, selected 5 and new rank 6 give index 3.
				outIndex = selectedIndex + (rank > selectedRank ? 1 : -1);
			}
			
			final NPRankTileView selectTile = tiles.get(selectedIndex);
			final NPRankTileView deselectTile = tiles.get(outIndex);
			
			// At either end, the two tile objects are exchanged through swapTiles and in the list.
			// In the middle, only their ranks and bitmaps are rewritten.
			if ((0 == rank) || (rank == (firstRank + rankCount - 1)) || (0 == selectedRank) || (selectedRank == (this.firstRank + this.rankCount - 1))) {
				
				// We're on the first or last ranks, BUT new rank is in a different location!
				// We will circumvent the copying procedure, and swap the tiles directly
				
				updateTilePair(selectTile, 
							   deselectTile,
							   rank, 
							   firstRank + selectedIndex, 
							   bitmaps.get(selectedIndex));
				
				swapTiles(selectTile, deselectTile);
				tiles.remove(selectedIndex);
				tiles.add(selectedIndex, deselectTile);
				tiles.remove(outIndex);
				tiles.add     (outIndex, selectTile);
	
			} else {
				// We're replacing in the middle of the ranks list
				// We will update both bitmaps and rank numbers

				updateTilePair(selectTile,
								deselectTile,
								rank, 
								firstRank + outIndex,
								bitmaps.get(outIndex));
				
				
			}
		
			// Remove by value, because remove(int) would drop the element at position outIndex
			// instead.
			nonUpdatedIndices.remove(Integer.valueOf(outIndex));
		}
		
		for (Integer index: nonUpdatedIndices) {
			final NPRankTileView tile = tiles.get(index);
			
			final int tileRank = index + firstRank;			
			if (tileRank != tile.getRank()) {
				tile.setRank(tileRank);				
			}
			
			tile.setBitmap(bitmaps.get(index));
		}		
		
		// These are stored last because selectedIndex and the end checks above need the previous
		// values.
		selectedRank = rank;
		this.firstRank = firstRank;
		this.rankCount = rankCount;
	}

	@Override
	public final void bindRanks(int firstRank, int rankCount, List<Bitmap> bitmaps, int rank, int matchTotal) {
		
		// A rebind drops the tiles and views of the last bind.
		if (null != tiles) {
			tiles.clear();
			removeAllViews();
		} else {
			tiles = new ArrayList<NPRankTileView> (bitmaps.size());
		}
		
		configureOrientation();
		setBackgroundResource(R.drawable.np__notification_background);

		selectedRank = rank;
		this.firstRank = firstRank;
		this.rankCount = rankCount;

		final LinearLayout.LayoutParams rankTileParams;
		{
			Resources resources;

			rankTileParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			int padding;

			resources = getResources();
			padding = (int) resources.getDimension(R.dimen.np__ranks_display_list_border_padding);
			setPadding(padding, padding, padding, padding);
		}

		setLayoutParams(rankTileParams);

		final LinearLayout.LayoutParams maskedRankTileParams = createTileParams();
		int tileRank = firstRank;
		int i = 0;
		for (final Bitmap bitmap: bitmaps) {

			final boolean isSelected = tileRank == selectedRank;
			final NPRankTileView rankTileView = createTile(bitmap, tileRank, isSelected);
			tiles.add(rankTileView);
			
			// The last tile gets plain wrap-content params, without the spacing margin.
			rankTileView.setLayoutParams(i < rankCount - 1 ? maskedRankTileParams : rankTileParams);
			addView(rankTileView);
			
			++i;
			++tileRank;
		}
	}

	protected abstract void swapTiles(NPRankTileView outTile, NPRankTileView inTile);
	
	protected abstract LinearLayout.LayoutParams createTileParams();
}
