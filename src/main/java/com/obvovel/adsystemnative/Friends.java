/*
 * Bridges friends callbacks for invites, progress and challengers to native code using a stored
 * handle. Each callback returns at once after Release has zeroed the handle. Otherwise it passes
 * its request id and data through, and it converts only invite statuses.
 */
package com.obvovel.adsystemnative;

import com.obvovel.adsystem.Friends.EInviteStatus;
import com.obvovel.adsystem.Friends.IFriends;

import java.util.HashMap;
import java.util.Map;

public class Friends implements IFriends {

	Friends(long nativeHandle) {
		this.nativeHandle = nativeHandle;
	}

	void Release(){
		nativeHandle = 0;
	}

	@Override
	public void OnFriendsInviteFailed(int requestId) {
		if(nativeHandle == 0) return;
		nativeOnFriendsInviteFailed(nativeHandle, requestId);
	}

	@Override
	public void OnFriendsInviteResponseReceived(int requestId, Map<String, EInviteStatus> results) {
		if(nativeHandle == 0) return;
		// Native code receives statuses as ints from asInt, so a fresh map is built on each call.
		// A null status value would throw NullPointerException here, and an empty map is forwarded
		// empty.
		Map<String, Integer> statusValues = new HashMap<>();
		for (Map.Entry<String, EInviteStatus> entry : results.entrySet()) {
			statusValues.put(entry.getKey(), entry.getValue().asInt());
		}
		nativeOnFriendsInviteResponseReceived(nativeHandle, requestId, statusValues);
	}

	@Override
	public void OnFriendsProgressFailed(int requestId) {
		if(nativeHandle == 0) return;
		nativeOnFriendsProgressFailed(nativeHandle, requestId);
	}

	@Override
	public void OnFriendsProgressReceived(int requestId, Map<String, byte[]> progress) {
		if(nativeHandle == 0) return;
		// The progress map and its byte arrays are handed to native code as they are, with no copy
		// or conversion.
		nativeOnFriendsProgressReceived(nativeHandle, requestId, progress);
	}

	@Override
	public void OnFriendsChallengersFailed(int requestId) {
		if(nativeHandle == 0) return;
		nativeOnFriendsChallengersFailed(nativeHandle, requestId);
	}

	@Override
	public void OnFriendsChallengersReceived(int requestId, String[] playerIds) {
		if(nativeHandle == 0) return;
		nativeOnFriendsChallengersReceived(nativeHandle, requestId, playerIds);
	}

	native void nativeOnFriendsInviteFailed(long nativeHandle, int requestId);
	native void nativeOnFriendsInviteResponseReceived(long nativeHandle, int requestId, Map<String, Integer> results);
	native void nativeOnFriendsProgressFailed(long nativeHandle, int requestId);
	native void nativeOnFriendsProgressReceived(long nativeHandle, int requestId, Map<String, byte[]> progress);
	native void nativeOnFriendsChallengersFailed(long nativeHandle, int requestId);
	native void nativeOnFriendsChallengersReceived(long nativeHandle, int requestId, String[] playerIds);

	/**
	 * Zero means released; the constructor sets it and Release clears it.
	 */
	private long nativeHandle = 0;
}
