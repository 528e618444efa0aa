/*
 * Hosts the Nextpeer screens in a fragment activity whose screen logic is delegated to a
 * RootFragmentHost. The static launchers start it with boolean extras naming a screen, and
 * handleIntent routes those extras to the controller both at creation and on later intents. Push
 * launches take a bundle stored on the Nextpeer singleton, decode it into a typed payload and open
 * the match it names. addCustomView places a view in the dummy action bar using the setting
 * button's layout params and hides that button. Dismissal notifies the singleton and finishes the
 * activity.
 */
package com.pelverix.android;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.support.v4.app.FragmentActivity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

@SuppressWarnings("deprecation")
public final class NextpeerActivity extends FragmentActivity implements BaseFragment.DelegateProvider, RootFragmentHost.DismissListener {

	private ImageView settingButton;
	private ImageView logoView;
	private View customView;

	private RootFragmentHost controller;

	private TextView titleText;

	/**
	 * FLAG_ACTIVITY_NEW_TASK is required because the activity is started from the application
	 * context, which is not an activity; without it startActivity throws.
	 */
	static void launch(Context context) {
		Intent intent = new Intent(context, NextpeerActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.getApplicationContext().startActivity(intent);
	}

	static void launchCustomizeDialog(Context context, ConnectionStage location) {
		Intent intent = new Intent(context, NextpeerActivity.class);
		// With SINGLE_TOP, a request that reaches an instance already on top arrives through
		// onNewIntent instead of creating a second one. The location travels as its int value and
		// is rebuilt with ConnectionStage.fromValue in handleIntent.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		intent.putExtra("EXTRA_BOOL_SHOW_USER_CUSTOMIZE_DIALOG", Boolean.TRUE);
		intent.putExtra("EXTRA_INT_USER_CUSTOMIZE_DIALOG_LOCATION", location.getValue());
		context.getApplicationContext().startActivity(intent);
	}

	static void launchResults(Context context) {
		Intent intent = new Intent(context, NextpeerActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		intent.putExtra("EXTRA_BOOL_SHOW_RESULTS", Boolean.TRUE);
		context.getApplicationContext().startActivity(intent);
	}

	static void launchDisconnect(Context context) {
		Intent intent = new Intent(context, NextpeerActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		intent.putExtra("EXTRA_BOOL_SHOW_DISCONNECT", Boolean.TRUE);
		context.getApplicationContext().startActivity(intent);
	}
	
	static void launchPushMessage(Context context) {
		Intent intent = new Intent(context, NextpeerActivity.class);
		// Unlike the other launchers, this starts from the given context. CLEAR_TOP removes any
		// activities stacked above an existing instance.
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.putExtra("EXTRA_BOOL_SHOW_PUSH_MSG", Boolean.TRUE);
		context.startActivity(intent);
	}

	public final void addCustomView(View view) {

		// Removing first keeps at most one custom view in the bar.
		this.removeCustomViewIfAvailable();

		customView = view;
		customView.setVisibility(View.VISIBLE);

		RelativeLayout dummyActionBar = (RelativeLayout)this.findViewById(R.id.np__widget_dummy_action_bar);
		// settingButton must already be set by onCreate, because its layout params place the new
		// view.
		dummyActionBar.addView(view, this.settingButton.getLayoutParams());

		this.makeSettingButtonGone();
	}

	@Override
	public final SupportedDelegate getSupportedDelegate(ScreenType type) {

		// Returns null until onCreate has created the controller.
		return (controller != null) ? controller.getSupportedDelegate(type) : null;
	}

	public final boolean isCustomViewAvailable() {

		return (customView != null);
	}

	public final void makeSettingButtonGone() {

		if (settingButton != null) {
			settingButton.setOnClickListener(null);
			settingButton.setVisibility(View.GONE);
		}
	}

	public final void makeSettingButtonVisible(View.OnClickListener clickListener) {
		if (settingButton != null) {
			settingButton.setOnClickListener(clickListener);
			settingButton.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public final void onBackPressed() {
		AnalyticsManager.dispatch("NPA_NEXTPEER_BACK_TO_GAME");

		// The controller is cleaned up before the default back handling runs. It is non-null only
		// after onCreate.
		controller.cleanUp();
		super.onBackPressed();
	}

	@Override
	@SuppressLint("NewApi")
	protected final void onCreate(Bundle savedInstanceState) {

		// The theme and window features must be set before super.onCreate and setContentView,
		// since requesting a window feature after content is added throws.
		setTheme(R.style.NP__Theme);
		NextpeerSettings settings = Nextpeer.getInstance().getSettings();
		// showStatusBar is true when there are no settings or the status bar should show. Fullscreen
		// applies only when settings exist and shouldShowStatusBar is false.
		boolean showStatusBar = (settings == null || settings.shouldShowStatusBar);
		boolean fullscreen = !showStatusBar;

		if (fullscreen) {
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			// The action bar is hidden only from API 14 on. It is null-checked because the theme
			// may not provide one.
			if (Build.VERSION.SDK_INT >= 14) {
				ActionBar actionBar = getActionBar();
				if (actionBar != null) {
					actionBar.hide();
				}
			}
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}

		super.onCreate(savedInstanceState);

		setContentView(R.layout.np__activity_main);

		// titleText must be found before setTitle is called, because both overrides below write
		// straight to it.
		titleText = (TextView) findViewById(R.id.np__widget_dummy_action_bar_text_title);
		setTitle(R.string.np__application_name);

		settingButton = (ImageView)this.findViewById(R.id.np__widget_dummy_action_bar_overflow_image_view);

		logoView = (ImageView) findViewById(R.id.np__widget_dummy_action_bar_nextpeer_logo_image_view);
		logoView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				PoweredByDialogFragment newFragment = new PoweredByDialogFragment();
				newFragment.show(getSupportFragmentManager(), "NPUIPoweredByDialogFragment");
			}
		});

		// The controller is created once per instance and must exist before handleIntent uses it.
		if (controller == null) {
			controller = new RootFragmentHost(getSupportFragmentManager(), this);
		}

		Nextpeer.onStart();
		handleIntent(getIntent());
	}

	@Override
	protected final void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Storing the intent makes later getIntent calls return the newest request rather than the
		// launch intent.
		setIntent(intent);
		handleIntent(intent);
	}

	private void handleIntent(Intent intent) {
		// The flag stays false when there are no extras, when the push flag has no pending bundle,
		// or when no recognised key is present, and then login is requested.
		boolean didHandleExtra = false;
		Bundle extras = intent.getExtras();
		if (extras != null) {
			// check if we should handle push message
			if (extras.containsKey("EXTRA_BOOL_SHOW_PUSH_MSG")) {

				// check if we stored a push message recently
				Bundle message = Nextpeer.getInstance().consumePendingBundle();
				// NextpeerBroadcastReceiver stores this bundle before launching the app. If it is
				// absent, the push request falls through to the checks below.
				if (message != null) {
					PushMessageHandler pushMessage = null;
					PushMessageType type = PushMessageType.fromCode(message.getInt("type"));
					switch (type) {
					case NPPushMessageTypeMatchInvite:
						pushMessage = new MatchInvitePayload(message);
						break;

					case NPPushMessageTypeMatchWillExpire:
						pushMessage = new MatchWillExpirePayload(message);
						break;

					case NPPushMessageTypeMatchExpired:
						pushMessage = new MatchExpiredPayload(message);
						break;

					case NPPushMessageTypeScoreUpdate:
						pushMessage = new ScoreUpdatePayload(message);
						break;

					case NPPushMessageTypeTournamentResult:
						pushMessage = new TournamentResultPayload(message);
						break;

					default:
						// An int code that matches none of the five payload types stops handling
						// with an exception.
						throw new IllegalArgumentException("Unknown push message type");
					}

					PushMessageType pushMessageType = pushMessage.getMessageType();
					// Each of the five message types is handled the same way, by opening the match
					// named by its matchId.
					switch (pushMessageType) {
					case NPPushMessageTypeMatchInvite: {
						MatchInvitePayload invite = (MatchInvitePayload) pushMessage;
						controller.onMatchRequested(invite.matchId);
						didHandleExtra = true;
					}
						break;

					case NPPushMessageTypeMatchWillExpire: {
						MatchWillExpirePayload payload = (MatchWillExpirePayload) pushMessage;
						controller.onMatchRequested(payload.matchId);
						didHandleExtra = true;
					}
						break;

					case NPPushMessageTypeMatchExpired: {
						MatchExpiredPayload payload = (MatchExpiredPayload) pushMessage;
						controller.onMatchRequested(payload.matchId);
						didHandleExtra = true;
					}
						break;

					case NPPushMessageTypeScoreUpdate: {
						ScoreUpdatePayload payload = (ScoreUpdatePayload) pushMessage;
						controller.onMatchRequested(payload.matchId);
						didHandleExtra = true;
					}
						break;

					case NPPushMessageTypeTournamentResult: {
						TournamentResultPayload payload = (TournamentResultPayload) pushMessage;
						controller.onMatchRequested(payload.matchId);
						didHandleExtra = true;
					}
						break;
					}
				}
			}

			// This chain is independent of the push branch, so an intent carrying both kinds of
			// flag runs both. Results wins over disconnect, and the customize dialog needs both of
			// its keys.
			if (extras.containsKey("EXTRA_BOOL_SHOW_RESULTS")) {
				didHandleExtra = true;
				controller.resumeFromExtraInfo();
			} else if (extras.containsKey("EXTRA_BOOL_SHOW_DISCONNECT")) {
				didHandleExtra = true;
				controller.showDisconnect();
			} else if (extras.containsKey("EXTRA_BOOL_SHOW_USER_CUSTOMIZE_DIALOG") && extras.containsKey("EXTRA_INT_USER_CUSTOMIZE_DIALOG_LOCATION")) {
				didHandleExtra = true;

				ConnectionStage location = ConnectionStage.fromValue(extras.getInt("EXTRA_INT_USER_CUSTOMIZE_DIALOG_LOCATION"));
				controller.showCustomize(location);
			}
		}

		if (!didHandleExtra) {
			controller.onLoginRequired();
		}
	}

	@Override
	public final boolean onKeyDown(int keyCode, KeyEvent event) {
		return super.onKeyDown(keyCode, event);
	}

	@Override
	@SuppressLint("NewApi")
	protected final void onPause() {

		PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
		boolean isScreenOn;

		// isInteractive exists from API 20, and older levels fall back to isScreenOn.
		if (Build.VERSION.SDK_INT >= 20) {
	        isScreenOn = powerManager.isInteractive();
		} else {
			// isInteractive is only used from API level 20 on
	        isScreenOn = powerManager.isScreenOn();
		}

        // The root fragment is paused only when the screen is off, not when another activity
        // simply covers this one.
        if (!isScreenOn) {
        	controller.pauseRootFragment();
        }

		super.onPause();
	}

	@Override
	protected final void onResume() {

		Nextpeer.onStart();
		super.onResume();
	}

	@Override
	public final void onShouldDismiss(boolean cancel) {

		// A cancel also sends the return-to-game notification. The disappear notification and
		// finish happen in both cases.
		if (cancel) {
			Nextpeer.getInstance().notifyReturnToGame();
		}

		Nextpeer.getInstance().notifyNextpeerDisappear();
		finish();
	}
	
	@Override
	public final void onUserLeaveHint() {
		super.onUserLeaveHint();
		
		// If the user leaves the app while the controller allows closing, the activity dismisses
		// itself as a cancel, so the game hears return-to-game.
		boolean isCanClose = (controller != null && controller.canClose() == true);
		if (isCanClose) {
			this.onShouldDismiss(true);
		}
	}

	public final void removeCustomViewIfAvailable() {
		// Does nothing when no custom view is attached. Clearing the field afterwards lets
		// isCustomViewAvailable report false.
		if (this.isCustomViewAvailable()) {
			customView.setVisibility(View.GONE);

			RelativeLayout dummyActionBar = (RelativeLayout)this.findViewById(R.id.np__widget_dummy_action_bar);
			dummyActionBar.removeView(customView);

			this.customView = null;
		}
	}

	@Override
	public final void setTitle(int resid) {
		titleText.setText(resid);
	}

	@Override
	public final void setTitle(CharSequence title) {
		titleText.setText(title);
	}
}
