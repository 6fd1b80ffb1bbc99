package br.com.norterel.logging;

/**
 * The logger the loader's core writes to, whatever the host's own logger is.
 */
public interface LoggingProvider {

    void info(String message);

    void severe(String message);

    void severe(String message, Throwable throwable);
}
