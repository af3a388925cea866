// Stand-in for AllJoyn's BusInterface annotation (not served by any registry); the bus stand-in
// in stubs/ calls methods by their Java names and ignores it.
package org.alljoyn.bus.annotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface BusInterface {
    String name() default "";
}
