/*
 * Marker annotation for fields with no members; code reads it at runtime only to check whether it
 * is present.
 */
package com.evrivex.manga.intlnew.framework.database.mapping.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
public @interface Transient {

}
