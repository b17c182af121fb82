/*
 * Stand-in for the Adjust SDK's AdjustConfig (the SDK can't be had here): the app token,
 * environment and log level the SDK is started with.
 */
package com.adjust.sdk;

import android.content.Context;

public class AdjustConfig {
    public static final String ENVIRONMENT_SANDBOX = "sandbox";
    public static final String ENVIRONMENT_PRODUCTION = "production";

    private final String appToken;
    private final String environment;
    private LogLevel logLevel;

    /**
     * The context is not kept here, unlike the SDK's config, which stores it.
     */
    public AdjustConfig(Context context, String appToken, String environment) {
        this.appToken = appToken;
        this.environment = environment;
    }

    public void setLogLevel(LogLevel logLevel) {
        this.logLevel = logLevel;
    }

    @Override
    public String toString() {
        return "app token " + appToken + ", environment " + environment + ", log level " + logLevel;
    }
}
