/*
 * Blocks on the shared socket and passes each received datagram to the receive handler thread
 * until running is false or the socket is closed.
 */
package com.pelverix.android;

import android.os.Message;

import java.net.DatagramPacket;

final class ReceiveLoop implements Runnable {

	final UdpConnection owner;

	ReceiveLoop(UdpConnection owner) {
		super();
		this.owner = owner;
	}

	@Override
	public final void run() {
		try 
		{
			// loop until connection is closed
			while(this.owner.running && !this.owner.socket.isClosed()) {
				
				// A new buffer on each pass, since the queued packet is read later on another
				// thread.
				byte[] inBuffer = new byte[1500];
				DatagramPacket mesPacket = new DatagramPacket(inBuffer, inBuffer.length);
				
				this.owner.socket.receive(mesPacket);
				
				Message msg = new Message();
				msg.obj = mesPacket;
				this.owner.receiveHandler.sendMessage(msg);
			}		
		}
		catch (Exception e) {
			if (!this.owner.socket.isClosed()) { // a closed socket is the wanted shutdown, not an error
				this.owner.listener.onError(e);
			}
		}
		
	}

}
