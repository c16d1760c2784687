/*
 * Immutable snapshot of a user's privacy state: GDPR applicability and consent, CCPA applicability
 * and opt-out, and under-age status, each set once in the constructor.
 */
package csdk.gluapptracking;

public class PrivacyStatus {
    public final boolean gdprApplies;
    public final boolean hasConsent;
    public final boolean ccpaApplies;
    public final boolean ccpaOptOut;
    public final boolean underAgeUser;

    public PrivacyStatus(boolean gdprApplies, boolean hasConsent, boolean ccpaApplies, boolean ccpaOptOut, boolean underAge) {
        this.gdprApplies = gdprApplies;
        this.hasConsent = hasConsent;

        this.ccpaApplies = ccpaApplies;
        this.ccpaOptOut = ccpaOptOut;

        this.underAgeUser = underAge;
    }
}
