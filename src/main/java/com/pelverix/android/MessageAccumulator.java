package com.pelverix.android;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * This class accumulates data until it is enough to build a full {@link TablerMessage}, at which point
 * it notifies the connected handler.
 */
final class MessageAccumulator {

    /** We have the data buffers accumulated. */
    private List<ByteBuffer> buffers = new ArrayList<ByteBuffer>();
    
    /** Once the header arrives, the message header is parsed. */
    private MessageHeader header;
    
    /** The handler we notify when a message is accumulated. */
    private TablerConnectionListener handler;
    
    /**
     * Initialize with a notification handler.
     */
    public MessageAccumulator(final TablerConnectionListener handler) {
        this.handler = handler;
    }
    
    /**
     * Builds the full message once we have enough data.
     * <p/>
     * Notifies the connected handler when we have a message.
     *
     * @param source the source buffer.
     */
    public final void accept(final ByteBuffer source) {
        ((Buffer) source).rewind();
        if (header == null) {
            header = new MessageHeader(source);
            return;
        }
        
        // we have a header, let's accumulate the data
        buffers.add(source);
        
        // do we have enough data?
        if (remaining() == 0) {
            final ByteBuffer aggregate = ByteBuffer.allocateDirect(ByteBufferUtils.totalLimit(buffers));
            
            // read all the buffers and parse
            for (final ByteBuffer buffer : buffers) {
                aggregate.put(buffer);
            }
            
            // parse
            ((Buffer) aggregate).rewind();
            final TablerMessage message = MessageParser.parse(header, aggregate);
            
            // notify handler
            handler.onMessage(message);
            
            // prep for next message
            header = null;
            buffers.clear();
        }
    }

    /**
     * @return how many bytes remain to read to complete the message (the 52 byte header first).
     */
    public final int remaining() {
        return header == null ? 52 : header.getBodySize() - ByteBufferUtils.totalLimit(buffers);
    }

    
    @Override
    public final String toString() {
        return "NPTablerMessageAccumulator [_header=" + header + ", _buffers=" + buffers + ", _handler=" + handler + "]";
    }
}
