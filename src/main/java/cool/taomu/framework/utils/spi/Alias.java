/*
 * A class annotation kept at runtime; ServiceLoader.get compares its value with the requested name
 * before trying the simple class name.
 */
package cool.taomu.framework.utils.spi;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * The name ServiceLoader.get finds an implementation by, e.g. the MQTT packet type it handles.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Alias {
	String value();
}
