package com.pelverix.android;

/**
 * @enum NextpeerSynchronizedEventFire
 *
 * Why a synchronized event fired.
 */
public enum NextpeerSynchronizedEventFire {
    /**
     * Every player reached the event.
     */
    ALL_REACHED,

    /**
     * The event's timeout passed first.
     */
    TIMEOUT,

    /**
     * The event had fired before this player registered to it.
     */
    ALREADY_FIRED
}
