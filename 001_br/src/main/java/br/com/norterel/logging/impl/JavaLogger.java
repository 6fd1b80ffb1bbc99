/*
 * Passes the core's messages to a java.util.logging Logger at INFO or SEVERE.
 */
package br.com.norterel.logging.impl;

import br.com.norterel.logging.LoggingProvider;

import java.util.logging.Level;
import java.util.logging.Logger;

import lombok.RequiredArgsConstructor;

@RequiredArgsConstructor
public class JavaLogger implements LoggingProvider {
    private final Logger logger;

    @Override
    public void info(final String message) {
        this.logger.info(message);
    }

    @Override
    public void severe(final String message) {
        this.logger.severe(message);
    }

    @Override
    public void severe(final String message, final Throwable throwable) {
        // Logger.severe takes only a String, so log is used to keep the throwable's stack trace.
        this.logger.log(Level.SEVERE, message, throwable);
    }
}
