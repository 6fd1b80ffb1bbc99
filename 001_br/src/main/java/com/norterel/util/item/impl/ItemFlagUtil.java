package com.norterel.util.item.impl;

import java.util.Arrays;
import java.util.List;

/**
 * The item flag names across server versions; a server has only those its ItemFlag defines.
 */
public class ItemFlagUtil {
    private static final List<String> ALL = Arrays.asList("HIDE_ENCHANTS", "HIDE_ATTRIBUTES", "HIDE_UNBREAKABLE",
            "HIDE_DESTROYS", "HIDE_PLACED_ON", "HIDE_POTION_EFFECTS", "HIDE_DYE", "HIDE_ARMOR_TRIM",
            "HIDE_ADDITIONAL_TOOLTIP", "HIDE_STORED_ENCHANTS");

    public static List<String> getAll() {
        return ALL;
    }
}
