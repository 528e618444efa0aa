package com.pelverix.android;

/**
 * @class NextpeerTournamentCustomMessage
 *
 * Holds a custom message that another player of the tournament pushed, and who sent it.
 */
public final class NextpeerTournamentCustomMessage {
    /**
     * The ID of the sending player.
     */
    public final String playerId;

    /**
     * The human readable name of the sending player.
     */
    public final String playerName;

    /**
     * The URL of the sending player's image.
     */
    public final String playerImageUrl;

    /**
     * The data the sending player pushed.
     */
    public final byte[] customMessage;

    /**
     * Is the sending player a bot.
     */
    public final boolean playerIsBot;

    public NextpeerTournamentCustomMessage(String playerId, String playerName, String playerImageUrl, byte[] customMessage, boolean playerIsBot) {
        this.playerId = playerId;
        this.playerName = playerName;
        this.playerImageUrl = playerImageUrl;
        this.customMessage = customMessage;
        this.playerIsBot = playerIsBot;
    }
}
