package unnamed;

public final class CharClass {
    private CharClass() {
    }

    /**
     * True for whitespace, counting space separators such as the no-break space (U+00A0) that
     * Character.isWhitespace alone leaves out. Control characters and metacharacters are checked
     * separately by the caller.
     */
    public static boolean isUnsafeChar(char ch) {
        return Character.isWhitespace(ch) || Character.isSpaceChar(ch);
    }
}
