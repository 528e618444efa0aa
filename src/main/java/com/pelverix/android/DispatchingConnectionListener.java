/*
 * Turns connection callbacks into Android Messages posted to the controller's dispatch handler.
 * Each message carries a DispatchType code in arg1 and, for incoming messages and errors, a
 * payload in obj. Every callback does nothing while the controller's dispatchHandler is still
 * null. The first onConnected after start also starts the heartbeat task on the controller's
 * timer.
 */
package com.pelverix.android;

import android.os.Message;

import java.io.IOException;

final class DispatchingConnectionListener implements TablerConnectionListener {
	final TablerController controller;

	DispatchingConnectionListener(TablerController controller) {
		this.controller = controller;
	}

	@Override
	public final void onConnected() {
		// start sets connecting and this clears it, so a repeated connect callback neither
		// re-broadcasts nor schedules the same TimerTask a second time, which Timer would reject
		// with an IllegalStateException.
		if (controller.connecting) {
			// Only handle the first connect callback after start
			controller.connecting = false;

			// Broadcast this to the listener
			if (null != controller.dispatchHandler) {
				final Message msg = controller.dispatchHandler
						.obtainMessage();
				msg.arg1 = TablerController.DispatchType.Connected.getCode();

				controller.dispatchHandler.sendMessage(msg);
			}

			// Delay and period are both 8000 ms, so the first heartbeat goes out 8 s after
			// connecting and then every 8 s.
			controller.heartbeatTimer.scheduleAtFixedRate(
					controller.heartbeatTask, 8000L, 8000L);
		}
	}

	@Override
	public final void onMessage(final TablerMessage message) {
		// This only requires broadcasting of this message to listeners
		if (null != controller.dispatchHandler) {
			final Message msg = controller.dispatchHandler.obtainMessage();
			// The handler casts obj back to TablerMessage and branches on its MessageType.
			msg.obj = message;
			msg.arg1 = TablerController.DispatchType.TablerMessage.getCode();

			controller.dispatchHandler.sendMessage(msg);
		}
	}

	@Override
	public final void onIoError(final IOException ex) {
		if (null != controller.dispatchHandler) {
			final Message msg = controller.dispatchHandler.obtainMessage();
			msg.arg1 = TablerController.DispatchType.ErrorMessage.getCode();

			// The handler passes this String to onErrorMessage. All four error callbacks share the
			// ErrorMessage code and differ only in this prefix text.
			msg.obj = "Connection failed with error " + ex;

			controller.dispatchHandler.sendMessage(msg);
		}
	}

	@Override
	public final void onError(final Exception ex) {

		if (null != controller.dispatchHandler) {
			final Message msg = controller.dispatchHandler.obtainMessage();
			msg.arg1 = TablerController.DispatchType.ErrorMessage.getCode();

			msg.obj = "Failed to authenticate with the server with error "
					+ ex;

			controller.dispatchHandler.sendMessage(msg);
		}
	}

	@Override
	public final void onClosed() {
		if (null != controller.dispatchHandler) {
			final Message msg = controller.dispatchHandler.obtainMessage();
			msg.arg1 = TablerController.DispatchType.Disconnect.getCode();

			controller.dispatchHandler.sendMessage(msg);
		}
	}

	@Override
	public final void onReadError(final Exception ex) {
		if (null != controller.dispatchHandler) {
			final Message msg = controller.dispatchHandler.obtainMessage();
			msg.arg1 = TablerController.DispatchType.ErrorMessage.getCode();

			msg.obj = "Failed to read data from the server with error "
					+ ex;

			controller.dispatchHandler.sendMessage(msg);
		}
	}

	@Override
	public final void onSendError(final Exception ex) {
		if (null != controller.dispatchHandler) {
			final Message msg = controller.dispatchHandler.obtainMessage();
			msg.arg1 = TablerController.DispatchType.ErrorMessage.getCode();

			msg.obj = "Failed to write data from the server with error "
					+ ex;

			controller.dispatchHandler.sendMessage(msg);
		}
	}
}
