/*
 * Starts the stub HTTP server at most once per test run and points each of the app's service URLs
 * at a path under it through system properties. Each later call keeps the running server but
 * writes all the properties again, so a test that overrode one URL can call start to put it back.
 */
package com.normerex.tacticalnavigation;

import stubserver.StubServer;

/**
 * Starts the stand-in of the outside servers (stubs/server) on 127.0.0.1 and points every server
 * setting at it.
 */
public final class StubServers {
    private static int port;

    private StubServers() {
    }

    public static synchronized String start() throws Exception {
        // The port stays 0 until the first start, so later calls reuse the running server;
        // synchronized keeps two concurrent first callers from both starting one.
        if (port == 0) {
            port = StubServer.start(0);
        }
        String base = "http://127.0.0.1:" + port + "/";
        System.setProperty("tacticalnavigation.weather.url", base + "data/2.5/");
        System.setProperty("tacticalnavigation.airport.url", base + "airport/");
        System.setProperty("tacticalnavigation.elevation.url", base + "maps/api/elevation/");
        System.setProperty("tacticalnavigation.celltowers.url", base + "api/");
        System.setProperty("tacticalnavigation.healthcare.url", base + "healthcare-api/");
        System.setProperty("tacticalnavigation.crimeindex.url", base + "crime-index-api/");
        System.setProperty("tacticalnavigation.numbeo.url", base);
        return base;
    }
}
