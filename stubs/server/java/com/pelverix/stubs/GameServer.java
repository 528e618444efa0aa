/*
 * Stand-in: the game's servers (web API, room server, push broker) started together on 127.0.0.1,
 * for tests (start(): ephemeral ports) and local runs (main(): fixed loopback ports).
 */
package com.pelverix.stubs;

import java.io.IOException;

public class GameServer {
	public final WebApiStub web;
	public final RoomServerStub room;
	public final PushBrokerStub push;

	private GameServer(int webPort, int roomPort, int pushPort) {
		room = new RoomServerStub(roomPort);
		push = new PushBrokerStub(pushPort);
		web = new WebApiStub(webPort, room, push);
	}

	private GameServer startAll() throws IOException {
		room.start();
		push.start();
		web.start();
		return this;
	}

	/** Starts the servers on ephemeral ports and points the client at them (pelverix.baseUrl, pelverix.pushUri). */
	public static GameServer start() throws IOException {
		GameServer server = new GameServer(0, 0, 0).startAll();
		System.setProperty("pelverix.baseUrl", server.web.getBaseUrl());
		System.setProperty("pelverix.pushUri", "tcp://127.0.0.1:" + server.push.getPort());
		return server;
	}

	public void stop() {
		web.stop();
		push.stop();
		room.stop();
		System.clearProperty("pelverix.baseUrl");
		System.clearProperty("pelverix.pushUri");
	}

	/** Runs the servers alone: web on 8080, push on 1883, room on 9090 (TCP and UDP). */
	public static void main(String[] args) throws IOException {
		GameServer server = new GameServer(8080, 9090, 1883).startAll();
		// a lone player gets a tournament once the lobby countdown ends
		server.room.lobbySeconds = 15;
		System.out.println("web API:     " + server.web.getBaseUrl());
		System.out.println("push broker: tcp://127.0.0.1:" + server.push.getPort());
		System.out.println("room server: 127.0.0.1:" + server.room.getTcpPort() + " (tcp and udp)");
	}
}
