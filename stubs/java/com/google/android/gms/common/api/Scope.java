/*
 * Stand-in for Google Play services' Scope (the services can't be had here): a permission that
 * sign-in asks for, by name.
 */
package com.google.android.gms.common.api;

public class Scope {
    private final String name;

    public Scope(String name) {
        this.name = name;
    }
}
