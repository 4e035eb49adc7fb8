package app.lang;

import app.layout.RegexMatch;
import kotlin.text.MatchResult;
import kotlin.text.Regex;

/** kotlin.text.Regex; match(regex, input) is regex.find(input). */
public final class NewestHolder {
    public final Regex regex;

    public NewestHolder(String pattern) {
        this.regex = new Regex(pattern);
    }

    public static RegexMatch match(NewestHolder regex, String input) {
        MatchResult result = regex.regex.find(input, 0);
        return result == null ? null : new RegexMatch(result);
    }
}
