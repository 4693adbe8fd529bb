package unnamed;

import java.util.regex.Pattern;

/**
 * A regular expression compiled once, at construction.
 */
public final class PatternMatcher {
    private final Pattern pattern;

    public PatternMatcher(String pattern) {
        this.pattern = Pattern.compile(pattern);
    }

    /**
     * True only when the whole input matches, not just a part of it.
     */
    public boolean matches(CharSequence input) {
        return pattern.matcher(input).matches();
    }
}
