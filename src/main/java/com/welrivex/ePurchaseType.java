/*
 * Having a single constant, its ordinal is always zero.
 */
package com.welrivex;

/**
 * Kind of store transaction a response reports; crosses to native code as its ordinal.
 */
public enum ePurchaseType {
    PT_PURCHASE
}
