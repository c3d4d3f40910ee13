package com.nortetix.fmkit;

import com.nortetix.fmkit.types.FMType;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/** Finds the FileMaker functions of a plug-in class. */
public class MethodScanner {
	/**
	 * Returns the public methods, the class's own and inherited, that are FileMaker functions: those
	 * annotated with {@link FMFunction} and those that return an {@link FMType}; sorted by name.
	 */
	public static List<Method> findFMFunctions(Class<?> pluginClass) {
		// getMethods yields only public methods, inherited ones included; each Method is tested
		// once, so one that both carries the annotation and returns an FMType is added only once.
		List<Method> result = new ArrayList<>();
		for (Method each : pluginClass.getMethods()) {
			if (each.isAnnotationPresent(FMFunction.class) || FMType.class.isAssignableFrom(each.getReturnType())) {
				result.add(each);
			}
		}
		// Registration order follows method names rather than reflection order, which the JVM
		// leaves unspecified. List.sort is stable, so overloads keep their order from getMethods.
		result.sort(Comparator.comparing(Method::getName));
		return result;
	}
}
