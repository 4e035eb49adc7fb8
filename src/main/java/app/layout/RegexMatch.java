package app.layout;

import kotlin.text.MatchResult;

/** kotlin.text.MatchResult read through groupValues(). */
public final class RegexMatch {
    private final MatchResult result;

    public RegexMatch(MatchResult result) {
        this.result = result;
    }

    public MatchGroups groupValues() {
        return new MatchGroups(result.getGroupValues());
    }
}
