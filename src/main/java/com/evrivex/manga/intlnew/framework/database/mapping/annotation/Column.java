/*
 * Field annotation giving a column name, an order that defaults to 0, and a default-value string,
 * all readable through reflection at runtime.
 */
package com.evrivex.manga.intlnew.framework.database.mapping.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
public @interface Column {

    String name();

    int order() default 0;

    String defaultValue() default "";
}
