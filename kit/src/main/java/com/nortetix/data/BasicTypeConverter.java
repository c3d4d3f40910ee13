/*
 * Converts loosely typed values such as JDBC LOBs, numbers, strings, byte arrays and dates into a
 * requested Java target type. convertObjectToClass picks a per-type method by exact class
 * comparison, and each per-type method tests the input's runtime type in a fixed order, returning
 * on the first match, so subclasses must be tested before their supertypes. A null input yields
 * null when nullable is true, and otherwise a zero, false, epoch or empty value; for most targets
 * a blank string yields null or an IllegalArgumentException. Numeric strings pass through
 * formatStringAsNumeric, then a plain valueOf, then the default-locale NumberFormat, and finally a
 * boolean reading. The class keeps no state besides a logger, and every formatter is created
 * inside the call that uses it.
 */
package com.nortetix.data;

import com.nortetix.format.FlexibleDateFormat;
import com.nortetix.shared.StringUtils;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.Reader;
import java.io.StringReader;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Date;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.GregorianCalendar;
import java.util.TimeZone;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.datatype.DatatypeConfigurationException;
import javax.xml.datatype.DatatypeFactory;
import javax.xml.datatype.XMLGregorianCalendar;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * All members are static, so the class is used without an instance, and nothing is shared between
 * calls except the logger.
 */
public class BasicTypeConverter {

    /**
     * Written to only when a Clob cannot be read in convertObjectToString.
     */
    private static final Logger log = Logger.getLogger(BasicTypeConverter.class.getName());

    /**
     * Dispatches on the exact target class, with primitives treated like their wrappers.
     * Subclasses of a target are not matched, so an unlisted class throws
     * IllegalArgumentException.
     */
    public static Object convertObjectToClass(Object value, boolean nullable, Class<?> expectedType) {
        if(expectedType == String.class)
            return convertObjectToString(value, nullable);
        else if(expectedType == Integer.class || expectedType == int.class)
            return convertObjectToInteger(value, nullable);
        else if(expectedType == Float.class || expectedType == float.class)
            return convertObjectToFloat(value, nullable);
        else if(expectedType == Long.class || expectedType == long.class)
            return convertObjectToLong(value, nullable);
        else if(expectedType == Double.class || expectedType == double.class)
            return convertObjectToDouble(value, nullable);
        else if(expectedType == Number.class)
            if(value != null && value.getClass() == byte[].class) {
                // A byte array bypasses convertObjectToNumber's null handling and goes straight to
                // byte decoding, so the nullable flag has no effect here.
                return convertByteArrayToNumber((byte[]) value);
            }else
                return convertObjectToNumber(value, nullable);
        else if(expectedType == BigDecimal.class)
            return convertObjectToBigDecimal(value, nullable);
        else if (expectedType == Boolean.class || expectedType == boolean.class)
            return convertObjectToBoolean(value, nullable);
        else if (expectedType == Byte.class || expectedType == byte.class)
            return convertObjectToByte(value, nullable);
        else if (expectedType == Short.class || expectedType == short.class)
            return convertObjectToShort(value, nullable);
        else if (expectedType == Time.class)
            return convertObjectToTime(value, nullable);
        else if (expectedType == java.sql.Date.class)
            return convertObjectToDate(value, nullable);
        else if (expectedType == Reader.class)
            return convertObjectToCharacterStream(value, nullable);
        else if (expectedType == Timestamp.class)
            return convertObjectToTimestamp(value, nullable);
        else if(expectedType == XMLGregorianCalendar.class)
            return convertObjectToXMLGregorianCalendar(value, nullable);
        else if(expectedType == InputStream.class)
            return convertObjectToBinaryStream(value, nullable);
        else
            throw new IllegalArgumentException("There is no converter that supports the target class " + expectedType.toString());
    }

