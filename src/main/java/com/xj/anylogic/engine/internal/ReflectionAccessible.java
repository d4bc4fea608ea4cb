/*
 * Source-only marker for methods and types that lists which signature elements identify them, by
 * default the name and the argument types. It is not kept in class files.
 */
package com.xj.anylogic.engine.internal;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target({ ElementType.METHOD, ElementType.TYPE })
@Retention(RetentionPolicy.SOURCE)
public @interface ReflectionAccessible {
	ReflectionIdentificationElement[] value() default { ReflectionIdentificationElement.NAME,
			ReflectionIdentificationElement.ARGUMENTS };
}
