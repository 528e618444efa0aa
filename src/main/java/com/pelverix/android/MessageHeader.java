package com.pelverix.android;

import java.nio.Buffer;
import java.nio.ByteBuffer;

/**
 * Represents a Tabler message header.
 * <p/>
 * This class only exposes access to the contents of a header buffer. It does not try to check
 * that the contents are coherent.
 * <p/>
 * The header contents are a packed header. 
 * <p/>
 * <pre>
 * // Msg.
 * +-0-------------+-1-------------+-2-------------+-3-------------+
 * 0  |                         Magic value (4 bytes)               |
 * 1  |                       Message Type (4 bytes)                |
 * 2  |                       Message Sequence (4 bytes)            |
 * 3  |                       Message Flags                         |
 * 4  |                       Message Body Size                     |
 * 5  |                                                             |
 * 6  |                       Message Hash (32 bytes)               |
 * 7  |                                                             |
 * 8  |                                                             |
 * 9  |                                                             |
 * + +
 * Total size: 52 bytes long
 * </pre>
 */
final class MessageHeader implements Comparable {

    /** Byte layout offsets.*/
    private static final int MAGIC = 0;
    private static final int TYPE = 4;
    private static final int SEQUENCE = 8;
    private static final int FLAGS = 12;
    private static final int BODY_SIZE = 16;
    private static final int HMAC = 20;
    
    /** Byte layout sizes. */
    private static final int HMAC_SIZE = 32;
    
    /** Flags usage. */
    private static final int USE_HMAC = 0x1;
    
    /** Magic marker. */
    private static final int MAGIC_MARKER = 279992;
    
    /** Our current buffer. */
    private ByteBuffer buffer;

    /**
     * Initialize an empty header.
     */
    public MessageHeader() {
        this(ByteBuffer.allocate(HMAC + HMAC_SIZE));
    }

    /**
     * Initialize a header with a source buffer.
     */
    public MessageHeader(final ByteBuffer buffer) {
        this.buffer = buffer;
    }
    
    /**
     * @return the magic value of the header.
     */
    private int getMagic() {
        return buffer.getInt(MAGIC);
    }
    
    /**
     * Set the magic value for the message.
     */
    public final void setMagic() {
        buffer.putInt(MAGIC, MAGIC_MARKER);
    }

    /**
     * @return the type of the message.
     */
    public final MessageType getType() {
        return MessageType.fromCode(buffer.getInt(TYPE));
    }

    /**
     * Sets the type of the protocol message.
     */
    public final void setType(final MessageType type) {
        buffer.putInt(TYPE, type.getCode());
    }
    
    /**
     * @return get the sequence number of the message.
     */
    public final int getSequence() {
        return buffer.getInt(SEQUENCE);
    }
    
    /**
     * Set the message sequence.
     */
    public final void setSequence(final int sequence) {
        buffer.putInt(SEQUENCE, sequence);
    }
    
    /**
     * @return message flags.
     */
    private int getFlags() {
        return buffer.getInt(FLAGS);
    }

    /**
     * Set the message flags.
     */
    public final void setFlags() {
        buffer.putInt(FLAGS, 0 | USE_HMAC);
    }
    
    /**
     * Get the body size.
     */
    public final int getBodySize() {
        return buffer.getInt(BODY_SIZE);
    }
    
    /**
     * Set the messsage body size.
     */
    public final void setBodySize(final int size) {
        buffer.putInt(BODY_SIZE, size);
    }
    
    /**
     * @return get the hmac of the message.
     */
    private byte[] getHmac() {
        final byte[] result = new byte[HMAC_SIZE];
        ((Buffer) buffer).position(HMAC);
        buffer.get(result);
        return result;
    }
    
    /**
     * Set the message hmac.
     */
    public final void setHmac(final byte[] data) {
        assert data != null : "hmac is null";
        assert data.length == HMAC_SIZE : "wrong hmac size";
        ((Buffer) buffer).position(HMAC);
        buffer.put(data);
    }
    
    /**
     * @return buffer slice, rewinded.
     */
    public final ByteBuffer getBufferSlice() {
        ((Buffer) buffer).position(0);
        return buffer.slice();
    }
    
    @Override
    public final int compareTo(final Object another) {
        int delta;
        final MessageHeader that = (MessageHeader) another;
        delta = getMagic() - that.getMagic();
        if (delta != 0) {
            return delta;
        }
        
        delta = getType().ordinal() - that.getType().ordinal();
        if (delta != 0) {
            return delta;
        }
        
        delta = getSequence() - that.getSequence();
        if (delta != 0) {
            return delta;
        }
        
        delta = getFlags() - that.getFlags();
        if (delta != 0) {
            return delta;
        }
        
        delta = getBodySize() - that.getBodySize();
        if (delta != 0) {
            return delta;
        }
        
        // hmacs
        for (int i = 0; i < getHmac().length; i++) {
            if (getHmac()[i] != that.getHmac()[i]) {
                return getHmac()[i] - that.getHmac()[i];
            }
        }
        
        return delta;
    }
}
