package com.melleria.base.utils;

/**
 * Blank checks: a null, empty or whitespace-only text is blank. The text "null" is not.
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
        return isAnyBlank(texts);
    }

    public static boolean isNoneBlank(String... texts) {
        return !isAnyBlank(texts);
    }
}
