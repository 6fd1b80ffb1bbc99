package com.norterel.util;

import java.util.Arrays;

import org.bukkit.Material;

/**
 * Checks on names read from configuration.
 */
public class Verify {

    /** The first of the named materials that this server has; the names go from newest to oldest or by preference. */
    public static Material find(String... names) {
        for (String name : names) {
            try {
                return Material.valueOf(name);
            } catch (IllegalArgumentException ignored) {
            }
        }
        throw new IllegalArgumentException("No material named " + Arrays.toString(names));
    }

    /** Whether the text is a whole number of digits, like a numeric item id. */
    public static boolean isNumeric(String text) {
        return text.matches("\\d+");
    }
}
