/*
 * Handles the server's reply to createMatchWithFriends by reading the new match id, seeding the
 * cached profile with a local open match of the invited friends plus the admin, and handing off to
 * startFriendsTournament. An unparsable body, a missing or zero id, or a network failure ends in
 * failedToCreateMatch, which shows an error alert whose confirm dismisses the UI. Every path
 * dismisses the shared loading dialog and clears createMatchRequest, so a later attempt finds
 * nothing to cancel.
 */
package com.pelverix.android;

import java.util.ArrayList;
import java.util.Collection;

final class CreateMatchCallback extends ApiCallback {

    final RootFragmentHost owner;
    
    /**
     * These are the friends whose ids were sent to the server, reused here to list them as invited
     * players.
     */
    private final Collection<FriendsService.FriendEntry> invitedFriends;
    private final Tournament tournament;

    CreateMatchCallback(RootFragmentHost rootFragmentHost,
            Collection<FriendsService.FriendEntry> friends, Tournament tournament) {
        owner = rootFragmentHost;
        invitedFriends = friends;
        this.tournament = tournament;
    }

    @Override
    public final void onRequestStarted(RequestHandle request) {
        // The handle is stored so a new createMatchWithFriends call, or cleanUp, can cancel this
        // request while it is pending.
        owner.createMatchRequest = request;
    }
    
    @Override
    public final void onSuccess(String jsonMessage) {           
        try {
            // A parse error, or getAsInt on a non-numeric matchId, throws and is caught below,
            // which reports the failure.
            final com.google.gson.JsonElement json = new com.google.gson.JsonParser().parse(jsonMessage);
            if (json.isJsonObject()) {
                // Extract the matchId value from the match model
                int matchId = 0;

                final com.google.gson.JsonObject object = json.getAsJsonObject();
                if (object.has("matchId")) {
                   matchId = object.get("matchId").getAsInt();
                }

                // Zero doubles as "absent". For example, {"matchId": 42} yields 42 and continues,
                // while {} or {"matchId": 0} leaves 0 and is reported as a failure.
                if (matchId == 0) {
                    NpLog.error("Create match failed - could not extract matchId from valid request");
                    owner.failedToCreateMatch();
                } else {

                    ProfileManager manager = ProfileManager.getInstance();
                    UserProfile profile = manager != null ? manager.getProfile() : null;

                    // The local match matters because startFriendsTournament checks
                    // isMatchAvailable. With no profile that check fails, and the match-not-found
                    // screen is shown instead. An existing match with this id is left untouched.
                    if (profile != null && profile.getMatchById(matchId) == null) {
                        // If there's no existing match, create a local one to show over the results screen
                        ArrayList<TournamentMatchPlayer> matchPlayerList = new ArrayList<TournamentMatchPlayer>();

                        // Add all the friends to the list
                        for (FriendsService.FriendEntry friendEntry : invitedFriends) {
                            TournamentMatchPlayer player = new TournamentMatchPlayer(-999,
                                    -999,
                                    TournamentMatchPlayer.TournamentMatchPlayerStatus.NPTournamentMatchPlayerStatusTypeInvited,
                                    friendEntry.name,
                                    friendEntry.id,
                                    friendEntry.thumbnailUrl,
                                    false);

                            matchPlayerList.add(player);
                        }

                        // Add the admin to the list
                        TournamentMatchPlayer player = new TournamentMatchPlayer(-999,
                                -999,
                                TournamentMatchPlayer.TournamentMatchPlayerStatus.NPTournamentMatchPlayerStatusTypeCreated,
                                profile.player.getName(),
                                profile.player.userId,
                                profile.player.getImageUrl(),
                                false);

                        matchPlayerList.add(player);

                        // Create the match and store it in the profile
                        TournamentMatch match = new TournamentMatch(profile.player.userId, matchId, tournament.getLimit(),
                                TournamentMatch.MatchStatus.NPTournamentMatchInfoStatusTypeOpen.getValue(), matchPlayerList,
                                tournament.getPublicId());
                        
                        profile.addMatch(match);
                    }

                    // Pop the tournament selection from the stack
                    BaseFragment rootFragment = owner.getRootFragment();
                    // The selection screen is popped first so it is not left on the back stack
                    // beneath the friends loading screen.
                    if ((rootFragment != null) && (rootFragment instanceof TournamentSelectionFragment)) {
                        owner.popRootFragment();
                    }

                    // Launch the created match
                    owner.startFriendsTournament(tournament, matchId);
                }
            } else {
                NpLog.error("Create match failed - could not parse the JSON request");
                owner.failedToCreateMatch();
            }

        } catch (Exception parseException) {
            NpLog.error("Create match failed parsing with error: " + parseException);
            owner.failedToCreateMatch();
        }

        // This runs after the success branch, both failure branches and the caught exception, so
        // the dialog is closed whatever the reply held.
        if (owner.loadingDialog != null) {
            owner.loadingDialog.dismiss();
            owner.loadingDialog = null;
        }
        
        owner.createMatchRequest = null;
    }

    @Override
    public final void onFailure(Throwable e, ErrorType errorType) {
        NpLog.error("Create match failed with error: " + e);

        if (owner.loadingDialog != null) {
            owner.loadingDialog.dismiss();
            owner.loadingDialog = null;
        }
        
        owner.createMatchRequest = null;
        // The dialog is dismissed and the field cleared before the error alert is shown, so the
        // alert does not appear beneath the progress dialog.
        owner.failedToCreateMatch();
    }
    
}
