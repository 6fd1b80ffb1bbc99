package com.norterel.updater.storage;

import br.com.norterel.logging.LoggingProvider;

/**
 * Built by LicenseManager once a licence is granted, with its logger and the server's port. Its
 * one caller only builds it, so it holds what it is given.
 */
public class Plugins {
    private final LoggingProvider logger;
    private final int port;

    public Plugins(final LoggingProvider logger, final int port) {
        this.logger = logger;
        this.port = port;
    }
}
