package com.mtl.framework.plug.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a plug. The name defaults to the simple class name; plugs of one category are ordered by
 * priority, lowest first.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface APlug {

    String name() default "";

    String category() default "";

    int priority() default 0;
}
