package com.nortetix.fmkit;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** Marks a plug-in method as a FileMaker function and describes it. */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface FMFunction {
	/** Parameter names separated by ";"; optional ones in "[ ]" or "{ }". */
	String prototype() default "";
	String description() default "";
	String resultName() default "";
	String typeAheadText() default "";
	int timeoutSeconds() default 0;
	boolean showInScriptSteps() default true;
}
