package com.melleria.base.utils;

/**
 * Blank checks: a null, empty or whitespace-only text is blank. isAnyBlankOrNull also takes the
 * text "null" (what String.valueOf makes of a missing value) as blank.
 */
public class PreCheck {

    public static boolean isAnyBlank(String... texts) {
        if (texts == null) {
            return true;
        }
        for (String text : texts) {
            if (text == null || text.trim().isEmpty()) {
                return true;
            }
        }
        return false;
    }

    public static boolean isAnyBlankOrNull(String... texts) {
        return isAnyBlank(texts) || java.util.Arrays.asList(texts).contains("null");
    }

    public static boolean isNoneBlank(String... texts) {
        return !isAnyBlank(texts);
    }
}
