package pl.briletia.androyiid;

import android.text.TextUtils;

import java.util.List;
import java.util.regex.Pattern;

/**
 * PHP-like explode/implode.
 */
public class ArrayHelpers {

    /**
     * Splits on the literal delimiter; pieces are not trimmed and empty ones are kept, e.g.
     * explode(",", "a,,b") gives ["a", "", "b"].
     */
    public static String[] explode(String delimiter, String s) {
        return s.split(Pattern.quote(delimiter), -1);
    }

    /**
     * Joins the pieces with glue, e.g. implode(["?", "?"], ",") gives "?,?".
     */
    public static String implode(List<String> pieces, String glue) {
        return TextUtils.join(glue, pieces);
    }
}
