package co.alvovio.ankasecure.keymanagement.cli.base;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a generated operation command with the SDK operation it drives, so the binding
 * is readable on the command itself instead of being inferred from its name alone.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface SdkOperation {

    /** The SDK operation group, the accessor of the session that carries the method. */
    String group();

    /** The name of the SDK method. */
    String method();
}
