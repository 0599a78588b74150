package unnamed;

import java.util.Collections;
import java.util.Map;

/**
 * What LogConfig.Builder takes for the parts left unset: empty slots.
 */
public class LogDefaults {

    /** LogConfig reads the formatter, printer and logger but keeps none of them: there is none. */
    public static Formatter defaultFormatter() {
        return null;
    }

    public static Printer defaultPrinter() {
        return null;
    }

    public static Logger defaultLogger() {
        return null;
    }

    public static Writer defaultWriter() {
        return new Writer() { };
    }

    public static Encoder defaultEncoder() {
        return new Encoder() { };
    }

    public static Limiter defaultLimiter() {
        return new Limiter() { };
    }

    public static Map<Class<?>, Converter<?>> defaultConverters() {
        return Collections.emptyMap();
    }
}
