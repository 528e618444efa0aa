package com.pelverix.android;

/**
 * @class NextpeerSettings
 *
 * Holds Nextpeer's settings.
 */
public final class NextpeerSettings {

    /**
     * Positions of the in game notification
     */
    public enum NextpeerRankingDisplayPosition {
        TOP,
        BOTTOM,
        TOP_LEFT,
        BOTTOM_LEFT,
        TOP_RIGHT,
        BOTTOM_RIGHT,
        RIGHT,
        LEFT
    }

    /**
     * This enum holds the options for notification style graphics
     */
    public enum NextpeerRankingDisplayStyle {
        LIST,
        SOLO
    }

    /**
     * Alignment options of the in game notification
     */
    public enum NextpeerRankingDisplayAlignment {
        HORIZONTAL,
        VERTICAL
    }

    /**
     * Whether the status bar should be presented or not. The default
     * is set to <code> false </code>.
     */
    public boolean shouldShowStatusBar;

    /**
     * The Nextpeer in game notification position. The default
     * is set to <code> TOP </code>.
     */
    public NextpeerRankingDisplayPosition inGameNotificationPosition;

    /**
     * The Nextpeer in game notification style. The default is
     * set to <code> LIST </code>.
     */
    public NextpeerRankingDisplayStyle inGameNotificationStyle;

    /**
     * The Nextpeer in game notification alignment.
     * The default is set to <code> HORIZONTAL </code>.
     */
    public NextpeerRankingDisplayAlignment inGameNotificationAlignment;

    /**
     * Defaults: status bar hidden, and notifications at TOP in LIST style with HORIZONTAL
     * alignment. The fields are public and mutable, so callers change them after construction.
     */
    public NextpeerSettings() {
        // Load default values.
        shouldShowStatusBar = false;
        inGameNotificationPosition = NextpeerRankingDisplayPosition.TOP;
        inGameNotificationStyle = NextpeerRankingDisplayStyle.LIST;
        inGameNotificationAlignment = NextpeerRankingDisplayAlignment.HORIZONTAL;
    }
}
