/*
 * Immutable snapshot of three user tallies: active, online and subscribed. Being Serializable, it
 * can be put into an Intent or Bundle as a serializable extra.
 */
package com.sydania.franklysdk.model;

import java.io.Serializable;

public class RoomCounts implements Serializable {

	private final int activeUsers;
	private final int onlineUsers;
	private final int subscribedUsers;

	public RoomCounts(int activeUsers, int onlineUsers, int subscribedUsers) {
		this.activeUsers = activeUsers;
		this.onlineUsers = onlineUsers;
		this.subscribedUsers = subscribedUsers;
	}

	public int getActiveUsers() {
		return activeUsers;
	}

	public int getOnlineUsers() {
		return onlineUsers;
	}

	public int getSubscribedUsers() {
		return subscribedUsers;
	}

}
