package csdk.gluapptracking;

import java.util.Map;

/**
 * API for internal use by the CSDK only.
 */
public interface IGluAppTracking {
    //
    // These are methods passed through from the original GluAppTracking interface
    // which are used by other components of the Framework.
    //
    void logEvent(String event, Map<String, Object> eventAttributes);

    void logEvent(String event);

    /**
     * The amount is already in US dollars; no currency conversion applies.
     */
    void internal_logAdRevenueInUSD(double usd);

    void internal_SetRevID(String revId);

    //
    // These are additional methods which we can consider for use by our
    // framework ...
    //
    void setPushToken(String pushToken);

    void onResume();

    void onPause();

    /**
     * amount is in the currency given by currencyType.
     */
    void trackRevenue(String currencyType, double amount, Map<String, Object> extraParams);

    /**
     * Unlike trackRevenue, usd is already in US dollars, and item names what was bought.
     */
    void trackRevenueInUsd (String item, double usd, Map<String, Object> extraParams);

    void setCustomProperties(Map<String, Object> userParams);

    void setGlobalProperty(String key, String value, boolean overwrite);

    /**
     * Granular updates against the privacy status of the user ...
     * @param privacyStatus
     */
    void internal_updatePrivacyStatus(PrivacyStatus privacyStatus);

    /**
     * Releases all resources held by the implementation ...
     */
    void destroy();
}