    /**
     * Null becomes "" when not nullable, so callers that pass false never see null back.
     */
    public static String convertObjectToString(Object input, boolean nullable) {
        if (input == null) return nullable ? null : "";
        if (input instanceof String) return (String) input;

        // Clob positions are 1-based, so getSubString(1, length) reads the whole value; the long
        // length is cast to int before reading.
        if (input instanceof Clob) {
            Clob clob = (Clob)input;
            try {
                int length = (int) clob.length();
                return clob.getSubString(1, length);
            } catch (Exception e) {
                // A read failure is logged and the Clob's own toString is returned, so this branch
                // never throws.
                log.log(Level.SEVERE, "Could not get contents of CLOB " + input);
                return String.valueOf(input);
            }
        }

        // Time and java.sql.Date extend java.util.Date and must be matched before the general date
        // branch; Time keeps its own toString form such as 09:30:00.
        if (input instanceof Time)
            return String.valueOf(input);

        // A java.sql.Date is rendered without a time part.
        if (input instanceof java.sql.Date) {
            SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
            return df.format(input);
        }

        // Any other java.util.Date, Timestamp included, is rendered to whole seconds, so Timestamp
        // nanoseconds are dropped.
        if (input instanceof java.util.Date)
            return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(input);

        // The "#" pattern has no grouping, so 1234567 prints as 1234567 with no separators.
        if (input instanceof Integer)
            return new DecimalFormat("#").format(input);

        // The bytes are decoded as a number first, and 0 and 1 are read as booleans: a single byte
        // 1 or the two bytes {0, 1} both give "true", while {0, 2} gives "2".
        if (input instanceof byte[]) {
            Number number = convertByteArrayToNumber((byte[]) input);
            if(number.toString().equals("0"))
                return "false";
            else if(number.toString().equals("1"))
                return "true";
            else
                return String.valueOf(number);
        }

        return String.valueOf(input);
    }

    /**
     * Numbers are narrowed with intValue, so 3.9 becomes 3 and a long past the int range wraps.
     */
    public static Integer convertObjectToInteger(Object input, boolean nullable) {
        if (input == null) return nullable ? null : 0;
        if (input instanceof Integer) return (Integer) input;
        if (input instanceof Number) return ((Number) input).intValue();
        if (input instanceof Boolean) return ((Boolean) input) ? 1 : 0;

        if (input instanceof String){
            // formatStringAsNumeric has already thrown for a blank string when not nullable; this
            // check also covers a lone "+" that trims down to nothing.
            String trimmedInput = formatStringAsNumeric((String)input, nullable);
            if (StringUtils.isEmpty(trimmedInput)) {
                if (nullable) return null;
                throw new IllegalArgumentException("Received an empty string as input to convert to a integer, but nullable is false");
            }

            Integer result;
            try {
                result = Integer.valueOf(trimmedInput);
            } catch (NumberFormatException e) {
                // todo: should we care about locale?
                try {
                    // Reached when the text is not a plain integer; with a period as the decimal
                    // separator "3.7" parses to 3.7 and becomes 3, and "1,234" becomes 1234 where
                    // a comma groups digits. NumberFormat reads only a leading number, so "12abc"
                    // gives 12.
                    result = NumberFormat.getNumberInstance().parse(trimmedInput).intValue();
                } catch (ParseException e1) {
                    // Text with no leading number is read as a boolean, so "true" in any case
                    // gives 1 and every other word, including "yes", gives 0 instead of an error.
                    result = Boolean.valueOf(trimmedInput) ? 1 : 0;
                }
            }
            return result;
        }

        throw new IllegalArgumentException("Could not convert " + input + " to an integer.");
    }

    /**
     * Same sequence as convertObjectToInteger, with floatValue narrowing doubles to float
     * precision.
     */
    public static Float convertObjectToFloat(Object input, boolean nullable) {
        if (input == null) return nullable ? null : 0f;
        if (input instanceof Float) return (Float) input;
        if (input instanceof Number) return ((Number) input).floatValue();
        if (input instanceof Boolean) return ((Boolean) input) ? 1f : 0f;

        if (input instanceof String){
            String trimmedInput = formatStringAsNumeric((String)input, nullable);
            if (StringUtils.isEmpty(trimmedInput)) {
                if (nullable) return null;
                throw new IllegalArgumentException("Received an empty string as input to convert to a float, but nullable is false");
            }

            Float result;
            try {
                result = Float.valueOf(trimmedInput);
            } catch (NumberFormatException e) {
                // todo: should we care about locale?
                try {
                    result = NumberFormat.getNumberInstance().parse(trimmedInput).floatValue();
                } catch (ParseException e1) {
                    result = Boolean.valueOf(trimmedInput) ? 1f : 0f;
                }
            }
            return result;
        }

        throw new IllegalArgumentException("Could not convert " + input + " to a float.");
    }

