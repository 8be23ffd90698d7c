/*
 * Stand-in for the outside instrumentation/probe SDK (com.jalnetra.backbone.runtime): the id of an
 * instrumented method. It does nothing here.
 */
package com.jalnetra.backbone.runtime;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.CLASS)
public @interface MethodMetadata {
    long method();
}
