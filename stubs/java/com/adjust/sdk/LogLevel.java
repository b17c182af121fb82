/*
 * Stand-in for the Adjust SDK's LogLevel (the SDK can't be had here).
 */
package com.adjust.sdk;

/**
 * Only VERBOSE exists here, of the SDK's levels.
 */
public enum LogLevel {
    VERBOSE
}