    /**
     * Same sequence as convertObjectToInteger, widened to long, plus a date branch after the
     * string branch.
     */
    public static Long convertObjectToLong(Object input, boolean nullable) {
        if (input == null) return nullable ? null : 0l;
        if (input instanceof Long) return (Long) input;
        if (input instanceof Number) return ((Number) input).longValue();
        if (input instanceof Boolean) return ((Boolean) input) ? 1l : 0l;

        if (input instanceof String){
            String trimmedInput = formatStringAsNumeric((String)input, nullable);
            if (StringUtils.isEmpty(trimmedInput)) {
                if (nullable) return null;
                throw new IllegalArgumentException("Received an empty string as input to convert to a long, but nullable is false");
            }

            Long result;
            try {
                result = Long.valueOf(trimmedInput);
            } catch (NumberFormatException e) {
                // todo: should we care about locale?
                try {
                    result = NumberFormat.getNumberInstance().parse(trimmedInput).longValue();
                } catch (ParseException e1) {
                    result = Boolean.valueOf(trimmedInput) ? 1l : 0l;
                }
            }
            return result;
        }

        // A date becomes its epoch milliseconds; this is checked after Number, which no date type
        // extends.
        if(input instanceof java.util.Date)
            return ((java.util.Date) input).getTime();

        throw new IllegalArgumentException("Could not convert " + input + " to a long.");
    }

    /**
     * Same sequence as convertObjectToLong, returning double values.
     */
    public static Double convertObjectToDouble(Object input, boolean nullable) {
        if (input == null) return nullable ? null : 0.0;
        if (input instanceof Double) return (Double) input;
        if (input instanceof Number) return ((Number) input).doubleValue();
        if (input instanceof Boolean) return ((Boolean) input) ? 1.0 : 0.0;

        if (input instanceof String){
            String trimmedInput = formatStringAsNumeric((String)input, nullable);
            if (StringUtils.isEmpty(trimmedInput)) {
                if (nullable) return null;
                throw new IllegalArgumentException("Received an empty string as input to convert to a double, but nullable is false");
            }

            Double result;
            try {
                result = Double.valueOf(trimmedInput);
            } catch (NumberFormatException e) {
                // todo: should we care about locale?
                try {
                    result = NumberFormat.getNumberInstance().parse(trimmedInput).doubleValue();
                } catch (ParseException e1) {
                    // And finally as a boolean
                    result = Boolean.valueOf(trimmedInput) ? 1.0 : 0.0;
                }
            }
            return result;
        }

        // Epoch milliseconds are exact in a double only up to 2^53, which covers realistic dates.
        if(input instanceof java.util.Date)
            return (double) ((java.util.Date) input).getTime();

        throw new IllegalArgumentException("Could not convert " + input + " to a double.");
    }

    /**
     * Null becomes the Integer 0 when not nullable, and any Number is returned as is, without
     * changing its class.
     */
    public static Number convertObjectToNumber(Object input, boolean nullable) {
        if (input == null) return nullable ? null : 0;
        if (input instanceof Number) return (Number) input;

        // Strings go through the BigDecimal parser so that fractional text keeps its exact decimal
        // digits.
        if (input instanceof String)
            return convertObjectToBigDecimal(input, nullable);

        if (input instanceof Boolean)
            return ((Boolean) input) ? 1 : 0;

        if (input instanceof byte[]) {
            // No way to determine whether this is a number, signed or not.
            return convertByteArrayToNumber((byte[])input);
        }

        throw new IllegalArgumentException("Could not convert " + input + " to a Number.");
    }

    /**
     * Reads the bytes as a big-endian value, the ByteBuffer default, and picks the result class by
     * array length.
     */
    @NotNull
    private static Number convertByteArrayToNumber(byte[] input) {
        // One byte is returned as a signed Byte, so 0xFF gives -1.
        if(input.length == 1)
            return (Byte)input[0];

        ByteBuffer byteBuffer = ByteBuffer.wrap(input);

        // Two bytes are read as a signed short, so {0xFF, 0xFE} gives -2.
        if(input.length == 2)
            return byteBuffer.getShort();

        // Three bytes, or five to seven, are padded with zero bytes in front to fill the int or long.
        if(input.length <= 4)
            return ByteBuffer.allocate(4).put(4 - input.length, input).getInt();

        if(input.length <= 8)
            return ByteBuffer.allocate(8).put(8 - input.length, input).getLong();

        // Longer arrays are read as a signed two's-complement BigInteger.
        return new BigInteger(input);
    }

