package unnamed;

import java.util.ArrayList;
import java.util.List;

public final class TextUtil {
    private TextUtil() {
    }

    /**
     * Whitespace here includes space separators such as the no-break space (U+00A0), which
     * Character.isWhitespace alone leaves out.
     */
    private static boolean isWhitespace(char ch) {
        return Character.isWhitespace(ch) || Character.isSpaceChar(ch);
    }

    /**
     * Drops leading and trailing whitespace. An all-whitespace text gives an empty sequence.
     */
    public static CharSequence trim(CharSequence text) {
        int start = 0;
        int end = text.length();
        while (start < end && isWhitespace(text.charAt(start))) {
            start++;
        }
        while (end > start && isWhitespace(text.charAt(end - 1))) {
            end--;
        }
        return text.subSequence(start, end);
    }

    /**
     * True when the text is empty or holds only whitespace.
     */
    public static boolean isBlank(CharSequence text) {
        for (int index = 0; index < text.length(); index++) {
            if (!isWhitespace(text.charAt(index))) {
                return false;
            }
        }
        return true;
    }

    public static boolean contains(CharSequence text, char ch) {
        for (int index = 0; index < text.length(); index++) {
            if (text.charAt(index) == ch) {
                return true;
            }
        }
        return false;
    }

    /**
     * Drops every leading and trailing occurrence of the character, so "/Backups/" trimmed of '/'
     * gives "Backups".
     */
    public static String trimChar(String text, char ch) {
        int start = 0;
        int end = text.length();
        while (start < end && text.charAt(start) == ch) {
            start++;
        }
        while (end > start && text.charAt(end - 1) == ch) {
            end--;
        }
        return text.substring(start, end);
    }

    /**
     * The text without the prefix when it starts with it (case matters), otherwise the text as
     * it is.
     */
    public static String removePrefix(String text, String prefix) {
        return text.startsWith(prefix) ? text.substring(prefix.length()) : text;
    }

    /**
     * Splits at any of the delimiters into at most limit parts; the last part keeps the rest of the
     * text, delimiters included. A limit of 0 means no limit. Empty parts, trailing ones too, are
     * kept, so "vol:" gives "vol" and "".
     */
    public static List<String> split(String text, char[] delimiters, int limit) {
        List<String> parts = new ArrayList<>();
        String delimiterChars = new String(delimiters);
        int start = 0;
        for (int index = 0; index < text.length(); index++) {
            if (limit > 0 && parts.size() == limit - 1) {
                break;
            }
            if (delimiterChars.indexOf(text.charAt(index)) >= 0) {
                parts.add(text.substring(start, index));
                start = index + 1;
            }
        }
        parts.add(text.substring(start));
        return parts;
    }
}
