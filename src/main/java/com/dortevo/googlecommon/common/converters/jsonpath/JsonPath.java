package com.dortevo.googlecommon.common.converters.jsonpath;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Where a field's value lies in a JSON document. Several paths are tried in order; the first one
 * that is present wins. Filled by {@link JsonPathConverter}.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface JsonPath {
    String[] value();
}
