package com.pb.geocoding.logger.context;

import com.pb.geocoding.logger.SeedLogger;

/**
 * Stand-in for the host SDK's logger context: holds the seed logger a host set, if any.
 */
public final class LoggerContext {

    private static volatile SeedLogger seedLogger;

    private LoggerContext() {
    }

    public static void setSeedLogger(SeedLogger logger) {
        seedLogger = logger;
    }

    /**
     * @return the seed logger a host set, or null
     */
    public static SeedLogger getSeedLoggerOrNull() {
        return seedLogger;
    }
}
