/*
 * Makes the native bridges with fixed handles: Communicator 1, Friends 3 and Video 4, with the
 * Saves handle given by the caller. Every native callback and listener call goes into one shared
 * list as {name, args...}. record appends to it, and count, last and all filter it by name under
 * the same lock. The list keeps calls in order, so last returns the most recent match. Tests poll
 * count or last until a callback appears.
 */
package com.obvovel.adsystemnative;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * The game's C++ side in tests and the start: it makes the bridges with a native handle, and the
 * shadows below take the bridges' native callbacks, which are kept in order as {name, args...},
 * as are the calls to the listeners it gives.
 */
public class Natives {
    /**
     * record and all both lock this list, so a filter never runs while a callback from another
     * thread is being added.
     */
    public static final List<Object[]> calls = new ArrayList<>();

    public static Communicator newCommunicator() {
        return new Communicator(1);
    }

    public static Saves newSaves(long handle) {
        return new Saves(handle);
    }

    public static Video newVideo() {
        return new Video(4);
    }

    public static Friends newFriends() {
        return new Friends(3);
    }

    // A listener of that interface (the C++ side's) that keeps each call, by its method's name.
    public static <T> T listener(Class<T> type) {
        // The proxy records every interface call, for example OnDlcListUpdated(a, b) as
        // {"OnDlcListUpdated", a, b}.
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (proxy, method, args) -> {
            // equals, hashCode and toString (any other Object method) are answered without
            // recording: identity, identity hash and the interface name.
            if (method.getDeclaringClass() == Object.class)
                return method.getName().equals("equals") ? proxy == args[0] : method.getName().equals("hashCode") ? System.identityHashCode(proxy) : type.getName();
            // A method with no arguments gets a null args array, which gives a one-element call of
            // just the name.
            Object[] call = new Object[args == null ? 1 : args.length + 1];
            call[0] = method.getName();
            if (args != null)
                System.arraycopy(args, 0, call, 1, args.length);
            record(call);
            // Returning null suits void methods; a listener method with a primitive result would
            // make the proxy throw NullPointerException.
            return null;
        }));
    }

    static void record(Object... call) {
        synchronized (calls) {
            calls.add(call);
        }
    }

    public static int count(String name) {
        return all(name).size();
    }

    // The last call of that name, {name, args...}, or null.
    public static Object[] last(String name) {
        // Works on the copy from all, so no lock is held here.
        List<Object[]> all = all(name);
        return all.isEmpty() ? null : all.get(all.size() - 1);
    }

    /**
     * Returns a new list in recording order; later records do not change it.
     */
    public static List<Object[]> all(String name) {
        List<Object[]> all = new ArrayList<>();
        synchronized (calls) {
            for (Object[] call : calls)
                if (call[0].equals(name))
                    all.add(call);
        }
        return all;
    }

    /**
     * Robolectric runs these bodies in place of the bridges' native methods; the handle argument
     * is not recorded for the communicator.
     */
    @Implements(Communicator.class)
    public static class ShadowCommunicator {
        @Implementation protected void nativeOnCommunicatorResponseReceived(long handle) { record("ResponseReceived"); }
        @Implementation protected void nativeOnCommunicatorResponseReceiveFailed(long handle) { record("ResponseReceiveFailed"); }
        @Implementation protected void nativeOnCommunicatorDeviceIdLoaded(long handle) { record("DeviceIdLoaded"); }
    }

    @Implements(Saves.class)
    public static class ShadowSaves {
        /**
         * Saves callbacks keep their handle, so two modules can be told apart; the conflict drops
         * version and timestamp.
         */
        @Implementation protected void nativeOnSavesModuleReady(long handle) { record("SavesModuleReady", handle); }
        @Implementation protected void nativeOnPlayerConnect(long handle, String playerId) { record("PlayerConnect", handle, playerId); }
        @Implementation protected void nativeOnPlayerDisconnect(long handle) { record("PlayerDisconnect", handle); }
        @Implementation protected void nativeOnSavesConflict(long handle, int slot, byte[] data, int version, String timestamp) { record("SavesConflict", handle, slot, data); }
    }

    @Implements(Friends.class)
    public static class ShadowFriends {
        /**
         * Friends callbacks record the request id but not the handle.
         */
        @Implementation protected void nativeOnFriendsInviteFailed(long handle, int requestId) { record("InviteFailed", requestId); }
        @Implementation protected void nativeOnFriendsInviteResponseReceived(long handle, int requestId, Map<String, Integer> results) { record("InviteResponse", requestId, results); }
        @Implementation protected void nativeOnFriendsProgressFailed(long handle, int requestId) { record("ProgressFailed", requestId); }
        @Implementation protected void nativeOnFriendsProgressReceived(long handle, int requestId, Map<String, byte[]> progress) { record("ProgressReceived", requestId, progress); }
        @Implementation protected void nativeOnFriendsChallengersFailed(long handle, int requestId) { record("ChallengersFailed", requestId); }
        @Implementation protected void nativeOnFriendsChallengersReceived(long handle, int requestId, String[] playerIds) { record("ChallengersReceived", requestId, playerIds); }
    }

    @Implements(Video.class)
    public static class ShadowVideo {
        /**
         * Video callbacks record only their strings and reward amount.
         */
        @Implementation protected void nativeOnVideoLoad(long handle, String category) { record("VideoLoad", category); }
        @Implementation protected void nativeOnVideoLoadFailed(long handle, String category) { record("VideoLoadFailed", category); }
        @Implementation protected void nativeOnVideoOpen(long handle, String category) { record("VideoOpen", category); }
        @Implementation protected void nativeOnVideoClose(long handle, String category) { record("VideoClose", category); }
        @Implementation protected void nativeOnVideoReward(long handle, String rewardId, int reward, String category) { record("VideoReward", rewardId, reward, category); }
    }
}
