package com.nortetix.fmkit.types;

import com.nortetix.fmkit.PluginContext;

/** Turns FileMaker data into a Java type. */
public interface Converter {
	boolean canConvertTo(Class<?> targetClass);

	/**
	 * StaticFunction passes the declared parameter type this converter was chosen for.
	 */
	Object convertData(FMData data, Class<?> targetClass, PluginContext context) throws FMType.UnsupportedTypeConversionException;
}
