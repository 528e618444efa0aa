package com.pelverix.android;

/**
 * onMessage runs on the receive handler thread. onError comes from the receive loop or from the
 * task opening the socket.
 */
interface UdpListener {
	
	/**
	 * Called when a socket error occurs
	 * 
	 */
	public void onError(Exception exp);
	
	/**
	 * Called when a message is received
	 * 
	 * @param buffer
	 * @param sender
	 * @param room
	 */
	public void onMessage(byte[] buffer, String sender, String room);
	
}
