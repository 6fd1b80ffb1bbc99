/*
 * Checks pairs of string arrays in which each element is a comma-separated text holding values
 * under three keys, and answers whether the pair is accepted or compatible. The keys, the expected
 * values and the ten package-visible texts are all rebuilt at class load by decode, which XORs
 * ranges of cipherTable, so the static initializer must fill the table before any string is
 * decoded. extractValue reads one keyed value from an element, first up to the next comma through
 * valueUntilComma and otherwise to the end through valueToEnd. isAccepted and isCompatible test
 * the key values of a few fixed positions against sets of decoded constants and then require
 * allMatch to hold over whole arrays. Nearly every method also updates the shared static counters
 * flowState and flowSeed, and several branches depend on their parity, so results can depend on
 * the order and number of earlier calls.
 */
package es.lorlavan.paysys.Utils;

/*package*/ class ParamParser {

    static String firstText;
    static String secondText;
    static String thirdText;
    static String fourthText;
    static String fifthText;
    static String sixthText;
    static String seventhText;
    static String eighthText;
    static String ninthText;
    static String tenthText;
    /**
     * Source characters for every decoded string; each decode call reads length entries starting
     * at offset, so offset plus length must stay within the table.
     */
    private static char[] cipherTable;
    /**
     * Per-position term in decode: the character at position i is XORed with i times this value,
     * so position 0 is never affected by it.
     */
    private static long cipherKey;
    // Branch state updated on every call; its parity picks which path runs.
    private static int flowState;
    /**
     * Second branch counter; most steps set one counter to the other plus an odd constant, mod
     * 128, which flips parity and keeps both in 0 to 127.
     */
    private static int flowSeed;

    static {
        flowState = 0;
        flowSeed = 1;
        // Must run before the decode calls below, since they all read the table it fills.
        initCipherTable();
        // Each text is decoded from its own fixed table range and interned, so equal decoded
        // strings share one instance.
        firstText = decode('\u737b', 534, 1203).intern();
        secondText = decode('\0', 1737, 1715).intern();
        thirdText = decode('\0', 3452, 1367).intern();
        fourthText = decode('\0', 4819, 1695).intern();
        fifthText = decode('\0', 6514, 1703).intern();
        sixthText = decode('\u1ca6', 8217, 1776).intern();
        seventhText = decode('\0', 9993, 1337).intern();
        eighthText = decode('\u708b', 11330, 1719).intern();
        ninthText = decode('\0', 13049, 1873).intern();
        tenthText = decode('\ue4e3', 14922, 1293).intern();
        // With the starting seed of 1 this gives 12, so flowState becomes 12 and the even value
        // selects case 12, leaving the initializer without taking the other branch.
        int step = flowSeed + 11;
        flowState = step % 128;
        switch (step % 2 != 0 ? 18 : 12) {
            case 12:
                break;
            default:
                try {
                    ((ParamParser) null).hashCode();
                    break;
                } catch (Throwable thrown) {
                    throw thrown;
                }
        }
    }

    // Returns the value stored in the text under the key with the given index.
    private static String extractValue(int index, String text) {
        int pad = 2 % 2;
        int step = flowState + 61;
        flowSeed = step % 128;
        if (step % 2 == 0) {}
        // The three keys an element may contain; index must be 0, 1 or 2, or the lookup below
        // throws ArrayIndexOutOfBoundsException.
        String[] keys = {decode('\u2d54', 0, 3).intern(), decode('\0', 3, 2).intern(), decode('\u90cb', 5, 3).intern()};
        String value;
        // A value ended by a comma is preferred; only when the key is missing or has no comma
        // after it does the code fall back to reading to the end of the text.
        switch (valueUntilComma(text, keys[index]) != null ? 0 : 1) {
            case 1:
                {
                    // valueToEnd gives "" for a missing key, and null only when the text itself is
                    // null, in which case the empty string below is used instead.
                    if (valueToEnd(text, keys[index]) != null) {
                        value = valueToEnd(text, keys[index]);
                        int pad2 = 2 % 2;
                        break;
                    }
                    value = "";
                    int pad2 = 2 % 2;
                    break;
                }
            default:
                {
                    int step2 = flowSeed + 91;
                    flowState = step2 % 128;
                    switch (step2 % 2 != 0 ? 0 : 1) {
                        case 0:
                            value = valueUntilComma(text, keys[index]);
                            try {
                                int trap = 4 / 0;
                                break;
                            } catch (Throwable thrown) {
                                throw thrown;
                            }
                        default:
                            value = valueUntilComma(text, keys[index]);
                            break;
                    }
                    break;
                }
        }
        // The result is never null: it is a comma-bounded value, the rest of the text after the
        // key, or an empty string.
        String result = value;
        int step2 = flowState + 99;
        flowSeed = step2 % 128;
        if (step2 % 2 == 0) {
            try {
                ((ParamParser) null).hashCode();
                return result;
            } catch (Throwable thrown) {
                throw thrown;
            }
        }
        return result;
    }

    // True when every entry carries the given name and, where it has one, the given value.
    static boolean allMatch(String[] entries, String name, String value) {
        int pad = 2 % 2;
        // Starts true so that an empty array matches; the loop stops at the first entry that
        // fails.
        boolean result = true;
        String[] list = entries;
        int length = list.length;
        int index = 0;
        while (true) {
            switch (index < length ? 1 : 0) {
                case 1:
                    {
                        int step = flowState + 99;
                        flowSeed = step % 128;
                        check: {
                            String entry;
                            // The parity of flowState + 99 decides whether the name is compared
                            // with the value under key 0 or key 1, so successive calls on the same
                            // input can test different keys.
                            switch (step % 2 == 0 ? 5 : 84) {
                                case 5:
                                    entry = list[index];
                                    if (extractValue(0, entry).equalsIgnoreCase(name)) {
                                        break;
                                    }
                                    break check;
                                default:
                                    entry = list[index];
                                    if (extractValue(1, entry).equalsIgnoreCase(name)) {
                                        break;
                                    }
                                    break check;
                            }
                            // An entry whose third value is empty counts as a match on the name
                            // alone, so the value is only checked when it is present.
                            if (extractValue(2, entry).equalsIgnoreCase("")) {
                                index++;
                                continue;
                            }
                            int step2 = flowState + 25;
                            flowSeed = step2 % 128;
                            if (step2 % 2 == 0) {}
                            // Both comparisons ignore case; a different third value sends control
                            // out of the labeled block to the failure path below.
                            switch (!extractValue(2, entry).equalsIgnoreCase(value) ? 49 : 67) {
                                case 67:
                                    index++;
                                    continue;
                                default:
                                    break;
                            }
                        }
                        // Reached by a name mismatch or a value mismatch; the break leaves the
                        // switch and the method returns false without checking the remaining
                        // entries.
                        result = false;
                        int step2 = flowSeed + 79;
                        flowState = step2 % 128;
                        if (step2 % 2 != 0) {}
                        int pad2 = 2 % 2;
                        break;
                    }
                default:
                    break;
            }
            return result;
        }
    }

    /**
     * Returns true only when the first element of first carries one of a fixed set of decoded
     * values, the second element of second carries one specific value, and every element of both
     * arrays passes allMatch for one name and value pair. first must have at least one element and
     * second at least two, or indexing throws ArrayIndexOutOfBoundsException.
     */
    static boolean isAccepted(String[] first, String[] second) {
        int pad = 2 % 2;
        known: {
            // If key 0 of first[0] equals either of these two constants the whole labeled chain is
            // skipped and the method goes straight to the check on second; otherwise each later
            // comparison either jumps out on a match or falls through to the next constant.
            if (!extractValue(0, first[0]).equals(decode('\0', 8, 13).intern()) && !extractValue(0, first[0]).equals(decode('\ue052', 21, 18).intern())) {
                int step = flowState + 109;
                flowSeed = step % 128;
                if (step % 2 == 0) {
                    switch (!extractValue(1, first[0]).equals(decode('\u4ab7', 95, 7).intern()) ? 94 : 24) {
                        case 24:
                            break known;
                        default:
                            break;
                    }
                } else {
                    switch (!extractValue(0, first[0]).equals(decode('\u4ab7', 39, 18).intern()) ? 0 : 1) {
                        case 0:
                            break;
                        default:
                            break known;
                    }
                }
                if (!extractValue(0, first[0]).equals(decode('\ucaf8', 57, 17).intern())) {
                    int step2 = flowSeed + 81;
                    flowState = step2 % 128;
                    if (step2 % 2 != 0) {}
                    listed: switch (!extractValue(0, first[0]).equals(decode('\0', 74, 21).intern()) ? 51 : 10) {
                        case 10:
                            break;
                        default:
                            switch (!extractValue(0, first[0]).equals(decode('\u22ed', 95, 21).intern()) ? 75 : 18) {
                                case 75:
                                    {
                                        int step3 = flowSeed + 11;
                                        flowState = step3 % 128;
                                        if (step3 % 2 != 0) {}
                                        switch (!extractValue(0, first[0]).equals(decode('\u4ccc', 116, 19).intern()) ? 34 : 63) {
                                            case 34:
                                                if (!extractValue(0, first[0]).equals(decode('\0', 135, 22).intern())) {
                                                    int step4 = flowSeed + 65;
                                                    flowState = step4 % 128;
                                                    switch (step4 % 2 != 0 ? 17 : 98) {
                                                        case 98:
                                                            if (!extractValue(0, first[0]).equals(decode('\u7b79', 157, 17).intern())) {
                                                                break;
                                                            }
                                                            break listed;
                                                        default:
                                                            if (!extractValue(0, first[0]).equals(decode('\u7b79', 11803, 10).intern())) {
                                                                break;
                                                            }
                                                            break listed;
                                                    }
                                                    if (!extractValue(0, first[0]).equals(decode('\0', 174, 21).intern())) {
                                                        int step5 = flowSeed + 97;
                                                        flowState = step5 % 128;
                                                        if (step5 % 2 != 0) {}
                                                        if (!extractValue(0, first[0]).equals(decode('\0', 195, 21).intern())) {
                                                            switch (!extractValue(0, first[0]).equals(decode('\u74ef', 216, 19).intern())
                                                                    ? 1 : 0) {
                                                                case 0:
                                                                    break;
                                                                default:
                                                                    {
                                                                        int step6 = flowSeed + 117;
                                                                        flowState = step6 % 128;
                                                                        if (step6 % 2 != 0) {
                                                                            switch (!extractValue(1, first[0])
                                                                                    .equals(decode('\u4c47', 2829, 115)
                                                                                    .intern()) ? 0 : 1) {
                                                                                case 1:
                                                                                    break listed;
                                                                                default:
                                                                                    break;
                                                                            }
                                                                        } else if (extractValue(0, first[0])
                                                                                .equals(decode('\u4c47', 235, 21).intern())) {
                                                                            break;
                                                                        }
                                                                        if (extractValue(0, first[0])
                                                                                .equals(decode('\u6254', 256, 23).intern())) {
                                                                            break;
                                                                        }
                                                                        // Reached only when key 0 of first[0] matched none
                                                                        // of the constants in the chain above, so first is
                                                                        // rejected without looking at second.
                                                                        boolean accepted = false;
                                                                        int pad2 = 2 % 2;
                                                                        return accepted;
                                                                    }
                                                            }
                                                        }
                                                    }
                                                }
                                                break;
                                            default:
                                                break;
                                        }
                                        break;
                                    }
                                default:
                                    break;
                            }
                            break;
                    }
                }
            }
        }
        boolean accepted;
        // Any other key 0 value in second[1] leads to the false result at the end of the method.
        switch (extractValue(0, second[1]).equals(decode('\u70a2', 279, 16).intern()) ? 1 : 0) {
            case 1:
                // The same name and value pair is required of every element of first, including
                // first[0], and then of every element of second; the first failure returns false.
                switch (allMatch(first, decode('\0', 295, 6).intern(), decode('\ud56b', 301, 3).intern()) ? 12 : 93) {
                    case 93:
                        {
                            boolean rejected = false;
                            int pad2 = 2 % 2;
                            return rejected;
                        }
                    default:
                        {
                            if (allMatch(second, decode('\0', 295, 6).intern(), decode('\ud56b', 301, 3).intern())) {
                                accepted = true;
                                int pad2 = 2 % 2;
                                return accepted;
                            }
                            boolean rejected = false;
                            int pad2 = 2 % 2;
                            return rejected;
                        }
                }
            default:
                break;
        }
        accepted = false;
        int pad2 = 2 % 2;
        return accepted;
    }

    /**
     * Returns true only when three flags all hold: key 0 of first[0] is in one set of decoded
     * values, second has a recognised key value in second[1] or second[0], and every element after
     * first[0] and every element of second passes allMatch for a fixed name and value pair. Unlike
     * isAccepted, first[0] itself is not checked by allMatch here.
     */
    static boolean isCompatible(String[] first, String[] second) {
        int pad = 2 % 2;
        // first must have at least one element; an empty array gives a length of -1 and new
        // String[-1] throws NegativeArraySizeException. With three elements the tail holds the
        // last two.
        int tailLength = first.length - 1;
        String[] tail = new String[tailLength];
        System.arraycopy(first, 1, tail, 0, tailLength);
        int firstKnown;
        // A match on this first constant sets firstKnown to 1 at once; every other value is tested
        // against the list below.
        firstCheck: switch (!extractValue(0, first[0]).equals(decode('\ude84', 304, 15).intern()) ? 30 : 54) {
            case 54:
                {
                    firstKnown = 1;
                    int pad2 = 2 % 2;
                    break;
                }
            default:
                {
                    // A match on any of these five constants skips the inner test and reaches
                    // firstKnown = 1 further down.
                    if (!extractValue(0, first[0]).equals(decode('\u47a1', 319, 17).intern())
                            && !extractValue(0, first[0]).equals(decode('\0', 336, 17).intern())
                            && !extractValue(0, first[0]).equals(decode('\0', 353, 15).intern())
                            && !extractValue(0, first[0]).equals(decode('\0', 368, 15).intern())
                            && !extractValue(0, first[0]).equals(decode('\0', 383, 13).intern())) {
                        int step = flowSeed + 15;
                        flowState = step % 128;
                        if (step % 2 != 0) {}
                        switch (!extractValue(0, first[0]).equals(decode('\uf338', 396, 16).intern()) ? 0 : 1) {
                            case 0:
                                {
                                    int step2 = flowSeed + 9;
                                    flowState = step2 % 128;
                                    // Depending on parity this compares key 1 or key 0 with a
                                    // constant; a match leaves the switch and sets firstKnown to
                                    // 1, a miss sets it to 0.
                                    if (step2 % 2 != 0 ? extractValue(1, first[0]).equals(decode('\u5417', 15965, 87).intern())
                                            : extractValue(0, first[0]).equals(decode('\u5417', 412, 14).intern())) {
                                        break;
                                    }
                                    firstKnown = 0;
                                    break firstCheck;
                                }
                            default:
                                break;
                        }
                    }
                    firstKnown = 1;
                    int pad2 = 2 % 2;
                    break;
                }
        }
        int firstFlag = firstKnown;
        int secondKnown;
        // secondKnown becomes 1 when the value checked in second matches any of the tested
        // constants, which reaches the assignment after the inner block; it becomes 0 only when
        // the final comparison also fails.
        secondCheck: {
            secondMatched: {
                if (!extractValue(0, second[1]).equals(decode('\uf787', 426, 34).intern())) {
                    int step = flowSeed + 35;
                    flowState = step % 128;
                    switch (step % 2 != 0 ? 1 : 0) {
                        case 0:
                            if (!extractValue(0, second[1]).equals(decode('\0', 460, 23).intern())) {
                                break;
                            }
                            break secondMatched;
                        default:
                            switch (!extractValue(0, second[0]).equals(decode('\0', 4123, 88).intern()) ? 63 : 5) {
                                case 63:
                                    break;
                                default:
                                    break secondMatched;
                            }
                            break;
                    }
                    // Last chance for second: a value other than this constant sets secondKnown to
                    // 0, while a match falls out of both blocks to secondKnown = 1.
                    if (!extractValue(0, second[1]).equals(decode('\0', 483, 23).intern())) {
                        secondKnown = 0;
                        int pad2 = 2 % 2;
                        break secondCheck;
                    }
                }
            }
            secondKnown = 1;
        }
        int secondFlag = secondKnown;
        int entriesMatch;
        // A true result maps to 0, which has no case label and so goes to default; if second then
        // also matches, entriesMatch is 1, and otherwise control falls through into case 1 and
        // sets it to 0. A false result for the tail goes straight to case 1.
        switch (allMatch(tail, decode('\u565a', 506, 12).intern(), decode('\0', 518, 16).intern()) ? 0 : 1) {
            default:
                if (allMatch(second, decode('\u565a', 506, 12).intern(), decode('\0', 518, 16).intern())) {
                    entriesMatch = 1;
                    int pad2 = 2 % 2;
                    break;
                }
            case 1:
                entriesMatch = 0;
                break;
        }
        int matchFlag = entriesMatch;
        // All three flags must be nonzero to reach a true return; a zero firstFlag or secondFlag
        // breaks out, and a zero matchFlag takes the default branch, both ending at return false.
        switch (firstFlag != 0 ? 1 : 0) {
            case 0:
                break;
            default:
                {
                    int step = flowSeed + 59;
                    flowState = step % 128;
                    if (step % 2 != 0) {
                        try {
                            ((ParamParser) null).hashCode();
                            if (secondFlag == 0) {
                                break;
                            }
                        } catch (Throwable thrown) {
                            throw thrown;
                        }
                    } else if (secondFlag == 0) {
                        break;
                    }
                    switch (matchFlag != 0 ? 58 : 30) {
                        case 58:
                            {
                                int step2 = flowState + 15;
                                flowSeed = step2 % 128;
                                // Both arms of the conditional are true, so the parity computed
                                // here changes only the counter, not the result.
                                return step2 % 2 == 0 ? true : true;
                            }
                        default:
                            break;
                    }
                    break;
                }
        }
        int pad2 = 2 % 2;
        return false;
    }

    // Returns the text between the key and the next comma, or null when either is missing.
    private static String valueUntilComma(String text, String key) {
        int pad = 2 % 2;
        int step = flowState + 91;
        flowSeed = step % 128;
        if (step % 2 == 0) {}
        // A null text and a null key each give null, so callers must treat null as "no
        // comma-bounded value".
        switch (text != null ? 0 : 1) {
            case 1:
                break;
            default:
                {
                    int step2 = flowSeed + 75;
                    flowState = step2 % 128;
                    if (step2 % 2 != 0) {}
                    switch (key == null ? 23 : 47) {
                        case 23:
                            return null;
                        default:
                            {
                                // Only the first occurrence of the key is used, wherever it
                                // appears in the text, so a key that also occurs inside an earlier
                                // value is found there.
                                int keyIndex = text.indexOf(key);
                                switch (keyIndex != -1 ? 0 : 1) {
                                    case 0:
                                        {
                                            int step3 = flowSeed + 83;
                                            flowState = step3 % 128;
                                            if (step3 % 2 != 0) {}
                                            // The search for the comma (character 44) starts after
                                            // the key; for text "a=1,b=2" and key "a=" the key is
                                            // at 0, the search starts at 2, the comma is at 3, and
                                            // the result is "1".
                                            int commaIndex = text.indexOf(44, keyIndex + key.length());
                                            switch (commaIndex != -1 ? 0 : 1) {
                                                case 0:
                                                    return text.substring(keyIndex + key.length(), commaIndex);
                                                default:
                                                    break;
                                            }
                                            break;
                                        }
                                    default:
                                        break;
                                }
                                int step3 = flowSeed + 15;
                                flowState = step3 % 128;
                                if (step3 % 2 != 0) {}
                                return null;
                            }
                    }
                }
        }
        return null;
    }

    // Returns the text after the key up to the end, or an empty string when the key is missing.
    private static String valueToEnd(String text, String key) {
        int pad = 2 % 2;
        // A null or empty text is returned unchanged, so this method yields null for a null text
        // and "" for an empty one, regardless of the key.
        switch (isEmpty(text) ? 0 : 1) {
            case 1:
                {
                    if (key == null) {
                        return "";
                    }
                    int keyIndex = text.indexOf(key);
                    switch (keyIndex == -1 ? 41 : 58) {
                        case 58:
                            // Everything after the key is returned, commas included; for text
                            // "a=1,b=2" and key "b=" the key is at 4 and the result is "2", while
                            // key "a=" would give "1,b=2".
                            return text.substring(keyIndex + key.length());
                        default:
                            {
                                int step = flowSeed + 61;
                                flowState = step % 128;
                                if (step % 2 != 0) {}
                                return "";
                            }
                    }
                }
            default:
                {
                    int step = flowSeed + 27;
                    flowState = step % 128;
                    if (step % 2 != 0) {}
                    int step2 = flowSeed + 11;
                    flowState = step2 % 128;
                    if (step2 % 2 != 0) {}
                    return text;
                }
        }
    }

    /**
     * True for a null sequence or one of length 0, false otherwise.
     */
    private static boolean isEmpty(CharSequence sequence) {
        int pad = 2 % 2;
        int step = flowSeed + 89;
        flowState = step % 128;
        boolean empty;
        missing: {
            switch (step % 2 != 0 ? 27 : 84) {
                case 84:
                    if (sequence != null) {
                        break;
                    }
                    break missing;
                default:
                    try {
                        int trap = 24 / 0;
                        if (sequence != null) {
                            break;
                        }
                        break missing;
                    } catch (Throwable thrown) {
                        throw thrown;
                    }
            }
            // Reached only with a non-null sequence, so calling length() here cannot throw
            // NullPointerException.
            switch (sequence.length() == 0 ? 15 : 76) {
                case 76:
                    {
                        empty = false;
                        int step2 = flowSeed + 15;
                        flowState = step2 % 128;
                        if (step2 % 2 != 0) {
                            int pad2 = 5 - 2;
                            return empty;
                        }
                        int pad2 = 2 % 2;
                        return empty;
                    }
                default:
                    break;
            }
        }
        empty = true;
        return empty;
    }

    // Decodes a string from the cipher table, XOR-ing each char with its position times the key and the mask.
    private static String decode(char mask, int offset, int length) {
        char key = mask;
        int start = offset;
        int count = length;
        String result;
        // The loop index is a static field outside this method rather than a local, so the whole
        // decoding loop runs while holding the monitor of the object it synchronizes on.
        synchronized (com.guardsquare.dexguard.d.a) {
            char[] chars = new char[count];
            com.guardsquare.dexguard.d.e = 0;
            while (com.guardsquare.dexguard.d.e < count) {
                // The product of position and cipherKey is a long; after the XORs the cast to int
                // and then to char keeps only its low 16 bits. At position 0 the product is 0, so
                // the first character is just the table entry XORed with the mask, and at position
                // 1 cipherKey itself is added into the XOR.
                chars[com.guardsquare.dexguard.d.e] = (char) (int) (cipherTable[start + com.guardsquare.dexguard.d.e]
                        ^ com.guardsquare.dexguard.d.e * cipherKey ^ key);
                com.guardsquare.dexguard.d.e++;
            }
            // A new string is built from the filled array; callers intern it so that equal results
            // share one instance.
            result = new String(chars);
        }
        return result;
    }
}
