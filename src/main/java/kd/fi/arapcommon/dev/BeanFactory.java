/*
 * Builds a new instance on every call through the no-argument constructor and wraps any reflection
 * failure with the class name.
 */
package kd.fi.arapcommon.dev;

/**
 * Creates service objects by class.
 */
public class BeanFactory {

    public static <T> T getBean(Class<T> clazz) {
        try {
            return clazz.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(clazz.getName(), e);
        }
    }
}
