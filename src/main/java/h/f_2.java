package h;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Two things under one name: kotlin.text.Regex (new f_2(pattern); a(regex, input) is
 * regex.find(input)) and a mutable holder like Ref.ObjectRef (new f_2(); its value in b).
 */
public final class f_2 {
    public final Pattern pattern;
    public Object b;

    public f_2() {
        this.pattern = null;
    }

    public f_2(String pattern) {
        this.pattern = Pattern.compile(pattern);
    }

    public static l.e_2 a(f_2 regex, CharSequence input) {
        Matcher matcher = regex.pattern.matcher(input);
        return matcher.find() ? new l.e_2(matcher, input) : null;
    }
}
