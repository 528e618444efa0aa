package com.pelverix.android;

final class TablerUdpListener implements UdpListener {
	final TablerController controller;

	TablerUdpListener(TablerController controller) {
		this.controller = controller;
	}

	@Override
	public final void onError(final Exception ex) {
		NpLog.error("[NPTablerController] Tabler UDP socket encountered an error: "
				+ ex);
	}

    @Override
    public final void onMessage(final byte[] message, final String sender, final String roomName) {
        // controller.roomName holds the name from the last RoomDetails. Until one arrives it is null,
        // equalsIgnoreCase returns false and every packet is dropped.
        if (!roomName.equalsIgnoreCase(controller.roomName)) {
            NpLog.debug("[NPTablerController] Notification arrived for room "
                    + roomName
                    + " which is not the current room. Discarding");
            return;
        }

        // This calls the listener directly, not through dispatchHandler.
        controller.listener.onDataReceived(message, sender);
    }
}
