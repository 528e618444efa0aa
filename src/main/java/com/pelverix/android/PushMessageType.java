/*
 * Maps the integer type codes carried in push messages to constants, with NPPushMessageTypeUnknown
 * for code 0 and for any code not listed.
 */
package com.pelverix.android;

enum PushMessageType {

    NPPushMessageTypeUnknown(0),
    NPPushMessageTypeMatchInvite(11),
    NPPushMessageTypeMatchWillExpire(21),
    NPPushMessageTypeMatchExpired(22),
    NPPushMessageTypeScoreUpdate(31),
    NPPushMessageTypeTournamentResult(41);

    /**
     * Linear search over values(). For example, code 5 matches nothing and yields
     * NPPushMessageTypeUnknown, never null.
     */
    public static PushMessageType fromCode(int code) {
        for (PushMessageType t : values()) {
            if (t.code == code) {
                return t;
            }
        }
        return NPPushMessageTypeUnknown;
    }

    private final int code;

    private PushMessageType(final int code) {
        this.code = code;
    }

}