    /**
     * Null becomes zero when not nullable; a BigDecimal input is returned unchanged.
     */
    public static BigDecimal convertObjectToBigDecimal(Object input, boolean nullable) {
        if (input == null) return nullable ? null : BigDecimal.valueOf(0);
        if (input instanceof BigDecimal) return (BigDecimal) input;
        if (input instanceof Boolean) return ((Boolean) input) ? BigDecimal.ONE : BigDecimal.ZERO;

        if (input instanceof String){
            String trimmedInput = formatStringAsNumeric((String) input, nullable);
            // A blank string returns null only when nullable; otherwise formatStringAsNumeric has
            // already thrown. A lone "+" leaves an empty string that fails both parsers below and
            // ends as zero.
            if (trimmedInput == null && nullable) return null;

            BigDecimal result;
            try {
                result = new BigDecimal(trimmedInput);
            } catch (NumberFormatException e) {
                try {
                    // todo: should we care about locale?
                    NumberFormat dnf = NumberFormat.getNumberInstance();
                    Number parsedNumber = dnf.parse(trimmedInput);
                    // Going through the parsed Number's toString keeps the shortest decimal form,
                    // so "1,234.5" in a comma-grouping locale gives 1234.5 rather than a long
                    // binary expansion.
                    result = new BigDecimal(parsedNumber.toString());
                } catch (ParseException e1) {
                    // And finally as a boolean
                    // Any text that is neither a plain number nor a locale number becomes 1 only
                    // for "true", ignoring case; every other string, including "yes", becomes 0
                    // rather than an error.
                    long numeric = Boolean.valueOf(trimmedInput) ? 1 : 0;
                    result = BigDecimal.valueOf(numeric);
                }
            }
            return result;
        }

        // BigDecimal.valueOf(double) uses the double's decimal string, so 0.1 gives 0.1, whereas
        // the double constructor would give the exact binary value.
        if(input instanceof Double)
            return BigDecimal.valueOf((double) input);

        if(input instanceof Long)
            return BigDecimal.valueOf((long) input);

        // Other Number types are parsed from their toString; a Float 0.1f gives 0.1, and any
        // Number whose toString is not decimal text makes the BigDecimal constructor throw
        // NumberFormatException.
        if(input instanceof Number)
            return new BigDecimal(input.toString());

        throw new IllegalArgumentException("Could not convert " + input + " to a BigDecimal.");
    }

    @Nullable
    private static String formatStringAsNumeric(String input, boolean nullable) {
        String trimmedInput = input.trim();
        if (trimmedInput.length() == 0 ) {
            if (nullable) return null;
            throw new IllegalArgumentException("Received an empty string as input to convert to a BigDecimal, but nullable is false");
        }
        if(trimmedInput.startsWith("+"))
            trimmedInput = trimmedInput.substring(1).trim();
        return trimmedInput;
    }

    /**
     * Null becomes false when not nullable, and a Boolean is returned as is.
     */
    public static Boolean convertObjectToBoolean(Object input, boolean nullable) {
        if (input == null) return nullable ? null : false;
        if (input instanceof Boolean) return (Boolean) input;

        // The number is truncated to int first, so 0.5 gives false and 2 gives true.
        if (input instanceof Number)
            return ((Number) input).intValue() != 0;

        if (input instanceof String) {
            String trimmedString = ((String) input).trim();
            if (trimmedString.length() == 0) {
                if (nullable) return null;
                throw new IllegalArgumentException("Received an empty string as input to convert to a boolean, but nullable is false");
            }
            // "yes" and "no" in any case are mapped to their boolean words before parsing.
            if ("yes".equalsIgnoreCase(trimmedString))
                trimmedString = "true";
            else if ("no".equalsIgnoreCase(trimmedString))
                trimmedString = "false";
            // Boolean.valueOf is true only for "true" ignoring case, so "1", "y" or any other text
            // gives false rather than an error.
            return Boolean.valueOf(trimmedString);
        }
        throw new IllegalArgumentException("Could not convert " + input + " to a boolean.");
    }

    /**
     * Unlike the other numeric converters there is no boolean branch, so a Boolean input throws.
     */
    public static Byte convertObjectToByte(Object input, boolean nullable) {
        if (input == null) return nullable ? null : (byte) 0;
        if (input instanceof Byte) return (Byte) input;
        // byteValue keeps the low eight bits, so 300 becomes 44.
        if (input instanceof Number) return ((Number) input).byteValue();

        if (input instanceof String) {
            String trimmedString = ((String) input).trim();
            if (trimmedString.length() == 0) {
                if (nullable) return null;
                throw new IllegalArgumentException("Received an empty string as input to convert to a byte, but nullable is false");
            }
            // No locale or boolean fallback: text outside -128 to 127, or not an integer, throws
            // NumberFormatException.
            return Byte.valueOf(trimmedString);
        }
        throw new IllegalArgumentException("Could not convert " + input + " to a byte.");
    }

