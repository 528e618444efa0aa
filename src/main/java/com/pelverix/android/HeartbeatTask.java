/*
 * Each run queues a heartbeat event at the back of the controller's send queue, which drops it
 * once the controller is stopped.
 */
package com.pelverix.android;

import java.util.TimerTask;

final class HeartbeatTask extends TimerTask {
	final TablerController controller;

	HeartbeatTask(TablerController controller) {
		super();
		this.controller = controller;
	}

	@Override
	public final void run() {
		// Time to send a heartbeat
		final MessageEvent msg = new MessageEvent();
		msg.setEventType(TablerEvent.kNPTablerEventHeartbeat.getCode());

		controller.enqueueMessage(msg, 0, false);
	}
}
