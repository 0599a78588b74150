package unnamed;

import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Fills a pattern such as "{d yyyy-MM-dd HH:mm:ss.SSS} {l}/{t}: {m}": {d format} is the time in
 * that SimpleDateFormat, {l} the level letter (V, D, I, W, E, A), {t} the tag and {m} the message.
 */
public class PatternFormatter implements Formatter {
    private static final Pattern TOKEN = Pattern.compile("\\{(?:d ([^}]*)|([ltm]))\\}");
    private final String pattern;

    public PatternFormatter(String pattern) {
        this.pattern = pattern;
    }

    @Override
    public String format(long timeMillis, int level, String tag, String message) {
        Matcher matcher = TOKEN.matcher(pattern);
        StringBuffer out = new StringBuffer();
        while (matcher.find()) {
            String value;
            if (matcher.group(1) != null) {
                value = new SimpleDateFormat(matcher.group(1), Locale.US).format(new Date(timeMillis));
            } else if (matcher.group(2).equals("l")) {
                value = level >= Log.VERBOSE && level <= Log.ASSERT ? String.valueOf("VDIWEA".charAt(level - Log.VERBOSE)) : "?";
            } else {
                value = matcher.group(2).equals("t") ? tag : message;
            }
            matcher.appendReplacement(out, Matcher.quoteReplacement(String.valueOf(value)));
        }
        matcher.appendTail(out);
        return out.toString();
    }
}
