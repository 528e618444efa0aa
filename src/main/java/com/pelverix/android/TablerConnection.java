package com.pelverix.android;

import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.List;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * A connection to a tabler server, sending signed messages over a socket channel.
 *
 */
final class TablerConnection {
    /**
     * Volatile so other threads see setChannel and closeSocket. While it is null, send signs the
     * message but writes nothing.
     */
    private volatile SocketChannel channel;

    // connection data
    /**
	 * The host name of the socket to connect to
	 *
	 */
    private final String host;
	/**
	 * The port number of the socket to connect to
	 *
	 */
    private final int port;
	/**
	 * The key to sign messages with
	 *
	 */
    private final String key;
	/**
	 * The user token to use when signing messages
	 *
	 */
    private final String userToken;
	/**
	 * The session token to use when signing messages
	 *
	 */
    private final String sessionToken;
    private final TablerConnectionListener handler;

    // the data-reader thread for this connection
    private final ConnectionThread receiver;
	/**
	 * Creates a new Connection object
	 *
	 * @param host The host name of the socket to connect to
	 * @param port The port number of the socket to connect to
	 * @param key The key to sign messages with
	 * @param userToken The user token to use when signing messages
	 * @param sessionToken The session token to use when signing messages
	 * @param listener The listener that should receive event callbacks for this
	 *        connection
	 */
    public TablerConnection(String host, int port, String key, String userToken,
            String sessionToken, TablerConnectionListener listener) {
        this.host = host;
        this.port = port;
        this.key = key;
        this.userToken = userToken;
        this.sessionToken = sessionToken;
        this.handler = listener;
        receiver = new ConnectionThread(handler, this);
    }

	/**
	 * A channel write may take only part of the buffer, so this loops until the buffer is empty.
	 */
	private void writeFully(ByteBuffer buffer) throws IOException {
		while(buffer.remaining() > 0) {
			channel.write(buffer);
		}
	}
	private void closeSocket(){
		try {
			// If channel is already null, the exception is caught and only logged.
			channel.close();
			channel = null;
		} catch (Exception e2) {
			NpLog.error("Failed while destory socket with exception: "+e2);
		}
	}
    /**
	 * Begins receiving messages from the connection, unless already receiving.
	 *
	 */
    public final void startReceiving() {
        // A new thread is started only when the receiver reports it is not running.
        if (!receiver.isRunning()) {
            (new Thread(receiver, "NPDataReciever")).start();
        }
    }

	/**
	 * Signs and sends the given message.
	 *
	 * @param message The message to sign and send.
	 */
    public final synchronized void send(TablerMessage message) {
        // Synchronized so one message's header and body are never interleaved with another
        // message.
        List<ByteBuffer> buffers = MessageEncoder.encode(message);
        
        for (ByteBuffer buff : buffers) {
        	((Buffer) buff).rewind();
        }
        
        int limit = ByteBufferUtils.totalLimit(buffers);
        // Should never fail - there must be at least one buffer
        assert limit > 0 : "No data has given in chunks, possibel rewind issue";
        MessageHeader header = new MessageHeader();
        header.setMagic();
        header.setType(message.getType());
        header.setFlags();
        header.setBodySize(limit);
		// Seconds since the epoch, truncated to int. For example, 12,345,678 ms gives 12,345, so
		// messages sent within the same second share a sequence.
		header.setSequence((int) (System.currentTimeMillis() / 1000));

        ByteBuffer body = ByteBuffer.allocate(ByteBufferUtils.totalLimit(buffers));
        for (ByteBuffer buff : buffers){
        	body.put(buff);
        }
        ((Buffer) body).rewind();
        
        // security
        int seq = header.getSequence();
        // The signing key is rebuilt for each message, and the receiver must build the same
        // string. For example, user u, seq 42, key k and session s give "u-42-k-s".
        String dataToSign =  String.format("%s-%d-%s-%s", userToken, seq, key,
                sessionToken);

        try {
            // body was allocated at exactly the total limit, so the backing array holds just the
            // message bytes.
            byte[] bodyBytes = body.array();

            // This local shadows the field key, which went into dataToSign above. getBytes() uses
            // the platform default charset.
            byte[] key = dataToSign.getBytes();
            SecretKeySpec signingKey = new SecretKeySpec(key, "HmacSHA256");
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(signingKey);
            byte[] hmacBuff = mac.doFinal(bodyBytes);
            header.setHmac(hmacBuff);

            // Sync write
            if (channel != null) {
            	// Header is written before body. Both are written in full or an IOException is
            	// thrown.
            	writeFully(header.getBufferSlice());
				writeFully(body);

            }
        } catch (InvalidKeyException e) {
            NpLog.error("NPTablerConnection - send failed to write with exception: "+e);
            // Crypto errors go to onError and write errors go to onSendError. Every failure closes
            // the socket, so later sends write nothing until setChannel.
            handler.onError(e);
            closeSocket();
        }catch (NoSuchAlgorithmException e) {
            NpLog.error("NPTablerConnection - send failed to write with exception: "+e);
            handler.onError(e);
            closeSocket();
        }catch(IOException e){
            NpLog.error("NPTablerConnection - send failed to write with exception: " + e);
            handler.onSendError(e);
            closeSocket();
        }

    }
	/**
	 * Sets the socket channel to use for this connection.
	 *
	 * @param channel The socket channel created when connecting
	 */
    public final void setChannel(SocketChannel channel) {
        this.channel = channel;
    }
	/**
	 * Stops the reception of messages for this connection.
	 *
	 */
    public final void stopReceiving() {
        receiver.stop();
    }

	/**
	 * Get the port number of the socket to connect for this connection
	 *
	 * @return The port number of the socket to connect for this connection
	 */
    public final int getPort() {
        return port;
    }

	/**
	 * Get the host name of the socket to connect for this connection
	 *
	 * @return The host name of the socket to connect for this connection
	 */
    public final String getHost() {
        return host;
    }
   
    @Override
	public final String toString() {
        return "NPTablerConnection [_host=" + host + ", _port=" + port
                + ", _key=" + key + ", _userToken=" + userToken
                + ", _sessionToken=" + sessionToken + ", _listener="
                + receiver + ", _socket=" + channel + ", _handler="
                + handler + "]";
    }
}
