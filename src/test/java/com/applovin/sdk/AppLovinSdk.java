package com.applovin.sdk;

/**
 * A mediated ad SDK as AdMob finds it on the class path, here only so that AdMob passes the
 * player's consent on to it (AppLovinPrivacySettings).
 */
public class AppLovinSdk {
}
