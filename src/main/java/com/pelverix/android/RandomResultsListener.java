package com.pelverix.android;

import android.text.TextUtils;

import java.util.ArrayList;

/**
 * Feeds room events into the results fragment's list. It keeps a reference to the fragment for as
 * long as it is registered.
 */
final class RandomResultsListener extends TournamentListener {

	final TournamentResultsRandomFragment owner;
	
	/*package*/ RandomResultsListener(final TournamentResultsRandomFragment owner) {
		this.owner = owner;
	}

	@Override
	public void onDisconnectFromServer() {
		NpLog.error("Random - onDisconnectFromServer");
		owner.showReportToSupportDialog(R.string.np__error_message_disconnect_from_the_room_title, R.string.np__error_message_disconnect_from_the_room_description, 1);
	}

	@Override
	public void onEncounterError(final String error) {
		NpLog.error("Random - onEncounterError with error " + error);
		owner.showReportToSupportDialog(R.string.np__error_message_disconnect_from_the_room_title, R.string.np__error_message_disconnect_from_the_room_description, 1, error);
	}

	@Override
	public void onReceiveResults(final ArrayList<TournamentPlayerResult> results, final boolean isGameControlled) {

		boolean shouldUpdate = false;
		// The list changes only when an empty list is filled or a same-size list is reconciled row
		// by row. Results of any other size are ignored.
		final int count = owner.peerAdapter.getCount();

		// Current dataset is empty when first showing up
		if (count == 0) {
			owner.peersList.setEmptyView(null);
			for (TournamentPlayerResult r : results) {
				owner.peerAdapter.add(r);
			}
			shouldUpdate = true;
		} else if (count == results.size()) {
			// Order, score or names might have changed
			int rowNum = 0;
			TournamentPlayerResult cachedResult, newResult;
			for (TournamentPlayerResult r : results) {
				newResult = r;
				final String userId = newResult.player.getUserId();
				cachedResult = owner.peerAdapter.getItem(rowNum);
				// Check for the result in the given position
				if (!TextUtils.equals(userId, cachedResult.player.getUserId())) {
					boolean userExistsInAdapter = false;
					final int adapterCount = owner.peerAdapter.getCount();
					// Try to pull the result from the adapter
					for (int position = 0; position < adapterCount; ++position) {
						cachedResult = owner.peerAdapter.getItem(position);
						// If we found the user dont check further
						if (TextUtils.equals(userId, cachedResult.player.getUserId())) {
							userExistsInAdapter = true;
							break;
						}
					}
					// We found the user in the adapter and replace the data
					if (userExistsInAdapter) {
						shouldUpdate = true;
						owner.peerAdapter.remove(cachedResult);
						owner.peerAdapter.insert(newResult, rowNum);
					} else {
						// No found players in the adapter
						NpLog.error("didReceiveResults: ERROR - Got result on an unknown player with id " + userId);
					}
				} else if (newResult.score != cachedResult.score || newResult.isStillPlaying != cachedResult.isStillPlaying) {
					shouldUpdate = true;
					// Same row but score or playing state changed
					owner.peerAdapter.remove(cachedResult);
					owner.peerAdapter.insert(newResult, rowNum);
				}
				rowNum++;
			}
		}

		// Update
		if (shouldUpdate) {
			owner.peerAdapter.notifyDataSetChanged();
		}
	}
}
