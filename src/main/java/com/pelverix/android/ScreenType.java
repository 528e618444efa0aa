/*
 * Enumerates screens, pairing each with a fixed integer code from 0 to 12. The code is kept in a
 * private field that this enum never reads.
 */
package com.pelverix.android;

enum ScreenType {

    Unknown(0),

    Home(1),

    TournamentSelection(2),

    TournamentLoadingRandom(3),

    TournamentLoadingFriends(4),

    TournamentResultsRandom(5),

    TournamentResultsFriends(6),

    InviteFBFriends(7),

    TournamentDisconnect(8),

    UserLogin(9),

    CurrentMatches(10),

    MatchNotFound(11),

    UserCustomize(12);

    private final int code;

    private ScreenType(final int code) {
        this.code = code;
    }
}
