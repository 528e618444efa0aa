/*
 * Opens the connection's UDP socket and starts its worker threads, writing each result into the
 * owner's fields. It builds the server address from host and port and binds a reusable datagram
 * socket to local port 49997. It then creates the send and receive HandlerThreads with handlers
 * over the owner's callbacks, resets the sequence, sets running and starts the receive loop
 * thread. running must be true before that loop starts, or the loop exits at once.
 */
package com.pelverix.android;

import android.os.Handler;
import android.os.HandlerThread;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.channels.DatagramChannel;
import java.util.concurrent.Callable;

final class SocketOpenTask implements Callable<Void> {
	
	final UdpConnection owner;
	
	SocketOpenTask(UdpConnection owner) {
		this.owner = owner;
	}
	
	private Void openSocket() {
		try {
			this.owner.serverAddress = new InetSocketAddress(this.owner.host, this.owner.port);
			DatagramChannel channel = DatagramChannel.open();
			this.owner.socket = channel.socket();
			this.owner.socket.setReuseAddress(true);
			InetSocketAddress socketAddr = new InetSocketAddress(49997);		
			this.owner.socket.bind(socketAddr); 
		} catch (IOException e) {
			// On failure the socket is closed, no threads are started and running stays false.
			if (this.owner.socket != null) {
				this.owner.socket.close();
			}
			this.owner.listener.onError(e);
			return null;
		}
		
		//Start up things
		this.owner.sendThread = new HandlerThread("UdpSendingHandlerThread");
		this.owner.sendThread.start();

		// start() must come before getLooper(), which returns null for a thread that is not alive.
		this.owner.sendHandler = new Handler(this.owner.sendThread.getLooper(), this.owner.sendCallback);
		
		this.owner.receiveThread = new HandlerThread("UdpReceivingHandlerThread");
		this.owner.receiveThread.start();
		
		this.owner.receiveHandler = new Handler(this.owner.receiveThread.getLooper(), this.owner.receiveCallback);


		this.owner.sequence = 0;
		this.owner.running = true;

		this.owner.receiveLoopThread = new Thread(this.owner.receiveRunnable);
		this.owner.receiveLoopThread.start();
		
		
		return null;		
	}
	
	@Override
	public final Void call() {
		return this.openSocket();
	}

}