    /**
     * Same sequence as convertObjectToInteger, narrowed to short.
     */
    public static Short convertObjectToShort(Object input, boolean nullable) {
        if (input == null) return nullable ? null : (short) 0;
        if (input instanceof Short) return (Short) input;
        // shortValue keeps the low sixteen bits, so 70000 becomes 4464.
        if (input instanceof Number) return ((Number) input).shortValue();
        if (input instanceof Boolean) return ((Boolean) input) ? (short) 1 : (short) 0;

        if (input instanceof String) {
            String trimmedInput = formatStringAsNumeric((String) input, nullable);
            if (StringUtils.isEmpty(trimmedInput)) {
                if (nullable) return null;
                throw new IllegalArgumentException("Received an empty string as input to convert to a short, but nullable is false");
            }

            Short result;
            try {
                result = Short.valueOf(trimmedInput);
            } catch (NumberFormatException e) {
                // todo: should we care about locale?
                try {
                    // Text that Short.valueOf rejects as out of range also arrives here, so
                    // "70000" parses to 70000 and narrows to 4464.
                    result = NumberFormat.getNumberInstance().parse(trimmedInput).shortValue();
                } catch (ParseException e1) {
                    // And finally as a boolean
                    result = Boolean.valueOf(trimmedInput) ? (short) 1 : (short) 0;
                }
            }
            return result;
        }

        throw new IllegalArgumentException("Could not convert " + input + " to a short.");
    }

    /**
     * Null becomes midnight at epoch zero UTC when not nullable, and numbers are taken as epoch
     * milliseconds.
     */
    public static Time convertObjectToTime(Object input, Boolean nullable) {
        if (input == null) return nullable ? null : new Time(0);
        if (input instanceof Time) return (Time) input;

        if (input instanceof Number)
            // Will not take time zone and daylight savings time into account.
            return new Time(((Number) input).longValue());

        if (input instanceof String) {
            String trimmedString = ((String) input).trim();
            if (trimmedString.length() == 0) {
                if (nullable) return null;
                throw new IllegalArgumentException("Received an empty string as input to convert to a Time, but nullable is false");
            }
            try {
                // Take the common cases into account
                int count = StringUtils.patternCount(trimmedString, ":");
                java.util.Date date;
                if(count == 0) {
                    date = new SimpleDateFormat("HH").parse(trimmedString);
                } else if(count == 1) {
                    date = new SimpleDateFormat("HH:mm").parse(trimmedString);
                } else {
                    date = new SimpleDateFormat("HH:mm:ss").parse(trimmedString);
                }

                // The parsed value lies on the epoch day in the default time zone;
                // SimpleDateFormat is lenient by default, so "25:00" rolls into the next day.
                return new Time(date.getTime());
            } catch (ParseException e) {
                throw new IllegalArgumentException("Could not parse string value '" + input + "' as a time value");
            }
        }

        throw new IllegalArgumentException("Could not convert " + input + " to a time.");
    }

    /**
     * The order matters because java.sql.Date extends java.util.Date; a Timestamp or Time input is
     * rewrapped with its milliseconds unchanged.
     */
    public static Date convertObjectToDate(Object input, Boolean nullable) {
        if (input == null) return nullable ? null : new Date(0);
        if (input instanceof Date) return (Date) input;

        if (input instanceof java.util.Date)
            return new Date(((java.util.Date) input).getTime());

        if(input instanceof XMLGregorianCalendar) {
            // The calendar's instant is shifted back by the default zone's standard offset, so in
            // a zone one hour ahead of UTC the result is 3600000 ms earlier; daylight saving is
            // not part of the raw offset.
            return new Date(((XMLGregorianCalendar)input).toGregorianCalendar().getTime().getTime() + (TimeZone.getDefault().getRawOffset() * -1));
        }

        if (input instanceof Number)
            // Will not take time zone and daylight savings time into account.
            return new Date(((Number) input).longValue());

        if (input instanceof String) {
            String trimmedString = ((String) input).trim();
            if (trimmedString.length() == 0) {
                if (nullable) return null;
                throw new IllegalArgumentException("Received an empty string as input to convert to a Date, but nullable is false");
            }
            try {
                // FlexibleDateFormat decides which text layouts are accepted; its parse failures
                // become IllegalArgumentException.
                return new Date(new FlexibleDateFormat().parse(trimmedString).getTime());

            } catch (ParseException e) {
                throw new IllegalArgumentException("Could not parse string value '" + input + "' as a date value");
            }
        }
        throw new IllegalArgumentException("Could not convert value '" + input + "' as a date value");
    }

