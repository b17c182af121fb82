/*
 * VS_NONE has ordinal 0 and VS_GCS_SERVER 1, so their order matters.
 */
package com.welrivex;

/**
 * Where purchases are validated; native code selects one by its ordinal (enableValidationService).
 */
public enum eValidationService {
    VS_NONE,
    VS_GCS_SERVER
}
