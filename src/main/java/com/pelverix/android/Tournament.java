package com.pelverix.android;

import java.io.Serializable;

/**
 * A representation of a single tournament
 *
 */
final class Tournament implements Serializable {

    /**
     * The top level tournament play mode
     */
    public enum ItemType {

        /** Unknown item type */
        NPTournamentItemTypeUnknown(0),
        /** Duration based, time limited tournaments */
        NPTournamentItemTypeTimeLimit(1),
        /** Score based, player with highest score ranks better */
        NPTournamentItemTypeHighestScore(2),
        /** A tournament whose state is controlled by the game */
        NPTournamentItemTypeGameControlled(3);

        /**
         * These numbers are compared against typeId in isValid.
         */
        private final int value;

        /**
         * Private constructor
         *
         * @param value
         */
        ItemType(int value) {
            this.value = value;
        }

        /**
         * Returns the real int value of the type
         * @return int
         */
        public final int getValue() {
            return this.value;
        }


    }

    /** The name of the tournament */
    @com.google.gson.annotations.SerializedName("name")
    private String name;
    /** A description of the tournament */
    @com.google.gson.annotations.SerializedName("desc")
    private String description;
    /** The URL of the tournament image */
    @com.google.gson.annotations.SerializedName("imageUrl")
    private String imageUrl;
    /** The public tournament ID */
    @com.google.gson.annotations.SerializedName("publicId")
    private String publicId;
    /** The private tournament ID */
    @com.google.gson.annotations.SerializedName("privateId")
    private String privateId;
    /** The time limit of the tournament */
    @com.google.gson.annotations.SerializedName("timeLimit")
    private int timeLimit;
    /** The top level tournament play mode */
    @com.google.gson.annotations.SerializedName("typeId")
    private int typeId;
    /**
     * The tournament's limit
     */
    @com.google.gson.annotations.SerializedName("limit")
    private int limit;

    /** Retrieves the name of the tournament
     *
     * @return String
     */
    public final String getName() {
        return name;
    }

    /** Return the image URL
     *
     * @return String
     */
    public final String getImageUrl() {
        return imageUrl;
    }

    /** The public ID of this tournament
     *
     * @return String
     */
    public final String getPublicId() {
        return publicId;
    }


    /**
     * Returns the tournament's type id
     * @return int
     */
    public final int getTypeId() {
        return typeId;
    }

    /**
     * Returns the tournament's limit
     * @return int
     */
    public final int getLimit() {
        return limit;
    }

    /**
     * Returns true if tournament instance is ok
     * @return boolean
     */
    public final boolean isValid() {
        // All five strings must be non-empty, timeLimit and limit non-negative, and typeId above
        // Unknown (0). Only the lower bound on typeId is checked, so a value such as 7 passes.
        return ((name != null && name.length() > 0) && (description != null && description.length() > 0) && (imageUrl != null && imageUrl.length() > 0) && (publicId != null && publicId.length() > 0) && (privateId != null && privateId.length() > 0) && (timeLimit >= 0) && (typeId > ItemType.NPTournamentItemTypeUnknown.getValue()) && (limit >= 0));
    }


}
