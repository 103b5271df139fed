package pl.briletia.androyiid;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Parses dates given as text.
 */
public class DateHelper {

    /**
     * Accepted forms, tried in order.
     */
    private static final String[] FORMATS = { "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd" };

    /**
     * Reads "yyyy-MM-dd HH:mm:ss" or "yyyy-MM-dd".
     *
     * @throws IllegalArgumentException when the text is null or in neither form
     */
    public static Date parseDate(String s) {
        if (s != null) {
            for (String format : FORMATS) {
                SimpleDateFormat dateFormat = new SimpleDateFormat(format, Locale.US);
                dateFormat.setLenient(false);
                try {
                    return dateFormat.parse(s);
                } catch (ParseException e) {
                    // try the next form
                }
            }
        }
        throw new IllegalArgumentException("Unparseable date: " + s);
    }
}
