package com.obvovel.gcs;

/**
 * Three sign-in flow variants; nothing in these files reads them, so only their names are shown
 * here.
 */
enum EFlow {
    FLOW_LEGACY,
    FLOW_NEW,
    FLOW_ONE_TAP
}
