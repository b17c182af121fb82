/*
 * Stand-in for the Adjust SDK's AdjustAttribution (the SDK and its attribution service can't be
 * had here): the attribution Adjust's servers give the install, as gcs.Utils reads it.
 */
package com.adjust.sdk;

public class AdjustAttribution {
    public String trackerToken;
    public String trackerName;
    public String network;
    public String campaign;
    public String adgroup;
    public String creative;
    public String clickLabel;
    public String adid;
    public String costType;
    public double costAmount;
    public String costCurrency;
}
