package com.pelverix.android;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.Window;

import java.util.ArrayList;
import java.util.Collection;

/**
 * Hosts the root fragments of the SDK UI.
 *
 * It takes care of the flows between the fragments and handles the communication between them.
 */
final class RootFragmentHost implements
BaseFragment.DelegateProvider,
ConfirmAlertDialogFragment.OnConfirmListener,
CurrentMatchesFragment.MatchSelectListener,
HomeFragment.HomeListener,
FriendsInviteFragment.FriendsInviteHost,
MatchNotFoundFragment.MatchNotFoundHost,
TournamentDisconnectFragment.TournamentDisconnectListener,
FriendsLoadingFragment.LoadingFriendsListener,
RandomLoadingFragment.Callbacks,
TournamentResultsFriendsFragment.Callback,
TournamentResultsRandomFragment.TournamentResultsRandomCallbacks,
TournamentSelectionFragment.TournamentSelectionCallbacks,
UserCustomizeFragment.UserCustomizeListener,
UserLoadingFragment.UserLoadingListener

{

	/**
	 * This listener is mainly used to dismiss our UI
	 */
	interface DismissListener {
		public void onShouldDismiss(boolean clearData);
	}

	private DismissListener dismissListener = null;

	/**
	 * The fragment manager instance
	 */
	FragmentManager fragmentManager = null;

	/**
	 * Progress dialog
	 */
	ProgressDialog loadingDialog = null;

	/**
	 * The handle of the pending create match request
	 */
	RequestHandle createMatchRequest = null;

	/**
	 * We want to point to our request in case the fragment has been changed before the callback has returned.
	 * This will make sure that the callback will have the correct root fragment in order to present the correct error message
	 */
	RequestHandle matchActionRequest = null;

	/**
	 * Creates a new fragmenthost using a FragmentManager instance
	 */
	public RootFragmentHost(FragmentManager fragmentManager, DismissListener dismissListener) {
		this.fragmentManager = fragmentManager;
		this.dismissListener = dismissListener;
	}

	/**
	 * Returns the current root fragment, or null if there is none
	 */
	final BaseFragment getRootFragment() {
		// Every screen is added under this tag, so this finds whichever screen loadRootFragment
		// placed last, once its transaction has run.
		final Fragment rootFragment = fragmentManager.findFragmentByTag("NPRootFragment");
		if (rootFragment != null && rootFragment instanceof BaseFragment) {
			return ((BaseFragment) rootFragment);
		}

		return null;
	}

	/**
	 * This will pop the root fragment off the back-stack
	 */
	final void popRootFragment() {
		// This does nothing when no screen is shown. popBackStack is asynchronous, so the popped
		// screen may still be found by tag for a moment.
		final BaseFragment rootFragment = getRootFragment();
		if (rootFragment != null) {
			rootFragment.onShouldClearResources();
			fragmentManager.popBackStack();
		}
	}

	////////////////// Local Methods //////////////////

	/**
	 * This is the entry-point for the logic of starting showing the Tournament Selection or Starting the Tournament immediately
	 */
 	private void startTournamentOrSelect() {
 		// Null means no single tournament is preselected, so the user picks one. The random type
 		// makes onTournamentSelected start a random game.
 		final Tournament tournament = TransientStore.getSingleTournament();

		if (tournament == null) {
			TransientStore.put("EXTRA_INFO_KEY_TOURNAMENT_TYPE", "EXTRA_INFO_VALUE_TOURNAMENT_IS_WITH_RANDOM");
			loadRootFragment(ScreenType.TournamentSelection, null);

		} else {
			startRandomTournament(tournament);
		}
 	}

	/**
	 * This will makes sure that we will show the friends invitation screen.
	 */
	private void showInviteFriends() {
		loadRootFragment(ScreenType.InviteFBFriends, null);
	}

	/**
	 * We want to make sure we will show the login screen
	 */
	private void showUserLogin() {
		loadRootFragment(ScreenType.UserLogin, null);
	}

	/**
	 * Shows the match not found fragment to the user.
	 */
	private void showMatchNotFound() {
		// Without a screen yet, a Facebook account gets Home underneath, so backing out of
		// MatchNotFound lands on Home.
		if ((getRootFragment() == null) && TransientStore.isFacebookAccount()) {
			loadRootFragment(ScreenType.Home, null);
		}

		loadRootFragment(ScreenType.MatchNotFound, null);
	}

	/**
	 * Removes all the stack content back to the login screen.
	 */
	final void clearBackStackToLogin() {
        // Pop the back stack back to the login screen
        while (fragmentManager.getBackStackEntryCount() > 0) {
            // popBackStackImmediate is needed here. The entry count only drops once a pop has run,
            // so the asynchronous popBackStack would never end this loop.
            final BaseFragment rootFragment = getRootFragment();
            if (rootFragment != null) {
    	        rootFragment.onShouldClearResources();
            }
	        fragmentManager.popBackStackImmediate();
        }

		// After the loop, login is the only entry on the back stack.
		showUserLogin();
	}

    /**
     * Openes a match by given match id in the base of how the matches should be showed.
     *
     * @param matchId - the match to show
     * @param showNotFound - determines whether or not to show the "match not found" screen when the match is not found
     */
    private void openMatch(int matchId, boolean showNotFound) {
    	// With showNotFound set, a missing match forces one profile reload. The id is stored, the
    	// login screen reloads the profile, and onProfileLoaded reopens the match with
    	// showNotFound false. A second miss then shows MatchNotFound instead of looping.
    	if (isMatchAvailable(matchId)) {
    		// We have the match information currently found in the profile, we can show the results view

    		if ((getRootFragment() == null) && TransientStore.isFacebookAccount()) {
    			loadRootFragment(ScreenType.Home, null);
    		}

    		showTournamentResults(matchId);

    	} else if (showNotFound) {
    		// The match was not found, invalidate the profile so it will be loaded again
    		final ProfileManager manager = ProfileManager.getInstance();
    		if (manager != null) {
    			final UserProfile profile = manager.getProfile();
    			if (profile != null) {
    				profile.invalidate();
    			}
    		}

    		// We want to show the user the login page and to retrive the match from the new list
            TransientStore.put("EXTRA_INFO_KEY_SHOW_MATCH_DETAILS", Integer.valueOf(matchId));
    		showUserLogin();

    	} else {
    		// Match was not found in the local dictionary
    		showMatchNotFound();
    	}
    }

	/**
	 * This will show the error UI to the user in case we failed to create the match in the server
	 */
	void failedToCreateMatch() {
		// Confirming this dialog reaches onConfirm, which dismisses the whole UI and clears the
		// session data.
		final ConfirmAlertDialogFragment dialogFragment = ConfirmAlertDialogFragment.newInstance(R.drawable.np__ic_dialog_error,
																							R.string.np__error_message_failed_to_create_a_match_title,
																							R.string.np__error_message_failed_to_create_a_match_description);
		dialogFragment.setListener(this);
		dialogFragment.show(fragmentManager, "NPUIAlertDialogFragment");
	}

	/**
	 * Navigates to the relavant fragment in order to be changed on top of the ROOT fragment.
	 * @param screenType - the screen type to navigate to
	 * @param fragmentBundle - the extra info which should be binded to the fragment via arguments.
	 */
	private void loadRootFragment(ScreenType screenType, Bundle fragmentBundle) {
		NpLog.debug("loadRootFragment " + screenType);

    	BaseFragment fragment = null;

    	// This switch must cover every screen that getSupportedDelegate accepts. A type left out
    	// here throws below.
    	switch (screenType) {
	    	case InviteFBFriends:
	    		fragment = new FriendsInviteFragment();
				break;

			case TournamentLoadingRandom:
				fragment = new RandomLoadingFragment();
				break;

			case TournamentLoadingFriends:
				fragment = new FriendsLoadingFragment();
				break;

			case TournamentDisconnect:
				fragment = new TournamentDisconnectFragment();
				break;

			case TournamentResultsRandom:
				fragment = new TournamentResultsRandomFragment();
				break;

			case TournamentResultsFriends:
				fragment = new TournamentResultsFriendsFragment();
				break;

			case TournamentSelection:
				fragment = new TournamentSelectionFragment();
				break;

			case UserLogin:
				fragment = new UserLoadingFragment();
				break;

			case UserCustomize:
				fragment = new UserCustomizeFragment();
				break;

			case Home:
				fragment = new HomeFragment();
				break;

			case CurrentMatches:
				fragment = new CurrentMatchesFragment();
				break;

            case MatchNotFound:
                fragment = new MatchNotFoundFragment();
                break;

		    case Unknown:
			default:
				break;
    	}

    	if (fragment == null) {
        	throw new IllegalArgumentException("loadRootFragmentType doesn't support fragment type " + screenType.name());
    	}

        final BaseFragment oldRootFragment = getRootFragment();
    	if (oldRootFragment != null) {
    		// The outgoing screen gets onShouldClearResources before it is replaced, as everywhere else
    		// the root screen is removed.
    		oldRootFragment.onShouldClearResources();
    	}

        if (fragmentBundle != null) {
            fragment.setArguments(fragmentBundle);
        }

		final FragmentTransaction transaction = fragmentManager.beginTransaction();

        // Animate the fragment switch
        transaction.setCustomAnimations(R.anim.np__slide_in_left,
                                        R.anim.np__slide_out_left,
                                        R.anim.np__slide_in_right,
                                        R.anim.np__slide_out_right);

		// Replacing under the fixed tag keeps a single root screen. Adding to the back stack lets
		// popRootFragment return to the previous one.
		transaction.replace(R.id.np__main_fragment_container, fragment, "NPRootFragment");
		transaction.addToBackStack(null);
		// commit is asynchronous, so getRootFragment still returns the previous screen until this
		// transaction has run.
		transaction.commit();

		// This is called on the new fragment right after commit, before the transaction has
		// necessarily run.
		fragment.onDisplayed();
	}

	/**
	 * Adds new fragment which will show the friends tournament start screen
	 */
    void startFriendsTournament(Tournament selectedTournament, int matchId) {
    	// An unknown match id shows MatchNotFound and leaves the stored extra info unchanged.
    	if (!isMatchAvailable(matchId)) {
    		showMatchNotFound();

    	} else {
    		final BaseFragment rootFragment = getRootFragment();
    		// The login screen is dropped so that backing out of the game screen does not return
    		// to it.
    		if ((rootFragment != null) && (rootFragment instanceof UserLoadingFragment)) {
    			// Remove the login screen from the stack
    			popRootFragment();
    		}

    		// Add the friend experience info values
    		TransientStore.remove("EXTRA_INFO_KEY_MATCH_FRIENDS");
    		// With the match id stored and the friends list removed, a later
    		// startTournamentByExtraInfo reopens this match rather than creating a new one.
    		TransientStore.put("EXTRA_INFO_KEY_MATCH_ID", Integer.valueOf(matchId));
    		TransientStore.put("EXTRA_INFO_KEY_TOURNAMENT_TYPE", "EXTRA_INFO_VALUE_TOURNAMENT_IS_WITH_FRIENDS");

    		// Pack the additional information into the fragment arguments
			Bundle fragmentBundle = new Bundle();
			// putTournament returns the bundle to use, so its result replaces the local one.
			fragmentBundle = TransientStore.putTournament(selectedTournament, fragmentBundle);
			TransientStore.putMatchId(matchId, fragmentBundle);

			loadRootFragment(ScreenType.TournamentLoadingFriends, fragmentBundle);
    	}
    }

	/**
	 * This will post a request to create a new match for the selected tournament against the friends list.
	 */
	private void createMatchWithFriends(Collection<FriendsService.FriendEntry> friends, Tournament tournament) {
		// Show loading UI with calling to create a match
		final String title = Nextpeer.getInstance().getContext().getString(R.string.np__invite_fb_friends_creating_match);

    	// The dialog is created once and reused. The request callbacks dismiss it and reset the
    	// field.
    	if (loadingDialog == null) {

    		// Make sure we have an activity to create the progress dialog with
    		final BaseFragment rootFragment = getRootFragment();

    		// Without an activity no dialog is shown, but the request below is still sent.
    		if ((rootFragment != null ? rootFragment.getActivity() : null) != null) {
        		loadingDialog = new ProgressDialog(rootFragment.getActivity());
            	loadingDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            	loadingDialog.setCancelable(false);
            	// Cancelling the dialog runs cleanUp, which cancels both pending requests.
            	loadingDialog.setOnCancelListener(new DialogCancelListener(this));
    		} else {
    			NpLog.error("showLoading failed - Could not extract the activity from the current fragment, could not create the dialog");
    		}
    	}

    	if (loadingDialog != null) {
			loadingDialog.setMessage(title);
	    	loadingDialog.show();
    	}

		// Send the create match request
		if (createMatchRequest != null) {
			// Only one create request is tracked. The older one is cancelled before a new one is
			// sent.
			WebServiceClient.getInstance().cancelRequest(createMatchRequest);
			createMatchRequest = null;
		}

		// Only the user ids go to the server. The full entries go to the callback to build the
		// local match.
		final ArrayList<String> userIds = new ArrayList<String>();
		for (FriendsService.FriendEntry friend : friends) {
			userIds.add(friend.id);
		}

		WebServiceClient.getInstance().createMatch(userIds, tournament, new CreateMatchCallback(this, friends, tournament));
	}

	////////////////// Delegates Callback ///////////////////

	@Override
	public final void onInviteFriends(Collection<FriendsService.FriendEntry> friends) {
		final Tournament selectedTournament = TransientStore.getSingleTournament();
	    // Without a preselected tournament, the friends wait in TransientStore until
	    // onTournamentSelected. The match id is removed because startTournamentByExtraInfo checks
	    // it before the friends list.
	    if (selectedTournament == null) {

	    	// User needs to pick a tournament
	    	TransientStore.remove("EXTRA_INFO_KEY_MATCH_ID");
	    	TransientStore.put("EXTRA_INFO_KEY_TOURNAMENT_TYPE", "EXTRA_INFO_VALUE_TOURNAMENT_IS_WITH_FRIENDS");
	    	TransientStore.put("EXTRA_INFO_KEY_MATCH_FRIENDS", friends);

	    	loadRootFragment(ScreenType.TournamentSelection, null);

	    } else {
	    	// Tournament is already set
	    	createMatchWithFriends(friends, selectedTournament);
	    }
	}

	@Override
	public final void onConfirm() {
		dismissUi(true);
	}

	@Override
	public final void onCurrentMatchesClicked() {
		loadRootFragment(ScreenType.CurrentMatches, null);
	}

	@Override
	public final void onSignedOut() {
		// The stored credentials are dropped before the login screen is shown again.
		Nextpeer.getInstance().destroyLocalCredentials();
		popRootFragment();
    	showUserLogin();
	}

	@Override
	public final void onTournamentSelected(Tournament selectedTournament) {
		startTournamentByExtraInfo(selectedTournament);
	}

	@Override
	public final void showLoading() {
		// The current tournament is stored for replay and the profile invalidated. After the login
		// screen reloads it, onProfileLoaded starts that tournament.
		TransientStore.put("EXTRA_INFO_KEY_TOURNAMENT_TO_PLAY_AGAIN", TransientStore.getCurrentTournament());
		TransientStore.put("EXTRA_INFO_KEY_TOURNAMENT_TYPE", "EXTRA_INFO_VALUE_TOURNAMENT_IS_WITH_RANDOM");
		final ProfileManager manager = ProfileManager.getInstance();
		if (manager != null) {
			final UserProfile profile = manager.getProfile();
	        if (profile != null) {
	        	profile.invalidate();
	        }
		}

		showUserLogin();
	}

	/**
	 * This only acts when no screen is shown, so a login request while the UI is open is ignored.
	 */
	public final void onLoginRequired() {
		if (getRootFragment() == null) {
			loadRootFragment(ScreenType.UserLogin, null);
			Nextpeer.getInstance().notifyNextpeerAppear();
		}
	}

	public final void onMatchRequested(int matchId) {
		Nextpeer.getInstance().notifyNextpeerAppear();

		openMatch(matchId, true);
	}

	@Override
	public final void onProfileLoaded() {
		// The login screen is popped first, so the next screen takes its place in the back stack.
		popRootFragment();

		// take removes each key, so a replay or a requested match runs only once per profile load.
		// Play again is checked before match details.
		if (TransientStore.containsTransient("EXTRA_INFO_KEY_TOURNAMENT_TO_PLAY_AGAIN")) {
			// We are about to play a tournament which is already in the current tournament item list
			Tournament selectedTournament = (Tournament) TransientStore.take("EXTRA_INFO_KEY_TOURNAMENT_TO_PLAY_AGAIN");
			startTournamentByExtraInfo(selectedTournament);

		} else if (TransientStore.containsTransient("EXTRA_INFO_KEY_SHOW_MATCH_DETAILS")) {
			int matchId = ((Integer) TransientStore.take("EXTRA_INFO_KEY_SHOW_MATCH_DETAILS")).intValue();
			openMatch(matchId, false);

		} else {
			if (TransientStore.isFacebookAccount()) {
				loadRootFragment(ScreenType.Home, null);
			} else {
				startTournamentOrSelect();
			}

			// Users still at FIRST_INTERACTION get the customize screen pushed on top of the first
			// screen.
			if (LocalUserPrefs.getNewUserState() == ConnectionStage.FIRST_INTERACTION) {
				showCustomize(ConnectionStage.FIRST_INTERACTION);
			}
		}
	}

	@Override
	public final void onPlayAgain(TournamentMatch match) {
		// Extract the tournament and set it as the play again tournament
		final ProfileManager profileManager = ProfileManager.getInstance();
		if (profileManager == null) {
			NpLog.error("Could not replay the match. User details model does not exist");
		} else {
			Tournament selectedTournament = null;

			final UserProfile profile = profileManager.getProfile();
			if (profile != null) {
				selectedTournament = profile.getTournament(match.tournamentId);
			}

			// If the profile lacks the tournament, nothing is stored and the UI stays as it is.
			if (selectedTournament == null) {
				NpLog.error("Could not find tournmanet with key " + match.tournamentId + " matchId: " + match.matchId);
			} else {
				// The friends type plus the match id make startTournamentByExtraInfo reopen this
				// match after the profile reloads.
				TransientStore.put("EXTRA_INFO_KEY_TOURNAMENT_TO_PLAY_AGAIN", selectedTournament);
				TransientStore.put("EXTRA_INFO_KEY_TOURNAMENT_TYPE", "EXTRA_INFO_VALUE_TOURNAMENT_IS_WITH_FRIENDS");
				TransientStore.put("EXTRA_INFO_KEY_MATCH_ID", Integer.valueOf(match.matchId));

				if (profile != null) {
					profile.invalidate();
				}

				showUserLogin();
			}
		}
	}

	@Override
	public final void onProfileRetry() {
		dismissUi(true);
	}

	@Override
	public final void onPlayRequested() {
		dismissUi(false);
	}

	@Override
	public final void onPlayWithFriendsClicked() {
		showInviteFriends();
	}

	@Override
	public final void onPlayRandomClicked() {
		TransientStore.put("EXTRA_INFO_KEY_TOURNAMENT_TYPE", "EXTRA_INFO_VALUE_TOURNAMENT_IS_WITH_RANDOM");
		startTournamentOrSelect();
	}

	@Override
	public final void onLoadingFinished() {
		dismissUi(false);
	}

	@Override
	public final void onTournamentStarted() {
		dismissUi(false);
	}

	@Override
	public final void onMatchSelected(TournamentMatch match) {
		// The id is also kept in TransientStore, where startTournamentByExtraInfo looks for it.
		TransientStore.put("EXTRA_INFO_KEY_MATCH_ID", Integer.valueOf(match.matchId));
		showTournamentResults(match.matchId);
	}

	@Override
	public final void onPlayNow() {
		dismissUi(true);
	}

	@Override
	public final void onDisconnectConfirmed() {
		dismissUi(true);
	}

	@Override
	public final void onFriendsApproved() {
		popRootFragment();
		showInviteFriends();
	}

	/**
	 * Dismisses the UI and calls for the callbacks as requested.
	 */
	private void dismissUi(boolean cleanSession) {
		final BaseFragment rootFragment = getRootFragment();
		if (rootFragment != null) {
			rootFragment.onShouldClearResources();
		}

    	if (cleanSession) {
    		// Clearing happens before the listener runs, so a later resumeFromExtraInfo finds no
    		// tournament type.
    		TransientStore.clear();
    	}

    	if (dismissListener != null) {
    		dismissListener.onShouldDismiss(cleanSession);
    	}
	}

	@Override
	public final void onResultsClosed() {
		dismissUi(true);
	}

	@Override
	public final void onArchive(TournamentMatch match) {
        if (match != null) {
        	// Open matches are forfeited and all others archived. Both share matchActionRequest,
        	// so a pending action of either kind is cancelled first.
        	if (match.getStatus() == TournamentMatch.MatchStatus.NPTournamentMatchInfoStatusTypeOpen) {
    			if (matchActionRequest != null) {
    				WebServiceClient.getInstance().cancelRequest(matchActionRequest);
    				matchActionRequest = null;
    			}

    			if (match != null) {
    				int matchId = match.matchId;
    				WebServiceClient.getInstance().forfeitMatch(match, new ForfeitMatchCallback(this, matchId));
    			}
        	} else {
    			if (matchActionRequest != null) {
    				WebServiceClient.getInstance().cancelRequest(matchActionRequest);
    				matchActionRequest = null;
    			}

				int matchId = match.matchId;
				WebServiceClient.getInstance().archiveMatch(match, new ArchiveMatchCallback(this, matchId));
        	}
        }
	}

    public final void onShare() {
        // Nothing to do here
    }

	/*******************************************************************
	 *
	 * External manipulation methods
	 *
	 *******************************************************************/

	/**
	 * Starts the selected tournament according to the stored extra info
	 */
	private void startTournamentByExtraInfo(Tournament selectedTournament) {
		// The UI is dismissed without clearing data when the type is missing or unknown, or when a
		// friends game has neither a match id nor a friends list.
		boolean startedTournament = false;

		// Load detailed information in order to start the game correctly
		if (TransientStore.containsTransient("EXTRA_INFO_KEY_TOURNAMENT_TYPE")) {
			// This uses get rather than take, so the type stays stored for a later
			// resumeFromExtraInfo.
			final String tournamentType = (String) TransientStore.get("EXTRA_INFO_KEY_TOURNAMENT_TYPE");
			if (tournamentType != null) {
				if (tournamentType.equals("EXTRA_INFO_VALUE_TOURNAMENT_IS_WITH_RANDOM")) {
					startedTournament = true;
					startRandomTournament(selectedTournament);

				} else if (tournamentType.equals("EXTRA_INFO_VALUE_TOURNAMENT_IS_WITH_FRIENDS")) {
					startedTournament = true;

					// A stored match id wins over a stored friends list.
					if (TransientStore.containsTransient("EXTRA_INFO_KEY_MATCH_ID")) {
						int matchId = ((Integer) TransientStore.get("EXTRA_INFO_KEY_MATCH_ID")).intValue();
						startFriendsTournament(selectedTournament, matchId);

					} else if (TransientStore.containsTransient("EXTRA_INFO_KEY_MATCH_FRIENDS")) {
						@SuppressWarnings("unchecked")
						Collection<FriendsService.FriendEntry> friends = (Collection<FriendsService.FriendEntry>) TransientStore.get("EXTRA_INFO_KEY_MATCH_FRIENDS");
						createMatchWithFriends(friends, selectedTournament);

					} else {
						NpLog.error("startTournamentByExtraInfo could not find the match id or friends list");
						startedTournament = false;
					}
				}
			}
		}

		if (!startedTournament) {
			NpLog.error("startTournamentByExtraInfo could not find the relevent data to load the selected tournament item. Dismiss UI");
			dismissUi(false);
		}
	}

	/**
	 * Adds new fragment which will show the random start screen
	 */
	private void startRandomTournament(Tournament selectedTournament) {
		final BaseFragment rootFragment = getRootFragment();
		if ((rootFragment != null) && (rootFragment instanceof UserLoadingFragment)) {
			// Remove the login screen from the stack
			popRootFragment();
		}

		// Add extra information about the experience to load valid data for the next screen
		TransientStore.put("EXTRA_INFO_KEY_TOURNAMENT_TYPE", "EXTRA_INFO_VALUE_TOURNAMENT_IS_WITH_RANDOM");

		// Pack the additional information into the fragment arguments
		Bundle fragmentBundle = new Bundle();
		fragmentBundle = TransientStore.putTournament(selectedTournament, fragmentBundle);

		loadRootFragment(ScreenType.TournamentLoadingRandom, fragmentBundle);
	}

	/**
	 * Method which will determine whether or not a match is available for results screen
	 */
	private static boolean isMatchAvailable(int matchId) {
		boolean result = false;
		// This is false when there is no session manager, no credentials, no profile manager or no
		// loaded profile.
		if (AccountManager.getInstance() != null && !AccountManager.getInstance().hasNoCredentials()
				&& ProfileManager.getInstance() != null) {
			UserProfile details = ProfileManager.getInstance().getProfile();
			result = details != null && details.getMatchById(matchId) != null;
		}
		return result;
	}

	/**
	 * This will show the relevant fragment results in order to present the tournament with friends results.
	 */
	private void showTournamentResults(int matchId) {

		Bundle resultsScreenInfo = new Bundle();
		resultsScreenInfo = TransientStore.putMatchId(matchId, resultsScreenInfo);

		loadRootFragment(ScreenType.TournamentResultsFriends, resultsScreenInfo);

		// Users at the TOURNAMENT_RESULTS stage get the customize screen on top of the results.
		if (LocalUserPrefs.getNewUserState() == ConnectionStage.TOURNAMENT_RESULTS)
		{
			showCustomize(ConnectionStage.TOURNAMENT_RESULTS);
		}
	}

	public final void showDisconnect() {
		if (getRootFragment() == null) {
			loadRootFragment(ScreenType.TournamentDisconnect, null);
			Nextpeer.getInstance().notifyNextpeerAppear();
		}
	}

	@Override
	public final void onDismissed() {
		final BaseFragment rootFragment = getRootFragment();
		if ((rootFragment != null) && (rootFragment instanceof FriendsInviteFragment)) {
			// Only the invite screen is popped; any other root screen stays.
			popRootFragment();
		}
	}

	/**
	 * Resumes the current UI according to the information passed to us regarding how we should show the experience.
	 */
	public final void resumeFromExtraInfo() {
		// This only runs when no screen is shown. The type and match id are taken, so a repeated
		// call with nothing new stored shows the disconnect screen.
		if (getRootFragment() == null) {
			boolean consumedInfo = false;

			if (TransientStore.containsTransient("EXTRA_INFO_KEY_TOURNAMENT_TYPE")) {
				Nextpeer.getInstance().notifyNextpeerAppear();

				final String tournamentType = (String) TransientStore.take("EXTRA_INFO_KEY_TOURNAMENT_TYPE");

				if (TransientStore.isFacebookAccount()) {
	    			loadRootFragment(ScreenType.Home, null);
				}

				if (tournamentType != null) {

					// Decide on the data we should load
					if (tournamentType.equals("EXTRA_INFO_VALUE_TOURNAMENT_IS_WITH_RANDOM")) {
						// This is a random experience

						loadRootFragment(ScreenType.TournamentResultsRandom, null);

						if (LocalUserPrefs.getNewUserState() == ConnectionStage.TOURNAMENT_RESULTS)
                        {
                            showCustomize(ConnectionStage.TOURNAMENT_RESULTS);
                        }

						consumedInfo = true;

					// Decide on the data we should load
					} else if (tournamentType.equals("EXTRA_INFO_VALUE_TOURNAMENT_IS_WITH_FRIENDS")
							&& TransientStore.containsTransient("EXTRA_INFO_KEY_MATCH_ID")) {
						// This is a friend experience

						int matchId = ((Integer) TransientStore.take("EXTRA_INFO_KEY_MATCH_ID")).intValue();
						showTournamentResults(matchId);

						consumedInfo = true;
					}
				}
			}

			// Anything that did not reach a results screen, including a friends game without a
			// match id, ends on the disconnect screen.
			if (!consumedInfo) {
				showDisconnect();
			}
		}
	}

	/**
	 * Cleans up the current fragment host
	 */
	public final void cleanUp() {
		// Pending requests are cancelled and their handles cleared before the current screen is
		// notified.
		if (createMatchRequest != null) {
			WebServiceClient.getInstance().cancelRequest(createMatchRequest);
			createMatchRequest = null;
		}

		if (matchActionRequest != null) {
			WebServiceClient.getInstance().cancelRequest(matchActionRequest);
			matchActionRequest = null;
		}

		final BaseFragment rootFragment = getRootFragment();
		if (rootFragment != null) {
			rootFragment.onBackPressed();
		}

		// A single back stack entry means only the current screen remains, so the UI is dismissed
		// with data cleared.
		if ((fragmentManager.getBackStackEntryCount() == 1) && (dismissListener != null)) {
    		dismissListener.onShouldDismiss(true);
        }
	}

	/**
	 * Tell the fragment host to pause the current root fragment
	 */
	public final void pauseRootFragment() {
		final BaseFragment rootFragment = getRootFragment();
		if (rootFragment != null) {
			rootFragment.onScreenOff();
		}
	}

	/**
	 * Determines if the current the host can close the experience
	 * @return true if the host can close the experience or false if it can't
	 */
	public final boolean canClose() {
		final BaseFragment rootFragment = getRootFragment();
        // With no screen shown, the experience may always close.
        return (rootFragment == null ? true : rootFragment.isDismissable());
	}

	@Override
	public final SupportedDelegate getSupportedDelegate(ScreenType screenType) {
		// Validate that the passed fragment type should be supported by this host
		switch (screenType) {

            // Core screens
            case Home:
            case TournamentSelection:
            case TournamentLoadingRandom:
            case TournamentLoadingFriends:
            case TournamentDisconnect:
            case TournamentResultsFriends:
            case TournamentResultsRandom:
            case UserLogin:
            case UserCustomize:
            case CurrentMatches:
            case MatchNotFound:
            case InviteFBFriends:
                return this;

		    // Or unsupported screens
			case Unknown:
			default:
				break;
		}

		throw new IllegalArgumentException("The given fragmentType has not any supported delegate - " + screenType.toString());
	}

	public final void showCustomize(ConnectionStage location) {
        // NONE means no customize screen is wanted, so nothing is loaded.
        if (location != ConnectionStage.NONE) {

            Bundle fragmentBundle = new Bundle();
            fragmentBundle = TransientStore.putUserCustomizeScreenLocation(location, fragmentBundle);

            loadRootFragment(ScreenType.UserCustomize, fragmentBundle);
        }
	}

	@Override
	public final void onCustomizeDismissed() {
		clearBackStackToLogin();
	}

    @Override
    public final void onCustomizeCompleted() {
        // When the customize screen is the only entry, the whole UI is dismissed; otherwise it is
        // popped to reveal the screen below.
        if (fragmentManager.getBackStackEntryCount() == 1) {
            dismissUi(true);
        } else {
            popRootFragment();
        }
    }

	@Override
	public final void onReplayRequested() {
		dismissUi(true);
	}

	@Override
	public final void onMatchNotFoundConfirmed() {
	    clearBackStackToLogin();
	}

}
