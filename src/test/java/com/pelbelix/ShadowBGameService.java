/*
 * Shadow that keeps the latest BGameService callback's arguments as a "|"-joined string in a
 * static field for the tests to compare. reset, marked @Resetter, returns both fields to null
 * between tests.
 */
package com.pelbelix;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

/**
 * Receives BGameService's native callbacks, which the game's C++ side would get.
 */
@Implements(BGameService.class)
public class ShadowBGameService {
    static String authRespond;
    static String checkAppVersionsCallback;

    @Implementation
    protected static void authRespond(boolean result, String playerId, String accessToken, String error) {
        authRespond = result + "|" + playerId + "|" + accessToken + "|" + error;
    }

    @Implementation
    protected static void checkAppVersionsCallback(String versionFromStore, String actualVersion) {
        checkAppVersionsCallback = versionFromStore + "|" + actualVersion;
    }

    @Resetter
    public static void reset() {
        authRespond = null;
        checkAppVersionsCallback = null;
    }
}
