/*
 * Payload.normalize reads this runtime field annotation to rename a field's key or to hide the
 * field.
 */
package com.sydania.franklysdk.network.packet.payload;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface Mapping {

    enum Zero {
        /**
         * Skips the field when Payload.isZero holds for its value.
         */
        Discard,
        Keep
    }

    String name();

    boolean expose() default true;

    Zero zero() default Zero.Keep;
}
