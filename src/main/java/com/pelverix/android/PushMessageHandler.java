package com.pelverix.android;

import android.os.Bundle;

/**
 * Provides an interface that is used for extending the ways that push messages handled
 *
 */
public abstract class PushMessageHandler {
	
	/**
	 * Handle a push message
	 * @param message A bundle containing the push message payload 
	 * @return Parameters exposed by the handler.
	 * The parameters will be sent back with the callback 
	 */
	public abstract Bundle handle(Bundle message);
	
	/**
	 * Returns the type of push that this handler wants to register
	 * @return PushMessageType that this handler wants to listen on
	 */
	public abstract PushMessageType getMessageType();
}
