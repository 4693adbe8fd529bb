package unnamed;

public final class TextFormat {
    private TextFormat() {
    }

    /**
     * Joins the parts in order; a null part is written as "null".
     */
    public static String concat(Object... parts) {
        StringBuilder builder = new StringBuilder();
        for (Object part : parts) {
            builder.append(part);
        }
        return builder.toString();
    }
}
