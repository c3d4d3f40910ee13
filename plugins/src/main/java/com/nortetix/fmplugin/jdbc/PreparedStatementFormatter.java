/*
 * Turns each plugin data value into a "?" placeholder in the formatted text while recording the
 * matching JDBC parameter object, so the text can serve as prepared-statement SQL. Values are
 * added to parameters in the order format is called, and parameterIterator yields them in that
 * same order for binding. Timestamps, dates and times become java.sql types, numbers and booleans
 * become doubles, binary data with stream types becomes an InputStreamBlob, and anything else
 * becomes its string. The list is never cleared, so one instance accumulates every value it
 * formats.
 */
package com.nortetix.fmplugin.jdbc;

import com.nortetix.fmkit.PluginContext;
import com.nortetix.fmkit.types.FMBinaryInterface;
import com.nortetix.fmkit.types.FMData;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;
import java.text.FieldPosition;
import java.text.Format;
import java.text.ParsePosition;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public class PreparedStatementFormatter extends Format {
    private final PluginContext context;
    /**
     * Bound values in placeholder order; an entry is null when a date-time value is zero.
     */
    private final List<Object> parameters = new LinkedList<Object>();


    public PreparedStatementFormatter(PluginContext context) {
        this.context = context;
    }


    @Override
    public StringBuffer format(Object o, @NotNull StringBuffer stringBuffer, @NotNull FieldPosition fieldPosition) {
        // This is checked only when assertions are enabled; otherwise a non-FMData argument fails
        // at the cast.
        assert o instanceof FMData;
        final FMData eachData = (FMData) o;

        switch (eachData.getNativeType(context)) {
            case FMData.TIMESTAMP: // date and time
                long dateTimeValue = eachData.getDateTimeValue(context);
                // A zero value is recorded as null so it binds as SQL NULL instead of a timestamp
                // at the epoch.
                parameters.add(dateTimeValue == 0L ? null : new Timestamp(dateTimeValue));
                break;

            case 3: // date
                long dateValue = eachData.getDateTimeValue(context);
                parameters.add(dateValue == 0L ? null : new Date(dateValue));
                break;

            case 4: // time
                long value = eachData.getDateTimeValue(context);
                parameters.add(value == 0L ? null : new Time(value));
                break;

            case FMData.NUMBER:
            case FMData.BOOLEAN: { // numeric types
                // Booleans take the same path, so they bind as double values.
                parameters.add(eachData.getDoubleData(context));
                break;
            }
            default:
                final FMBinaryInterface fmBinary = eachData.getFMBinary(context);
                if (   fmBinary != null
                    && ! fmBinary.getStreamTypes(context).isEmpty()) {

                    // The try-with-resources closes only the counting stream; the stream passed to
                    // the blob stays open for the blob to read and close.
                    try (InputStream counted = fmBinary.getBestInputStream(context)) {
                        // The Blob length is counted by reading a second stream from
                        // getBestInputStream to its end, not the stream the Blob reads.
                        final InputStreamBlob blob = new InputStreamBlob(
                                fmBinary.getBestInputStream(context),
                                counted.transferTo(OutputStream.nullOutputStream())
                        );
                        parameters.add(blob);

                    } catch (IOException e) {
                        // Rethrown unchecked because format's signature declares no checked
                        // exceptions.
                        throw new RuntimeException(e);
                    }
                } else {
                    parameters.add(eachData.getStringData(context));
                }

                break;
        }

        // One placeholder is appended for each value, so the number of "?" marks in the text
        // matches the size of the parameter list.
        return stringBuffer.append("?");
    }


    public Iterator<Object> parameterIterator() {
        return parameters.iterator();
    }


    @Override
    public Object parseObject(String s, @NotNull ParsePosition parsePosition) {
        throw new AbstractMethodError(PreparedStatementFormatter.class.getName() + ".parseObject method not implemented.");
    }


    @Override
    public String toString() {
        final StringBuilder result = new StringBuilder("Bindings: [");

        String delim = "\"";
        for (Object each : parameters) {
            String eachString = String.valueOf(each);

            result.append(delim);
            // Example: a 150-character value is shown as its first 97 characters plus "...", 100
            // characters in all.
            if (eachString.length() > 100) {
                result.append(eachString, 0, 97).append("...");
            } else {
                result.append(eachString);
            }
            delim = "\", \"";
        }

        result.append("\"]");

        return result.toString();
    }
}
