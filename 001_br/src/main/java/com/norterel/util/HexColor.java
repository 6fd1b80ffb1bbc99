package com.norterel.util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.md_5.bungee.api.ChatColor;

/**
 * Turns each "#rrggbb" colour of a text, bare or after a colour sign ('&' or '§'), into the chat
 * code of that colour.
 */
public class HexColor {
    private static final Pattern HEX = Pattern.compile("[&§]?#([0-9A-Fa-f]{6})");

    public static String hex(String text) {
        Matcher matcher = HEX.matcher(text);
        StringBuilder result = new StringBuilder();
        while (matcher.find()) {
            matcher.appendReplacement(result, Matcher.quoteReplacement(ChatColor.of("#" + matcher.group(1)).toString()));
        }
        matcher.appendTail(result);
        return result.toString();
    }
}
