/*
 * Builds recording control messages of two kinds: a score change for a named target, or a playback
 * command with a time delta. Each constructor chains to the no-argument one to set the
 * RecordingControl type. It then sets modifierType to say which group of fields applies. The
 * fields of the other kind keep their defaults of 0 or null. The comparison first separates
 * messages by modifierType, then weighs all their fields.
 */
package com.pelverix.android;

/**
 * Tabler recording session control message.
 */
final class MessageRecordingControl extends TablerMessage {

    /**
     * A collection of playback command to be executed.
     */
    protected enum PlaybackAction {
        
        /**
         * The codes run 1 to 5 in declaration order and are exposed by getCode, while compareTo
         * uses ordinal instead.
         */
        Play(0x1),
        Stop(0x2),
        Pause(0x3),
        Rewind(0x4),
        FastForward(0x5);
        
        private final int code;
        
        private PlaybackAction(final int code) {
            this.code = code;
        }
        
        public final int getCode() {
            return code;
        }
    }
    
    /**
     * Identifies how to interpret the score object. 
     */
    protected enum ModifierType {
        
        /**
         * The score constructor sets SCORE_MODIFIER and the playback constructor sets
         * PLAY_MODIFIER; the no-argument constructor leaves the kind null.
         */
        SCORE_MODIFIER(0x1),
        PLAY_MODIFIER(0x2);
        
        private final int code;
        
        private ModifierType(final int code) {
            this.code = code;
        }
        
        public final int getCode() {
            return code;
        }
    }
    
    /** score value **/
    int scoreValue;
    
    /** 1 for a score of 0 or more, 0 for a negative one **/
    int positiveFlag;
    
    /** the playback action for this message. */
    PlaybackAction playAction;
    
    /** The time delta for a play action. */
    int timeDelta;
    
    /** the name of the control target **/
    private String name;
    
    /** The Score Type **/
    private ModifierType modifierType;
    
    public MessageRecordingControl() {
        super(MessageType.RecordingControl);
    }

    public MessageRecordingControl(String name, int score) {
        this();
        
        this.name = name;
        this.scoreValue = score;
        // Zero counts as positive: a score of 0 gives 1, and a score of -3 gives 0.
        this.positiveFlag = score >= 0 ? 1 : 0;
        this.modifierType = ModifierType.SCORE_MODIFIER;
    }

    public MessageRecordingControl(String name, PlaybackAction action, int timeDelta) {
        this();
        
        this.name = name;
        this.playAction = action;
        this.timeDelta = timeDelta;
        this.modifierType = ModifierType.PLAY_MODIFIER;
    }
    
    public final String getName() {
        return name;
    }

    public final ModifierType getModifierType() {
        return modifierType;
    }

    @Override
    public final int compareTo(final TablerMessage another) {
        final MessageRecordingControl that = (MessageRecordingControl) another;
        if (that.modifierType != this.modifierType) {
            // When the kinds differ, a null kind sorts first; otherwise declaration order decides,
            // so a score message comes before a playback message.
            return modifierType == null ? -1 : that.modifierType == null ? 1 : modifierType.compareTo(that.modifierType);
        }

        // For the same kind, these deltas go to compareArrays in order. name must be set on both
        // sides. A missing playAction counts as -1, so null against Play (ordinal 0) gives -1.
        return compareArrays(
                name.compareTo(that.name), 
                scoreValue - that.scoreValue,
                positiveFlag - that.positiveFlag,
                (playAction == null ? -1 : playAction.ordinal()) - (that.playAction == null ? -1 : that.playAction.ordinal()),
                timeDelta - that.timeDelta);
    }

    public final int getScoreValue() {
        return scoreValue;
    }

    public final int getPositiveFlag() {
        return positiveFlag;
    }

    public final PlaybackAction getPlayAction() {
        return playAction;
    }

    public final int getTimeDelta() {
        return timeDelta;
    }
}
