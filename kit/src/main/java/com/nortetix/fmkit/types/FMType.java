/*
 * Base for result values written into FileMaker data, plus the lookup that StaticFunction uses to
 * turn FileMaker data into Java parameter types. converterForClass walks a fixed list of anonymous
 * converters in order and returns the first whose canConvertTo accepts the class; classForFMType
 * maps a field type name to a class that one of those converters accepts.
 */
package com.nortetix.fmkit.types;

import com.nortetix.fmkit.PluginContext;

import java.math.BigDecimal;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Arrays;
import java.util.List;

/** A value that a plug-in function hands to FileMaker, and the conversions of FileMaker data to Java types. */
public abstract class FMType {

	/** Writes this value into FileMaker's data, with no context. */
	public void writeToData(FMData data) {
		// A null context means the request goes with no parent thread.
		writeToData(null, data);
	}

	public abstract void writeToData(PluginContext context, FMData data);

	/** Thrown when no converter turns FileMaker data into a Java type. */
	public static class UnsupportedTypeConversionException extends Exception {
		public UnsupportedTypeConversionException(String message) {
			super(message);
		}
	}

	/** Returns the Java class for a FileMaker field type name (as FieldType returns it); text for an unknown name. */
	public static Class<?> classForFMType(String typeName) {
		switch (typeName) {
			case "Number": return BigDecimal.class;
			case "Date": return java.sql.Date.class;
			case "Time": return Time.class;
			case "Timestamp": return Timestamp.class;
			case "Container": return FMBinaryInterface.class;
			default: return String.class;
		}
	}

	/**
	 * Throws for any class no converter accepts, such as Object or int[].
	 */
	public static Converter converterForClass(Class<?> targetClass) throws UnsupportedTypeConversionException {
		for (Converter each : converters) {
			if (each.canConvertTo(targetClass)) {
				return each;
			}
		}
		throw new UnsupportedTypeConversionException("No conversion of FileMaker data to " + targetClass.getName());
	}

	/**
	 * The list order decides which converter wins, though the classes they accept do not overlap.
	 */
	private static final List<Converter> converters = Arrays.asList(
			new Converter() {
				public boolean canConvertTo(Class<?> c) {
					return c == String.class;
				}

				public Object convertData(FMData data, Class<?> c, PluginContext context) {
					return data.getStringData(context);
				}
			},
			new Converter() {
				public boolean canConvertTo(Class<?> c) {
					return c == FMData.class;
				}

				public Object convertData(FMData data, Class<?> c, PluginContext context) {
					return data;
				}
			},
			new Converter() {
				public boolean canConvertTo(Class<?> c) {
					return c == boolean.class || c == Boolean.class;
				}

				/** Empty or 0 means no, anything else means yes. */
				public Object convertData(FMData data, Class<?> c, PluginContext context) {
					// Numbers and booleans compare their value with 0, so 0.0 is false and 0.5
					// true; other types use trimmed text, so " 0 " is false and "no" is true.
					int type = data.getNativeType(context);
					if (type == FMData.NUMBER || type == FMData.BOOLEAN) {
						return data.getDoubleData(context) != 0;
					}
					String text = data.getStringData(context).trim();
					return !(text.isEmpty() || text.equals("0"));
				}
			},
			new Converter() {
				public boolean canConvertTo(Class<?> c) {
					return c == int.class || c == Integer.class || c == long.class || c == Long.class || c == short.class || c == Short.class
							|| c == double.class || c == Double.class || c == float.class || c == Float.class || c == BigDecimal.class || c == Number.class;
				}

				public Object convertData(FMData data, Class<?> c, PluginContext context) {
					// Narrowing casts truncate toward zero, so 2.9 gives 2 for int and -2.9 gives
					// -2; Number.class and the double types get the double itself.
					double value = data.getDoubleData(context);
					if (c == int.class || c == Integer.class) return (int) value;
					if (c == long.class || c == Long.class) return (long) value;
					if (c == short.class || c == Short.class) return (short) value;
					if (c == float.class || c == Float.class) return (float) value;
					// BigDecimal.valueOf goes through the double's shortest decimal text, so 0.1
					// becomes 0.1 rather than its full binary expansion.
					if (c == BigDecimal.class) return BigDecimal.valueOf(value);
					return value;
				}
			},
			new Converter() {
				public boolean canConvertTo(Class<?> c) {
					return java.util.Date.class.isAssignableFrom(c);
				}

				/** An empty date, time or timestamp gives null. */
				public Object convertData(FMData data, Class<?> c, PluginContext context) {
					// Zero milliseconds is read as empty and gives null; java.sql.Date, Time and
					// Timestamp get their own classes, any other Date type a plain java.util.Date.
					long millis = data.getDateTimeValue(context);
					if (millis == 0) return null;
					if (c == java.sql.Date.class) return new java.sql.Date(millis);
					if (c == Time.class) return new Time(millis);
					if (c == Timestamp.class) return new Timestamp(millis);
					return new java.util.Date(millis);
				}
			},
			new Converter() {
				public boolean canConvertTo(Class<?> c) {
					return c == FMBinaryInterface.class || c == FMBinary.class;
				}

				public Object convertData(FMData data, Class<?> c, PluginContext context) {
					return data.getFMBinary(context);
				}
			});
}
