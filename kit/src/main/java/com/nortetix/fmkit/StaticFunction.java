/*
 * Wraps a Java method as a plug-in function: the constructor picks one converter for each fixed
 * parameter once, and convertParameters uses them on every call to build the argument array for
 * the target method. A trailing String[] parameter gets no converter; it is filled with the text
 * of every surplus FileMaker value.
 */
package com.nortetix.fmkit;

import com.nortetix.fmkit.types.Converter;
import com.nortetix.fmkit.types.FMData;
import com.nortetix.fmkit.types.FMType;

import java.lang.reflect.Method;

/**
 * A plug-in function that calls a Java method. A last parameter of type String[] takes all remaining
 * FileMaker parameters, so the function takes any number of them. Parameters that FileMaker leaves out are
 * null, or false and 0 for primitive types.
 */
public class StaticFunction extends PluginFunction {
	private final Method targetMethod;
	private final Converter[] converters;
	private final boolean varArgs;

	public StaticFunction(Method targetMethod) throws FMType.UnsupportedTypeConversionException {
		// For a method (int, String[]) the fixed count is 1 and -1 is passed in place of the full
		// parameter count; for (String, int) both counts are 2.
		super(targetMethod.getName(), fixedParameterCount(targetMethod), isVarArgs(targetMethod) ? -1 : targetMethod.getParameterCount());
		this.targetMethod = targetMethod;
		this.varArgs = isVarArgs(targetMethod);
		Class<?>[] types = targetMethod.getParameterTypes();
		// Any fixed parameter type without a converter makes the constructor throw
		// UnsupportedTypeConversionException, so an unusable method fails here, before it is ever
		// called.
		converters = new Converter[fixedParameterCount(targetMethod)];
		for (int n = 0; n < converters.length; n++) {
			converters[n] = FMType.converterForClass(types[n]);
		}
	}

	private static boolean isVarArgs(Method method) {
		Class<?>[] types = method.getParameterTypes();
		return types.length > 0 && types[types.length - 1] == String[].class;
	}

	private static int fixedParameterCount(Method method) {
		return method.getParameterCount() - (isVarArgs(method) ? 1 : 0);
	}

	@Override
	public Method getTargetMethod() {
		return targetMethod;
	}

	@Override
	public Object[] convertParameters(FMData[] rawParameters, PluginContext context) throws FMType.UnsupportedTypeConversionException {
		Class<?>[] types = targetMethod.getParameterTypes();
		Object[] result = new Object[types.length];
		for (int n = 0; n < converters.length; n++) {
			// A missing parameter of a reference type stays null, the array's default.
			if (n < rawParameters.length) {
				result[n] = converters[n].convertData(rawParameters[n], types[n], context);
			} else if (types[n] == boolean.class) {
				result[n] = false;
			} else if (types[n].isPrimitive()) {
				result[n] = zero(types[n]);
			}
		}
		if (varArgs) {
			// For (int, String[]) with three raw values, count is 2 and rest holds raw values 1
			// and 2 as text; with no raw values, result[0] is 0 and rest is an empty array.
			int count = Math.max(0, rawParameters.length - converters.length);
			String[] rest = new String[count];
			for (int n = 0; n < count; n++) {
				rest[n] = rawParameters[converters.length + n].getStringData(context);
			}
			result[converters.length] = rest;
		}
		return result;
	}

	private static Object zero(Class<?> type) {
		if (type == int.class) return 0;
		if (type == long.class) return 0L;
		if (type == short.class) return (short) 0;
		if (type == float.class) return 0f;
		return 0d;
	}
}
