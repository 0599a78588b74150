/*
 * Holds logging settings in public final fields, assembled by the nested Builder. build fills any
 * unset components from LogDefaults, then passes the builder to the constructor, which copies the
 * level, tag, flags, writer, encoder, limiter and interceptors. Only the tag has a setter here, so
 * the other values keep their initial defaults.
 */
package unnamed;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LogConfig {

    public final int minLevel;
    public final String tag;
    public final boolean showThreadInfo;
    public final boolean showStackTrace;
    public final int stackOffset;
    public final String prefix;

    public final Writer writer;

    public final Encoder encoder;

    public final Limiter limiter;

    public final List<Interceptor> interceptors;

    public final boolean debugEnabled;

    /**
     * Package-private, so instances come from Builder.build, which has already filled the defaults
     * before these references are copied.
     */
    LogConfig(Builder builder) {
        this.minLevel = builder.minLevel;
        this.tag = builder.tag;
        this.showThreadInfo = builder.showThreadInfo;
        this.showStackTrace = builder.showStackTrace;
        this.prefix = builder.prefix;
        this.stackOffset = builder.stackOffset;
        this.debugEnabled = builder.debugEnabled;
        // these builder values are read but not kept
        Formatter formatter = builder.formatter;
        Printer printer = builder.printer;
        Logger logger = builder.logger;
        this.writer = builder.writer;
        this.encoder = builder.encoder;
        this.limiter = builder.limiter;
        Map<Class<?>, Converter<?>> handlers = builder.handlers;
        this.interceptors = builder.interceptors;
    }

    public static class Builder {
        /**
         * The lowest int value, so every level compares at or above this default minimum.
         */
        private int minLevel = Integer.MIN_VALUE;
        private String tag = "X-LOG";
        private boolean showThreadInfo;
        private boolean showStackTrace;
        private int stackOffset;
        private String prefix;
        private boolean debugEnabled;

        private Formatter formatter;
        private Printer printer;
        private Logger logger;
        private Writer writer;
        private Encoder encoder;
        private Map<Class<?>, Converter<?>> handlers;
        private Limiter limiter;
        private List<Interceptor> interceptors;

        /**
         * Replaces only null components, so values set earlier survive. handlers gets its own
         * HashMap copy of the default converters. interceptors has no default, so it can reach
         * LogConfig as null.
         */
        private void fillDefaults() {
            if (formatter == null) {
                formatter = LogDefaults.defaultFormatter();
            }
            if (printer == null) {
                printer = LogDefaults.defaultPrinter();
            }
            if (logger == null) {
                logger = LogDefaults.defaultLogger();
            }
            if (writer == null) {
                writer = LogDefaults.defaultWriter();
            }
            if (encoder == null) {
                encoder = LogDefaults.defaultEncoder();
            }
            if (limiter == null) {
                limiter = LogDefaults.defaultLimiter();
            }
            if (handlers == null) {
                handlers = new HashMap<>(LogDefaults.defaultConverters());
            }
        }

        public Builder setTag(String tag) {
            this.tag = tag;
            return this;
        }

        /**
         * Defaults must be filled first, because the constructor copies the builder's references
         * exactly as they are.
         */
        public LogConfig build() {
            fillDefaults();
            return new LogConfig(this);
        }
    }

}
