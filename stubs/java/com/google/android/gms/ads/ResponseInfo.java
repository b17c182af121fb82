/*
 * Stand-in for Google Mobile Ads' ResponseInfo (the SDK can't be had here): the answer to one
 * load, with its id; the stand-in's ads come from AdMob's own network, with no mediation adapter
 * responses.
 */
package com.google.android.gms.ads;

import com.google.ads.mediation.admob.AdMobAdapter;

import java.util.Collections;
import java.util.List;
import java.util.UUID;

public class ResponseInfo {
    /**
     * A fresh random id for each object; the SDK's id comes from the ad server's answer.
     */
    private final String responseId = UUID.randomUUID().toString();

    public String getMediationAdapterClassName() {
        return AdMobAdapter.class.getName();
    }

    public AdapterResponseInfo getLoadedAdapterResponseInfo() {
        return null;
    }

    public String getResponseId() {
        return responseId;
    }

    public List<AdapterResponseInfo> getAdapterResponses() {
        return Collections.emptyList();
    }
}
