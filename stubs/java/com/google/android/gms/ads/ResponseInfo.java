/*
 * Stand-in for Google Mobile Ads' ResponseInfo (the SDK can't be had here): the answer to one
 * load, with its id and the adapter that filled it (AdMob's own network for the stand-in's ads).
 */
package com.google.android.gms.ads;

import java.util.Collections;
import java.util.List;
import java.util.UUID;

public class ResponseInfo {
    private final String responseId = UUID.randomUUID().toString();
    private final AdapterResponseInfo loaded;

    public ResponseInfo(String adUnitId) {
        loaded = new AdapterResponseInfo(adUnitId, "{}");
    }

    public String getMediationAdapterClassName() {
        return "com.google.ads.mediation.admob.AdMobAdapter";
    }

    public AdapterResponseInfo getLoadedAdapterResponseInfo() {
        return loaded;
    }

    public String getResponseId() {
        return responseId;
    }

    public List<AdapterResponseInfo> getAdapterResponses() {
        return Collections.singletonList(loaded);
    }
}
