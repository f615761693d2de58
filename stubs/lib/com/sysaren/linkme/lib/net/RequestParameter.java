// Stand-in for the maker's HTTP library (com.sysaren.linkme.lib.net), which is not in the tree.
package com.sysaren.linkme.lib.net;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a public field of a request as a parameter. Null values are not sent.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface RequestParameter {

    /**
     * Parameter name; empty means the field's own name.
     */
    String name() default "";

    /**
     * GET puts the parameter into the URL query; POST into the form body of a POST request
     * (a GET request sends every parameter in the query).
     */
    METHOD method() default METHOD.POST;

    enum METHOD {
        GET, POST
    }
}
