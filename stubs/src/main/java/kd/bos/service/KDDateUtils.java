/* Stand-in for the host platform: date helpers; parses "yyyy-MM-dd HH:mm:ss" text. */
package kd.bos.service;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class KDDateUtils {
    public static Date parseDateTime(String text) {
        try {
            return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(text);
        } catch (ParseException e) {
            throw new IllegalArgumentException("not a date time: " + text, e);
        }
    }
}
