package l;

import java.util.regex.Matcher;

/** kotlin.text.MatchResult of a Matcher: a_3 is the matcher, b_3 the input, x() the group values. */
public final class e_2 {
    public final Object a_3;
    public final Object b_3;

    public e_2(Matcher matcher, CharSequence input) {
        this.a_3 = matcher;
        this.b_3 = input;
    }

    public d_2 x() {
        return new d_2((Matcher) a_3);
    }
}
