package csdk.gluapptracking.util.log;

/**
 * Makes loggers tagged with a class's simple name or a given name.
 */
public class YLoggerFactory {
    private YLoggerFactory() {
    }

    public static YLogger getLogger(Class<?> cls) {
        return getLogger(cls.getSimpleName());
    }

    public static YLogger getLogger(String name) {
        return new YLogger(name);
    }
}
