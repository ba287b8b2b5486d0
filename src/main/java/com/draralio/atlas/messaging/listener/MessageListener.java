/*
 * Runtime-retained marker on listener methods; its providerName, with placeholders resolved, picks
 * which configured provider the method listens through.
 */
package com.draralio.atlas.messaging.listener;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface MessageListener {
    String providerName();
}
