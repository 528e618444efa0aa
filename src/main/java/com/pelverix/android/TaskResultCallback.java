/*
 * Runs after the connect task completes: a cancelled task counts as a failed sign-in, otherwise
 * the connection, if one was set, gets its dispatch handler ensured. It always returns null.
 */
package com.pelverix.android;

import com.pelverix.android.TaskExecutor.TaskCallback;

final class TaskResultCallback implements TaskCallback {

	final TournamentService tournament;
	
	TaskResultCallback(TournamentService tournament) {
		this.tournament = tournament;
	}
	

	@Override
	public final Object onTaskComplete(TaskExecutor task) {
		
		if (task.isCancelled()) {
			tournament.onSignInFailed();
		} else {
			if (tournament.connection != null) {
				tournament.connection.ensureDispatchHandler();
			}
		}
		
		return null;
	}
}
