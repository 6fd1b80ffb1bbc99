package com.norterel.util.item.custom;

import org.bukkit.Bukkit;
import org.bukkit.inventory.ItemStack;

/**
 * Item NBT helpers, and which server generation runs, read from the server's version
 * ("1.12.2-R0.1-SNAPSHOT").
 */
public class NBTTag {

    /** 1.8 or earlier: the oldest servers this runs on. */
    public static boolean isOldest() {
        return version()[0] <= 8;
    }

    /** 1.13 or later: the flattened item ids. */
    public static boolean isNewest() {
        return version()[0] >= 13;
    }

    /** 1.20.5 or later: item components instead of NBT tags. */
    public static boolean isVeryNew() {
        int[] version = version();
        return version[0] > 20 || (version[0] == 20 && version[1] >= 5);
    }

    /** The minor and patch numbers of the running 1.x server. */
    private static int[] version() {
        String[] parts = Bukkit.getBukkitVersion().split("-")[0].split("\\.");
        return new int[] {Integer.parseInt(parts[1]), parts.length > 2 ? Integer.parseInt(parts[2]) : 0};
    }

    public static void setNBTString(ItemStack item, String key, String value) {
        item.getTags().put(key, value);
    }

    public static void setNBTInteger(ItemStack item, String key, int value) {
        item.getTags().put(key, value);
    }

    public static void setNBTShort(ItemStack item, String key, short value) {
        item.getTags().put(key, value);
    }

    public static void setNBTByte(ItemStack item, String key, byte value) {
        item.getTags().put(key, value);
    }
}
