/*
 * Formats FMData values for an SQL statement: each format call appends a single "?" to the text
 * and records the value in an internal list. Values are recorded in call order, so they line up
 * with the placeholders. Numbers and booleans become doubles. Native types 3, 4 and TIMESTAMP
 * become java.sql Date, Time and Timestamp, or null when their datetime value is zero. Binary data
 * with stream types becomes an InputStreamBlob, and anything else becomes a string.
 * parameterIterator then yields the values in that order for binding.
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

public class PreparedStatementFormatter extends Format {
    private final PluginContext context;
    /**
     * Nothing removes entries, so one instance collects the values of every format call made on
     * it.
     */
    private List parameters = new LinkedList();

    public String toString() {
        StringBuffer result = new StringBuffer("Bindings: [");
        String delim = "\"";
        for (Iterator i = parameters.iterator(); i.hasNext(); ) {
            Object each = i.next();
            String eachString = String.valueOf(each);
            result.append(delim);
            // Long values are cut to their first 97 characters plus "...", so a 150-character
            // value shows as 100 characters.
            if (eachString.length() > 100) {
                result.append(eachString.substring(0, 97)).append("...");
            } else {
                result.append(eachString);
            }
            // The first delimiter only opens a quote; later ones close the previous value and open
            // the next, giving Bindings: ["1.0", "abc"].
            delim = "\", \"";
        }
        result.append("\"]");
        return result.toString();
    }

    public PreparedStatementFormatter(PluginContext context) {
        this.context = context;
    }

    public StringBuffer format(Object object, StringBuffer stringBuffer, FieldPosition fieldPosition) {
        // The assert runs only with assertions enabled; otherwise a non-FMData argument fails at
        // the cast with ClassCastException.
        assert object instanceof FMData;
        FMData eachData = (FMData) object;

        // Each value becomes a bind parameter; the SQL text only gets a placeholder.
        switch (eachData.getNativeType(context)) {
            case FMData.NUMBER:
            case FMData.BOOLEAN:
                // Booleans are stored as doubles as well.
                parameters.add(eachData.getDoubleData(context));
                break;
            case 3:
                long dateValue = eachData.getDateTimeValue(context);
                // A datetime value of zero binds SQL null rather than the epoch date.
                parameters.add(dateValue == 0 ? null : new Date(dateValue));
                break;
            case 4:
                long value = eachData.getDateTimeValue(context);
                parameters.add(value == 0 ? null : new Time(value));
                break;
            case FMData.TIMESTAMP:
                long dateTimeValue = eachData.getDateTimeValue(context);
                parameters.add(dateTimeValue == 0 ? null : new Timestamp(dateTimeValue));
                break;
            default:
                FMBinaryInterface fmBinary = eachData.getFMBinary(context);
                // Without a binary or with no stream types, the value falls through to the string
                // case below.
                if (fmBinary != null && !fmBinary.getStreamTypes(context).isEmpty()) {
                    try (InputStream counted = fmBinary.getBestInputStream(context)) {
                        // The length is counted by reading a second stream to its end, not the
                        // one the blob wraps; that stream is then closed.
                        InputStreamBlob blob = new InputStreamBlob(fmBinary.getBestInputStream(context), counted.transferTo(OutputStream.nullOutputStream()));
                        parameters.add(blob);
                        // This break leaves the switch only after try-with-resources has closed
                        // the counting stream.
                        break;
                    } catch (IOException e) {
                        // format cannot declare IOException, so a failure while counting is
                        // rethrown unchecked.
                        throw new RuntimeException(e);
                    }
                }
                parameters.add(eachData.getStringData(context));
                break;
        }
        return stringBuffer.append("?");
    }

    public Iterator parameterIterator() {
        return parameters.iterator();
    }

    public Object parseObject(final String source, final ParsePosition parsePosition) {
        throw new AbstractMethodError("com.nortetix.fmplugin.jdbc.PreparedStatementFormatter.parseObject method not implemented.");
    }
}
