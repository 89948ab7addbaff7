package com.pb.geocoding.logger;

/**
 * Stand-in for the host SDK's logger of seed records (a header and a message).
 */
public interface SeedLogger {

    void log(String header, String message);
}
