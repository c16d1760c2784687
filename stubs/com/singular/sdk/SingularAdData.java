/*
 * Stand-in for the Singular SDK's SingularAdData (the SDK is not served here): the ad revenue
 * report that Singular.adRevenue sends, with the optional fields GluSingular sets.
 */
package com.singular.sdk;

import java.util.LinkedHashMap;
import java.util.Map;

public class SingularAdData {
    private final Map<String, Object> mFields = new LinkedHashMap<>();

    public SingularAdData(String adPlatform, String currency, double revenue) {
        mFields.put("ad_platform", adPlatform);
        mFields.put("ad_currency", currency);
        mFields.put("ad_revenue", revenue);
    }

    public SingularAdData withAdUnitId(String value) {
        mFields.put("ad_unit_id", value);
        return this;
    }

    public SingularAdData withAdUnitName(String value) {
        mFields.put("ad_unit_name", value);
        return this;
    }

    public SingularAdData withImpressionId(String value) {
        mFields.put("impression_id", value);
        return this;
    }

    public SingularAdData withNetworkName(String value) {
        mFields.put("network_name", value);
        return this;
    }

    public SingularAdData withAdPlacementName(String value) {
        mFields.put("ad_placement_name", value);
        return this;
    }

    public SingularAdData withAdType(String value) {
        mFields.put("ad_type", value);
        return this;
    }

    @Override
    public String toString() {
        return mFields.toString();
    }
}
