package com.pelverix.android;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.util.Iterator;
import java.util.Set;

/**
 * A runnable that handles IO processing for the socket.
 */
final class ConnectionThread implements Runnable {
	
	/** The listener to be notified. */
	private final TablerConnectionListener listener;
	
	/** The socket's input buffer/accumulator. */
	private final MessageAccumulator accumulator;
	
	/** The connection info. */
	private final TablerConnection info;
	
	/** The socket's selector */
	private volatile Selector selector;
	
	/** The socket channel. */
	private volatile SocketChannel channel;
	
	/** Is the thread running? */
	private volatile boolean running = false;
	
	/**
	 * Initialize.
	 */
	public ConnectionThread(TablerConnectionListener listener, TablerConnection info) {
		this.info = info;
        this.listener = listener;
        this.accumulator = new MessageAccumulator(listener);
	}
	
	/**
	 * Stop the thread, mark as not running.
	 */
	public final void stop() {
		running = false;
	}
	
	/**
	 * Are we running?
	 */
	public final boolean isRunning() {
		return running;
	}
	
	@Override
	public final void run() {
        try {
        	
			// prevent IPV6...
			System.setProperty("java.net.preferIPv6Addresses", "false");
			
			try {
				// create a socket channel and connect
		        final InetAddress targetAddress = InetAddress.getByName(info.getHost());
				final InetSocketAddress address = new InetSocketAddress(targetAddress, info.getPort());
		        channel = SocketChannel.open(address);
		        channel.configureBlocking(false);
		        channel.socket().setTcpNoDelay(true);
		        
		        // and selector
		        selector = Selector.open();
		        channel.register(selector, SelectionKey.OP_READ);
		        info.setChannel(channel);
		        
		        // running
		        running = true;
		        
		        listener.onConnected();
		        
			} catch (IOException e) {
				NpLog.error("NPTablerListener - send failed to init with exception: " + e);
				
				listener.onIoError(e);
				
				throw e;
			}
			
		} catch (IOException e) {
			return;
		}
        
        // connected
        while (running) {
        
            // a negative size can't be read, treat it as a read error
            final int remaining = accumulator.remaining();
            if (remaining < 0) {
            	final IOException e = new IOException("Invalid message body size: " + remaining);
            	NpLog.error("NPTablerListener - send failed to read with exception: " + e);
            	listener.onReadError(e);
            	break;
            }
            
            // allocate stuff
            final ByteBuffer buffer = ByteBuffer.allocate(remaining);
            
            try {
            	
            	// as long as we haven't read enough...
            	while (running && buffer.position() < accumulator.remaining()) {
            		
                    // select for keys (2 seconds)
                	selector.select(2000);
                		
                    // get the select keys
                    final Set<SelectionKey> selectedKeys = selector.selectedKeys();
                    if (selectedKeys.size() == 0) {
                    	continue;
                    }
                    
                    // iterate
                    final Iterator<SelectionKey> iter = selectedKeys.iterator();
                    while (iter.hasNext()) {
                    	
                    	// is the key valid and readable?
                        final SelectionKey key = iter.next();
                        if (key.isValid() && key.isReadable()) {
                        	
                        	// get the socket and read
                        	final SocketChannel socketChannel = (SocketChannel) key.channel();
                        	final int read = socketChannel.read(buffer);
                        	
                            // remove the key and handle the result of the read
                            iter.remove();
                	        if (read < 0) {
                	        	listener.onClosed();
                	        	key.cancel();
                	        	running = false;
                	        }
                        }
                    }
            	}
            	
            	// did we finish reading and should accept the data?
            	if (running) {
                    accumulator.accept(buffer);
                }
            	
            } catch (IOException e) {
            	NpLog.error("NPTablerListener - send failed to read with exception: " + e);
            	listener.onReadError(e);
            	break;
			}
        }
        
        // stopped: close the socket so the server sees the connection end
        running = false;
        try {
        	channel.close();
        	selector.close();
        } catch (IOException e) {
        	NpLog.error("NPTablerListener - failed to close the socket: " + e);
        }
    }

}
