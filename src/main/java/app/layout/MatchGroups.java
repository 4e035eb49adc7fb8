package app.layout;

import java.util.List;

/** MatchResult.groupValues: get(i) is the text of group i. */
public final class MatchGroups {
    private final List<String> values;

    public MatchGroups(List<String> values) {
        this.values = values;
    }

    public String get(int index) {
        return values.get(index);
    }
}
