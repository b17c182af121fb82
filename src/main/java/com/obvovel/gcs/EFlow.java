package com.obvovel.gcs;

/**
 * The Google sign-in flows; ObvovelIdViews.invokeLoginWithGoogle runs the one its flow field names.
 */
enum EFlow {
    FLOW_LEGACY,
    FLOW_NEW,
    FLOW_ONE_TAP
}
