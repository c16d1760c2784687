/*
 * Stand-in for the Singular SDK's SingularConfig (the SDK is not served here): holds the keys and
 * the logging settings that GluSingular sets.
 */
package com.singular.sdk;

public class SingularConfig {
    public final String apiKey;
    public final String secret;
    public boolean enableLogging;
    public int logLevel;

    public SingularConfig(String apiKey, String secret) {
        this.apiKey = apiKey;
        this.secret = secret;
    }
}
