package io.agora.utils.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Target;

/**
 * Marks a public method that native code calls. The processor writes a C++ JNI wrapper for it,
 * and for the public constructors of its class.
 */
@Target(ElementType.METHOD)
public @interface CallByNative {
}
