/*
 * Sets up a minimal host activity for the SDK. onCreate initializes the library with the game key
 * and a listener, then makes one Play button the whole content view, and that button opens the
 * dashboard. onStart passes each start of the activity on to the library. The nested listener gets
 * the library's callbacks: on a tournament start it reports a fixed score and pushes a short
 * payload, and every other callback only writes a line to the log.
 */
package com.pelverix.example;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import com.pelverix.android.Nextpeer;
import com.pelverix.android.NextpeerListener;
import com.pelverix.android.NextpeerSynchronizedEventFire;
import com.pelverix.android.NextpeerTournamentCustomMessage;
import com.pelverix.android.NextpeerTournamentEndData;
import com.pelverix.android.NextpeerTournamentStartData;
import com.pelverix.android.NextpeerTournamentStatusInfo;

/**
 * The example game: the host's part only. It initializes the library, starts it with the activity
 * and opens the dashboard from a button; its listener logs each call it gets.
 */
public class ExampleGameActivity extends Activity {
	static final String TAG = "ExampleGame";
	static final String GAME_KEY = "example-game-key";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Initialization comes first in onCreate, so it runs before onStart and before the button
		// can be tapped; the listener built here gets every callback below.
		Nextpeer.initialize(this, GAME_KEY, new GameListener());

		final Button play = new Button(this);
		play.setText("Play");
		play.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Nextpeer.launch();
			}
		});
		setContentView(play);
	}

	@Override
	protected void onStart() {
		super.onStart();
		// This runs after super.onStart on every start of the activity, not only the first.
		Nextpeer.onStart();
	}

	/** Logs each call; on a tournament's start it plays as a game does. */
	static class GameListener extends NextpeerListener {
		@Override
		public void onTournamentStart(NextpeerTournamentStartData startData) {
			Log.i(TAG, "onTournamentStart " + startData.tournamentName + ", " + startData.numberOfPlayers + " players");
			Nextpeer.reportScoreForCurrentTournament(10);
			// getBytes() with no charset uses the platform default charset.
			Nextpeer.pushDataToOtherPlayers("hello".getBytes());
		}

		@Override
		public void onTournamentEnd(NextpeerTournamentEndData endData) {
			Log.i(TAG, "onTournamentEnd " + endData.tournamentUuid);
		}

		@Override
		public void onReceiveSynchronizedEvent(String event, NextpeerSynchronizedEventFire eventFire) {
			Log.i(TAG, "onReceiveSynchronizedEvent " + event);
		}

		@Override
		public void onNextpeerAppear() {
			Log.i(TAG, "onNextpeerAppear");
		}

		@Override
		public void onNextpeerDisappear() {
			Log.i(TAG, "onNextpeerDisappear");
		}

		@Override
		public void onNextpeerReturnToGame() {
			Log.i(TAG, "onNextpeerReturnToGame");
		}

		@Override
		public void onReceiveTournamentStatus(NextpeerTournamentStatusInfo tournamentStatusInfo) {
			Log.i(TAG, "onReceiveTournamentStatus");
		}

		@Override
		public void onReceiveTournamentCustomMessage(NextpeerTournamentCustomMessage message) {
			// new String decodes the payload with the platform default charset, so a payload that
			// is not text logs as garbled characters.
			Log.i(TAG, "onReceiveTournamentCustomMessage " + new String(message.customMessage));
		}

		@Override
		public void onReceiveUnreliableTournamentCustomMessage(NextpeerTournamentCustomMessage message) {
			Log.i(TAG, "onReceiveUnreliableTournamentCustomMessage " + new String(message.customMessage));
		}
	}
}
