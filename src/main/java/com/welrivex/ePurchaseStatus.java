/*
 * Reordering the constants changes the ordinals native code reads as outcomes.
 */
package com.welrivex;

/**
 * Outcome of a purchase; crosses to native code as its ordinal.
 */
public enum ePurchaseStatus {
    PS_PURCHASE_OK,
    PS_PURCHASE_CANCELED,
    PS_PURCHASE_ERROR
}
