/*
 * Stand-in for Google Mobile Ads' AdRequest (the SDK can't be had here): keeps the network extras
 * bundles it is built with and shows them in its text, which the stand-in's loads log.
 */
package com.google.android.gms.ads;

import android.os.Bundle;

import java.util.LinkedHashMap;
import java.util.Map;

public class AdRequest {
    private final Map<String, Bundle> extras;

    private AdRequest(Map<String, Bundle> extras) {
        this.extras = extras;
    }

    @Override
    public String toString() {
        StringBuilder text = new StringBuilder("AdRequest{");
        for (Map.Entry<String, Bundle> e : extras.entrySet()) {
            text.append(e.getKey()).append(':');
            for (String key : e.getValue().keySet()) {
                text.append(' ').append(key).append('=').append(e.getValue().get(key));
            }
        }
        return text.append('}').toString();
    }

    public static class Builder {
        private final Map<String, Bundle> extras = new LinkedHashMap<>();

        public Builder addNetworkExtrasBundle(Class<?> adapterClass, Bundle networkExtras) {
            extras.put(adapterClass.getSimpleName(), networkExtras);
            return this;
        }

        public AdRequest build() {
            return new AdRequest(new LinkedHashMap<>(extras));
        }
    }
}
