package com.seltetor.managers.DigitalKeys.Miwa;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads the dates of a Miwa key reference: "/Date(millis[+zone])/" or "yyyy-MM-dd'T'HH:mm:ss[.fff]".
 */
public class MiwaDateDeserializer implements JsonDeserializer<Date> {

    private static final Pattern DOTNET_DATE = Pattern.compile("/Date\\((-?\\d+)([+-]\\d{4})?\\)/");

    @Override
    public Date deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        String value = json.getAsString();
        Matcher matcher = DOTNET_DATE.matcher(value);
        if (matcher.matches()) {
            return new Date(Long.parseLong(matcher.group(1)));
        }
        String[] patterns = {"yyyy-MM-dd'T'HH:mm:ss.SSS", "yyyy-MM-dd'T'HH:mm:ss"};
        for (String pattern : patterns) {
            try {
                SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
                format.setLenient(false);
                return format.parse(value);
            } catch (ParseException ignored) {
            }
        }
        throw new JsonParseException("Unparseable Miwa date: " + value);
    }
}
