/*
 * Field annotation holding a name string, kept at runtime so it can be read through reflection.
 */
package com.evrivex.manga.intlnew.framework.database.mapping.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
public @interface Alias {

    String name();

}
