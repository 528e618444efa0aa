package com.pelverix.android;

/**
 * Used by UDP tabler to associate some target to
 * a message
 * 
 */
final class OutgoingMessage {
	
	/**
	 * A null target means broadcast to the server and to every known player.
	 */
	private TablerUdpMessage message;
	private PlayerIpContainer target;



	public OutgoingMessage(TablerUdpMessage message, PlayerIpContainer target) {
		super();
		this.message = message;
		this.target = target;
	}

	public final TablerUdpMessage getMessage() {
		return message;
	}

	public final PlayerIpContainer getTarget() {
		return target;
	}
	
}
