/*
 * Pairs a message with its time and renders it as minutes, seconds and milliseconds followed by
 * the text.
 */
package com.zallania.alv2core.data;

import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class TimestampedMessage {
    public Date time;
    public String text;

    public TimestampedMessage(Date time, String text) {
        this.time = time;
        this.text = text;
    }

    @Override
    public String toString() {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(time);
        // The hour is left out, so a time of 10:05:07.042 with text "ok" prints as "05:07.042 ok".
        return String.format(Locale.JAPANESE, "%02d:%02d.%03d %s",
                calendar.get(Calendar.MINUTE),
                calendar.get(Calendar.SECOND),
                calendar.get(Calendar.MILLISECOND),
                text);
    }
}
