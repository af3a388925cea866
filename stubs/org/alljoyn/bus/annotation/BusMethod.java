// Stand-in for AllJoyn's BusMethod annotation (not served by any registry); the bus stand-in in
// stubs/ sends Java-serialized arguments and ignores the signatures.
package org.alljoyn.bus.annotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface BusMethod {
    String signature() default "";

    String replySignature() default "";
}
