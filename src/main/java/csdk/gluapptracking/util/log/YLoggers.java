package csdk.gluapptracking.util.log;

import java.util.Arrays;

/**
 * Common log lines: the SDK's version, its configuration, and calls to constructors and methods
 * with their arguments.
 */
public class YLoggers {
    private YLoggers() {
    }

    public static void sdkVersion(YLogger log, String sdk, String version) {
        log.i("SDK.VERSION", "sdk", sdk, "version", version);
    }

    public static void sdkConfiguration(YLogger log, String sdk, Object... keyValues) {
        log.i("SDK.CONFIGURATION." + sdk, keyValues);
    }

    public static void ctor(YLogger log, Object... args) {
        log.d("CTOR", "args", Arrays.toString(args));
    }

    public static void method(YLogger log, Object... args) {
        log.d("METHOD." + caller(), "args", Arrays.toString(args));
    }

    // The name of the method that called method(): two frames above this one.
    private static String caller() {
        StackTraceElement[] stack = new Throwable().getStackTrace();
        return stack.length > 2 ? stack[2].getMethodName() : "?";
    }
}
