package br.com.norterel.updater;

/**
 * The loader's auto-updater. While a restart is required, the host enables nothing.
 */
public class LoaderUpdater {
    public static boolean restartRequired;
}
