package com.pelverix.android;

import android.os.Bundle;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Static, process-wide state shared between screens. The HashMap is not synchronized and nothing
 * here adds locking.
 */
final class TransientStore {

    private static final HashMap<String, Object> transientData = new HashMap<String, Object>();

    private static final String selectedTournamentKey = "selectedTournament";
    private static final String matchIdKey = "matchId";

    public static boolean containsTransient(String key) {
        return transientData.containsKey(key);
    }

    public static void put(final String key, final Object object) {
        transientData.put(key, object);
    }

    public static Object get(final String key) {
        return transientData.get(key);
    }

    /**
     * Returns null both for a missing key and for a key stored with null. The key is removed in
     * either case.
     */
    public static Object take(final String key) {
        final Object retVal = transientData.get(key);
        remove(key);
        return retVal;
    }

    public static void remove(final String key) {
        transientData.remove(key);
    }

    /**
     * Stores a matchId in the bundle, beware that the bundle should be reused in order for the matchId
     * to be available in the next screen.
     *
     * @param extras Transmitted to the next screen.
     */
    public static Bundle putMatchId(final int matchId, final Bundle extras) {
        // Writes into the caller's bundle and returns that same instance. A null bundle is
        // rejected rather than replaced.
        if(extras != null) {
            extras.putInt(matchIdKey, matchId);
        } else {
            throw new IllegalArgumentException("putMatchIdInBundle has to accept args, not null");
        }

        return extras;
    }

    /**
     * Retrieves a matchId from the bundle if present, or 0 otherwise.
     *
     * @param extras Reused screen transmission argument.
     */
    public static int getMatchId(final Bundle extras) {
        // 0 doubles as "absent", so a stored match id of 0 cannot be told apart from no id.
        int retVal = 0;
        if(extras != null && extras.containsKey(matchIdKey)) {
            retVal = extras.getInt(matchIdKey);
        }

        return retVal;
    }

    /**
     * Stores a tournamentItem in the bundle, beware that the bundle should be reused in order for the
     * tournamentItem to be available in the next screen.
     *
     * @param tournament The tournamentItem to transmit.
     * @param extras Transmitted to the next screen.
     */
    public static Bundle putTournament(final Tournament tournament, final Bundle extras) {
        if(tournament != null)  {
            if (extras != null) {
                // Stored as Serializable. getTournament casts it back to Tournament under the same
                // key.
                extras.putSerializable(selectedTournamentKey, tournament);
            } else {
                throw new IllegalArgumentException("putTournamentItemInBundle has to accept args, not null");
            }
        } else {
            throw new IllegalArgumentException("putTournamentItemInBundle has to accept selectedTournament, not null");
        }

        return extras;
    }

    /**
     * Retrieves a tournament from the bundle if present, or null otherwise.
     *
     * @param extras Reused screen transmission argument.
     */
    public static Tournament getTournament(final Bundle extras) {
        Tournament tournament = null;
        if(extras != null && extras.containsKey(selectedTournamentKey)) {
            tournament = (Tournament) extras.getSerializable(selectedTournamentKey);
        }

        return tournament;
    }

    public static Tournament getSingleTournament() {
        Tournament retVal = null;
        final ProfileManager nextpeerSession = ProfileManager.getInstance();
        final UserProfile userSession = nextpeerSession != null ? nextpeerSession.getProfile() : null;
        if(userSession != null) {
            final ArrayList<Tournament> tournaments = userSession.getTournaments();

            // Only an unambiguous choice counts: zero tournaments or two and more give null.
            if(tournaments != null && tournaments.size() == 1) {
                retVal = tournaments.get(0);
            }
        }

        return retVal;
    }

    public static Tournament getCurrentTournament() {
        // First try the room manager's tournament.
        Tournament retVal = TournamentService.getInstance().getCurrentItem();

        // In case it is null try getting an implicit choice.
        if (retVal == null) {
            // The room manager's selection wins. The single profile tournament is only a fallback,
            // so the result can still be null.
            retVal = getSingleTournament();
        }

        return retVal;
    }

    public static boolean isFacebookAccount(){
    	boolean isFacebookAccount = false;
    	final AccountManager accountManager = AccountManager.getInstance();
    	// The account manager's type decides first. The profile user's flag is consulted only when
    	// that type is not Facebook or there is no manager.
    	if(accountManager != null && accountManager.getAccountType() == AccountManager.AccountType.UserAccountTypeFacebook) {
    		isFacebookAccount = true;
    	} else {
            final ProfileManager nextpeerSession = ProfileManager.getInstance();
            final UserProfile userSession = nextpeerSession != null ? nextpeerSession.getProfile() : null;
            if(userSession != null) {
                isFacebookAccount = userSession.player.isFacebookUser();
            }
    	}
    	return isFacebookAccount;
    }

    private static final String userCustomizeScreenLocationKey = "userCustomizeScreenLocation";

    /**
     * Stores a location value in the bundle, beware that the bundle should be reused in order for the
     * location value to be available in the next screen.
     *
     * @param screenLocation The location value to transmit.
     * @param extras Transmitted to the next screen.
     */
    public static Bundle putUserCustomizeScreenLocation(final ConnectionStage screenLocation, final Bundle extras) {
    	if(screenLocation != null)  {
    		if (extras != null) {
    			// Stored as its int value; getUserCustomizeScreenLocation maps it back with
    			// fromValue.
    			extras.putInt(userCustomizeScreenLocationKey, screenLocation.getValue());
    		} else {
    			throw new IllegalArgumentException("putUserCustomizeScreenLocationInBundle has to accept args, not null");
    		}
    	} else {
    		throw new IllegalArgumentException("putUserCustomizeScreenLocationInBundle has to accept screenLocation, not null");
    	}

    	return extras;
    }

    /**
     * Retrieves a location value from the bundle if present, or NONE otherwise.
     *
     * @param extras Reused screen transmission argument.
     */
    public static ConnectionStage getUserCustomizeScreenLocation(final Bundle extras) {
    	// NONE is returned for a null bundle or a missing key.
    	ConnectionStage location = ConnectionStage.NONE;
    	if(extras != null && extras.containsKey(userCustomizeScreenLocationKey)) {
    		location = ConnectionStage.fromValue(extras.getInt(userCustomizeScreenLocationKey));
    	}

    	return location;
    }

    public static void clear() {
        // Empties only the key/value map. Values already put into bundles are unaffected.
        transientData.clear();
    }
}
