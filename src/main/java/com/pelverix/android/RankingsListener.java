package com.pelverix.android;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;

import com.image.loader.ImageFetcher;

import java.util.ArrayList;
import java.util.List;

/**
 * Tournament events listener that keeps the ranking view up to date.
 */
final class RankingsListener extends TournamentListener {

    final InGameNotifier owner;

    RankingsListener(final InGameNotifier owner) {
        super();
        this.owner = owner;
    }

    @Override
    public final void onDisconnectFromServer() {
        this.owner.scheduleHide();
    }

    @Override
    public final void onEncounterError(final String errorMessage) {
        this.owner.scheduleHide();
    }

    @Override
    public final void onReceiveTournamentStatus(final NextpeerTournamentStatusInfo statusInfo) {
        // Updates are ignored while hidden through setVisible or when no tournament is running.
        if (!this.owner.visible || !TournamentService.getInstance().isStarted()) {
            return;
        }
        final List<NextpeerTournamentPlayerResult> allResults = statusInfo.sortedResults;
        final int tournamentSize = allResults.size();

        // Rankings are only shown with at least two players
        if (tournamentSize < 2) {
            return;
        }

        // retrieve the current user to know what to render as selection
        final ProfileManager pm = ProfileManager.getInstance();
        if (pm == null) {
            return;
        }
        final UserProfile currentProfile = pm.getProfile();
        if (currentProfile == null) {
            return;
        }
        final String currentPlayerId = currentProfile.player.userId;

        // count the players ranked ahead of the current player
        int playerCount = 0;
        boolean reachedCurrentPlayer = false;
        final List<NextpeerTournamentPlayer> players = new ArrayList<NextpeerTournamentPlayer>(tournamentSize);
        // playerCount ends as the current player's index in sortedResults, or the list size if the
        // player is absent.
        for (final NextpeerTournamentPlayerResult serverPlayer : allResults) {
            players.add(serverPlayer.player);

            if (!reachedCurrentPlayer) {
                final String otherPlayerId = serverPlayer.player.playerId;
                if (TextUtils.equals(currentPlayerId, otherPlayerId)) {
                    reachedCurrentPlayer = true;
                }
                if (!reachedCurrentPlayer) {
                    playerCount++;
                }
            }
        }

        // show up to three players, starting one ahead of the current player where the list allows
        final int prevIndex = Math.max(Math.min(playerCount - 1, tournamentSize - 3), 0);
        // This is a count, not an index; the window is prevIndex to prevIndex + shownCount.
        final int shownCount = Math.min(3, tournamentSize);

        // get the list of players we're going to refer to and their profile
        final List<NextpeerTournamentPlayer> playerList = players.subList(prevIndex, prevIndex + shownCount);
        List<Bitmap> results = new ArrayList<Bitmap>(playerList.size());

        // load each shown player's image as a circle, from the cache when possible
        for (final NextpeerTournamentPlayer player : playerList) {
            final String playerProfileImageUrl = player.playerImageUrl;
            // The prefix keeps cropped circles apart from any uncropped entry cached under the
            // plain URL.
            final String key = "DisplayCircle" + playerProfileImageUrl;

            /* Retrieve from cache */
            Bitmap bmp = (Bitmap) this.owner.imageCache.get(key);
            if (bmp == null) {
                final Bitmap original = ImageFetcher.fetchBitmap(playerProfileImageUrl);
                if (original != null) {
                    bmp = InGameNotifier.cropCircle(original);
                    // Only successful fetches are cached, so a failed URL is fetched again on the
                    // next update.
                    this.owner.imageCache.put(key, bmp);
                }
            }

            // fall back to the placeholder image
            if (bmp == null) {
                bmp = (Bitmap) this.owner.imageCache.get("http://images.example/defaultimage1983.png");
                // create a new circle bitmap
                if (bmp == null) {
                    final Resources res = this.owner.context.getResources();
                    bmp = InGameNotifier.cropCircle(BitmapFactory.decodeResource(res, R.drawable.np__ic_thumbnail_place_holder));
                    // The placeholder circle is cropped once and then shared by every player
                    // without an image.
                    this.owner.imageCache.put("http://images.example/defaultimage1983.png", bmp);
                }
            }
            if (bmp != null) {
                results.add(bmp);
                // remember the key so it is released when the view is hidden
                this.owner.loadedImageKeys.add(key);
            } else {
                // A single missing image makes results null for the whole window.
                results = null;
                break;
            }
        }

        // grab or create the view
        if (this.owner.view == null) {
            // Only the first update after a hide creates a view; later ones move the selection in
            // the existing view.
            final NextpeerSettings.NextpeerRankingDisplayStyle style = Nextpeer.getInstance().getSettings().inGameNotificationStyle;
            // Check which kind of view should be added to the screen
            switch (style) {

                case LIST:
                    final NextpeerSettings.NextpeerRankingDisplayAlignment alignment = Nextpeer.getInstance().getSettings().inGameNotificationAlignment;
                    // Choose the proper alignment and create the associated view
                    switch (alignment) {
                        case VERTICAL:
                            this.owner.view = new NPRanksListVerticalView(this.owner.context);
                            break;

                        case HORIZONTAL:
                            this.owner.view = new NPRanksListHorizontalView(this.owner.context);
                            break;

                        default:
                            // Thrown out of the listener callback, so no view is created or shown.
                            throw new IllegalArgumentException(
                                    "Unknown notification alignment, could not create list rank view. Notification alignment = " + alignment);
                    }
                    break;

                case SOLO:
                    this.owner.view = new NPRanksSoloView(this.owner.context);
                    break;

                default:
                    throw new IllegalArgumentException("Unknown notification style, could not create view. Notification Style = " + style);
            }
            this.owner.view.bindRanks(prevIndex, shownCount, results, playerCount, tournamentSize);
            // The view is attached on the main thread by ShowViewTask.
            this.owner.handler.post(this.owner.showTask);
        } else {
            this.owner.view.moveSelection(prevIndex, shownCount, results, playerCount);
        }
    }

    @Override
    public final void onReportedTournamentEnd() {
        this.owner.scheduleHide();
    }

}
