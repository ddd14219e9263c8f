package com.ixreza.agent.android.instrumentation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Left on {@code Agent} by the class rewriter: its version and dates, and which parts it instrumented.
 * The agent reads it at start.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface ClassRewriter {
    String version();

    String packDate() default "";

    String releaseDate() default "";

    boolean crash() default false;

    boolean interact() default false;

    boolean webview() default false;
}