    /**
     * Null gives an empty reader when not nullable; a Reader input is returned as is.
     */
    public static Reader convertObjectToCharacterStream(Object input, Boolean nullable) {
        if (input == null) return nullable ? null : new StringReader("");

        if (input instanceof Reader) return (Reader) input;

        if (input instanceof Clob) {
            try {
                return ((Clob) input).getCharacterStream();
            } catch (SQLException e) {
                throw new IllegalArgumentException("Error occurred while attempting to convert " + input + " to a Reader.", e);
            }
        }

        // Any other input is turned into text first, so a number or date is streamed as its string
        // form.
        String stringVersion = convertObjectToString(input, nullable);
        return new StringReader(stringVersion);
    }

    /**
     * Null becomes epoch zero when not nullable; any other java.util.Date is converted with its
     * milliseconds kept.
     */
    public static Timestamp convertObjectToTimestamp(Object input, Boolean nullable) {
        if (input == null) return nullable ? null : new Timestamp(0);
        if (input instanceof Timestamp) return (Timestamp) input;

        if (input instanceof java.util.Date)
            return new Timestamp(((java.util.Date) input).getTime());

        if (input instanceof Number)
            // Will not take time zone and daylight savings time into account.
            return new Timestamp(((Number) input).longValue());

        // This branch applies no time-zone shift, unlike the matching branch in
        // convertObjectToDate.
        if (input instanceof XMLGregorianCalendar) {
            return new Timestamp(((XMLGregorianCalendar)input).toGregorianCalendar().getTimeInMillis());
        }

        if (input instanceof String) {
            String trimmedString = ((String) input).trim();
            if (trimmedString.length() == 0) {
                if (nullable) return null;
                throw new IllegalArgumentException("Received an empty string as input to convert to a Timestamp, but nullable is false");
            }
            try {
                // The strict layout is tried first, and only on a ParseException is
                // FlexibleDateFormat tried.
                return new Timestamp(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(trimmedString).getTime());
            } catch (ParseException e) {
                // Try to guess at format.
                try {
                    return new Timestamp(new FlexibleDateFormat().parse(trimmedString).getTime());
                } catch (ParseException e1) {
                    throw new IllegalArgumentException("Could not parse string value '" + input + "' as a timestamp value");
                }
            }
        }

        throw new IllegalArgumentException("Could not convert value '" + input + "' as a timestamp value");
    }

    /**
     * Anything other than a calendar is converted through convertObjectToTimestamp, so the
     * accepted inputs and error messages are the same.
     */
    public static XMLGregorianCalendar convertObjectToXMLGregorianCalendar(Object input, Boolean nullable) {
        GregorianCalendar result;

        // Null with nullable false is not returned here; it falls through and becomes a Timestamp
        // at epoch zero.
        if (input == null) {
            if (nullable) return null;
        }
        if(input instanceof XMLGregorianCalendar) {
            return (XMLGregorianCalendar)input;
        }

        Timestamp timestamp = convertObjectToTimestamp(input, nullable);

        // The calendar uses the default time zone, so the resulting XML value carries that zone's
        // offset.
        result = new GregorianCalendar();
        result.setTimeInMillis(timestamp.getTime());

        try {
            // A DatatypeFactory is created on every call, and a configuration failure is rethrown
            // unchecked.
            return DatatypeFactory.newInstance().newXMLGregorianCalendar(result);
        } catch (DatatypeConfigurationException e) {
            throw new RuntimeException(e);
        }


    }

    /**
     * Accepts only null, streams, byte arrays and Blobs; a String or any other input reaches the
     * final throw.
     */
    public static InputStream convertObjectToBinaryStream(Object input, boolean nullable){
        try {
            if (input == null) return nullable ? null : new ByteArrayInputStream(new byte[] {});
            if (input instanceof InputStream) return (InputStream) input;
            if (input instanceof byte[]) return new ByteArrayInputStream(((byte[]) input));
            if(input instanceof Blob) {
                return ((java.sql.Blob)input).getBinaryStream();
            }

        } catch (SQLException e) {
            throw new IllegalArgumentException("Error occurred while attempting to convert " + input + " to an InputStream.", e);
        }

        // Reached by every input type not matched above.
        throw new IllegalArgumentException("Could not convert " + input + " to an InputStream.");

    }

}
