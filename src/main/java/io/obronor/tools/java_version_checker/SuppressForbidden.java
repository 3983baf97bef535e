/*
 * Marks a method that may make a JDK call the forbidden-API check otherwise refuses; reason names
 * that call. Kept in the class files, where the check reads it.
 */
package io.obronor.tools.java_version_checker;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.CLASS)
@Target(ElementType.METHOD)
public @interface SuppressForbidden {
    String reason();
}
