/*
 * Carries an event message: an integer event type plus an optional map of extra data. Two events
 * are compared by type, then by how many extra keys they hold, then by whether the other side has
 * each of this side's keys.
 */
package com.pelverix.android;

import java.util.Collections;
import java.util.Map;

/**
 * An event message.
 */
final class MessageEvent extends TablerMessage {

    /** the event type */
    private int eventType;
    
    /** Any extra data. */
    private Map<String, Object> extraData;

    /**
     * Initialize an empty event message.
     */
    public MessageEvent() {
        super(MessageType.Event);
    }
    
    public final int getEventType() {
        return eventType;
    }
    
    public final void setEventType(final int eventType) {
        this.eventType = eventType;
    }
    
    public final Map<String, Object> getExtraData() {
        return extraData;
    }
    
    public final void setExtraData(final Map<String, Object> extraData) {
        this.extraData = extraData;
    }
    
    @Override
    public final int compareTo(final TablerMessage another) {
        final MessageEvent that = (MessageEvent) another;
        // The event type decides first; 5 against 2 returns 3 without looking at either map.
        int delta = this.eventType - that.eventType;
        if (delta != 0) {
            return delta;
        }
        
        // compare maps (no extra data counts as an empty map)
        final Map<String, Object> mine = extraData == null ? Collections.<String, Object>emptyMap() : extraData;
        // A null map counts as empty, so an event with no extra data matches the size of one
        // holding an empty map.
        final Map<String, Object> theirs = that.extraData == null ? Collections.<String, Object>emptyMap() : that.extraData;
        delta = mine.keySet().size() - theirs.keySet().size();
        if (delta != 0) {
            return delta;
        }
        
        // check each key (values are not compared)
        for (final String key : mine.keySet()) {
            // With the sizes already equal, any key of this map absent from the other returns -1
            // straight away.
            if (!theirs.containsKey(key)) {
                return -1;
            }
        }
        
        return 0;
    }
    
    @Override
    public final String toString() {
        return "NPTablerMessageEvent [_event=" + eventType + ", _extraData=" + extraData + "]";
    }
}
