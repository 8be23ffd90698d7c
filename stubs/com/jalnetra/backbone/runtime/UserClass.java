/*
 * Stand-in for the outside instrumentation/probe SDK (com.jalnetra.backbone.runtime): a marker
 * annotation that the instrumenter reads. It does nothing here.
 */
package com.jalnetra.backbone.runtime;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.CLASS)
public @interface UserClass {
}
