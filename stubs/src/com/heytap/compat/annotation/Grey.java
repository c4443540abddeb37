/* Stand-in for the vendor compat library's @Grey: marks a method that calls a grey-listed hidden
 * framework API. */
package com.heytap.compat.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.CLASS)
@Target(ElementType.METHOD)
public @interface Grey {
}
