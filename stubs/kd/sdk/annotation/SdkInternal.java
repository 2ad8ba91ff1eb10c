// Stand-in for the host platform's SdkInternal annotation, written from its callers.
package kd.sdk.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Target;

@Target(ElementType.TYPE)
public @interface SdkInternal {
}
