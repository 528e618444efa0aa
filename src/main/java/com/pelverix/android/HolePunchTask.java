/*
 * Builds a hole-punch message and hands it to the connection's send thread. It takes the next
 * shared sequence number and advertises the first local IPv4 address plus the socket's bound port
 * as the internal endpoint, when one exists. It then pairs the message with the holder's target; a
 * null target makes SendHandler address the server and each known peer.
 */
package com.pelverix.android;

import android.os.Message;


import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.Callable;

final class HolePunchTask implements Callable<Void> {
	
	final UdpConnection owner;
	private final RequestArgument<PlayerIpContainer> holder;
	
	HolePunchTask(UdpConnection owner, RequestArgument<PlayerIpContainer> holder) {
		this.owner = owner;
		this.holder = holder;
	}
	
	@Override
	public final Void call() {
		TablerUdpMessage hm = new TablerUdpMessage(TablerUdpMessage.MessageType.HolePunch, this.owner.sequence++);

		// set local ip info
		List<String> localIps = UdpConnection.getLocalIpAddresses();
		InetSocketAddress localAddr;

		if (localIps == null || localIps.isEmpty()) {
			localAddr = null;
		} else {
			localAddr = new InetSocketAddress(localIps.get(0), owner.socket.getLocalPort());
		}

		NpLog.debug("[UdpConnection] Got local ip " + localAddr);

		if (localAddr != null) {
			hm.setInternalHost(localAddr.getHostName());
			hm.setInternalPort(localAddr.getPort());
		}
		
		//Prep the message (for our user)
		hm.setSenderUserId(owner.userId);

		
		PlayerIpContainer targetPlayer = this.holder.get();
		OutgoingMessage outMsg = new OutgoingMessage(hm, targetPlayer);
		Message msg = owner.sendHandler.obtainMessage();
		msg.obj = outMsg;
		
		// Drops the message when the send thread was never started or has quit.
		if (this.owner.sendThread != null 
				&& this.owner.sendThread.isAlive()) {
			this.owner.sendHandler.sendMessage(msg);
		}
		 
		return null;
	}
	
}
