package l;

import java.util.AbstractList;
import java.util.regex.Matcher;

/** MatchResult.groupValues: group i of the match, or "" where the group took no part. */
public final class d_2 extends AbstractList<String> {
    private final Matcher matcher;

    public d_2(Matcher matcher) {
        this.matcher = matcher;
    }

    @Override
    public String get(int index) {
        String group = matcher.group(index);
        return group != null ? group : "";
    }

    @Override
    public int size() {
        return matcher.groupCount() + 1;
    }
}
