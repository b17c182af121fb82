/*
 * Stand-in for the Adjust SDK's AdjustEvent (the SDK can't be had here): an event token with its
 * revenue, order id and callback and partner parameters, shown in its text.
 */
package com.adjust.sdk;

import java.util.LinkedHashMap;
import java.util.Map;

public class AdjustEvent {
    private final String eventToken;
    private final Map<String, String> callbackParameters = new LinkedHashMap<>();
    private final Map<String, String> partnerParameters = new LinkedHashMap<>();
    private Double revenue;
    private String currency;
    private String orderId;

    public AdjustEvent(String eventToken) {
        this.eventToken = eventToken;
    }

    /**
     * Any key and value are kept here, null or empty ones included, while the SDK drops those and
     * logs an error.
     */
    public void addCallbackParameter(String key, String value) {
        callbackParameters.put(key, value);
    }

    public void addPartnerParameter(String key, String value) {
        partnerParameters.put(key, value);
    }

    public void setRevenue(double revenue, String currency) {
        this.revenue = revenue;
        this.currency = currency;
    }

    public void setOrderId(String orderId) {
        this.orderId = orderId;
    }

    @Override
    public String toString() {
        return "token " + eventToken + ", revenue " + revenue + " " + currency + ", order id " + orderId
                + ", callback parameters " + callbackParameters + ", partner parameters " + partnerParameters;
    }
}
