/*
 * Formats dates as UTC ISO-8601 text with milliseconds and a literal Z. It parses ISO-8601 text
 * after first rewriting it into one fixed shape that SimpleDateFormat's Z pattern accepts. A
 * shared, synchronized INSTANCE backs a Gson TypeAdapter that maps Date to and from JSON strings,
 * with JSON null read and written as null.
 */
package com.sydania.franklysdk.network.util;

import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.text.DateFormat;
import java.text.FieldPosition;
import java.text.ParseException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class IsoDateFormat extends DateFormat {
    
    /**
     * Matches any 19 leading characters (the date and time part), then optional three-digit
     * milliseconds, then either Z or a +hh:mm offset. Group 1 holds the milliseconds, group 2 the
     * designator, and groups 3 and 4 the offset hours and minutes. An offset with a minus sign
     * does not match.
     */
    private final static Pattern ISO_DATETIME_PATTERN
            = Pattern.compile(".{19}(\\.\\p{Digit}{3})?(Z|\\+(\\p{Digit}{2}):(\\p{Digit}{2}))");
    
    /**
     * SimpleDateFormat keeps mutable state, so this shared instance serializes format and parse
     * calls by synchronizing on itself.
     */
    public static final DateFormat INSTANCE = new IsoDateFormat() {
        @Override
        public synchronized StringBuffer format(Date date, StringBuffer toAppendTo, FieldPosition fieldPosition) {
            return super.format(date, toAppendTo, fieldPosition);
        }
    
        @Override
        public synchronized Date parse(String source, ParsePosition pos) {
            return super.parse(source, pos);
        }
    };
    
    public static final TypeAdapter<Date> ISO_DATE_TYPE_ADAPTER = new TypeAdapter<Date>() {
        @Override
        public void write(JsonWriter out, Date value) throws IOException {
            if (value == null) {
                out.nullValue();
            }
            else {
                out.value(INSTANCE.format(value));
            }
        }
        
        @Override
        public Date read (JsonReader in) throws IOException {
            Date date;
            // nextNull consumes the null token so the reader moves past it.
            if (in.peek() == JsonToken.NULL) {
                in.nextNull();
                date = null;
            }
            else {
                try {
                    date = INSTANCE.parse(in.nextString());
                }
                catch (ParseException e) {
                    // TypeAdapter.read may only throw IOException, so parse failures surface as an
                    // unchecked IllegalArgumentException.
                    throw new IllegalArgumentException(e);
                }
            }
            return date;
        }
    };
    
    private final DateFormat formatter;
    private final DateFormat parser;
    
    public IsoDateFormat() {
        formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        // The parser has no fixed zone because each input carries its own offset, which adjust
        // rewrites into the +hhmm form that this Z pattern reads.
        parser = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ");
        
        TimeZone universalTimeZone = TimeZone.getTimeZone("UTC");
        // Only the formatter is pinned to UTC, which keeps the literal 'Z' it writes accurate.
        formatter.setTimeZone(universalTimeZone);
    }
    
    @Override
    public StringBuffer format(Date date, StringBuffer toAppendTo, FieldPosition fieldPosition) {
        return formatter.format(date, toAppendTo, fieldPosition);
    }
    
    @Override
    public Date parse(String source, ParsePosition pos) {
        return parser.parse(adjust(source), pos);
    }
    
    /**
     * A source ending in ":30Z" ends in ":30.000+0000" after adjusting, and one ending in
     * ":30.123+02:00" ends in ":30.123+0200". Text that does not match the pattern passes through
     * unchanged to the parser.
     */
    private String adjust(String source) {
        Matcher matcher = ISO_DATETIME_PATTERN.matcher(source);
        if (matcher.matches()) {
    
            StringBuilder result = new StringBuilder(source.substring(0, 19));
            String milliseconds = matcher.group(1);
            
            if (milliseconds != null) {
                result.append(milliseconds);
            }
            else {
                result.append(".000");
            }
            
            String timezoneDesignator = matcher.group(2);
            if ("Z".equals(timezoneDesignator)) {
                result.append("+0000");
            }
            else {
                String timezoneHour = matcher.group(3);
                String timezoneMin  = matcher.group(4);
                
                result.append('+');
                result.append(timezoneHour);
                result.append(timezoneMin);
            }
            source = result.toString();
        }
        return source;
    }
}
