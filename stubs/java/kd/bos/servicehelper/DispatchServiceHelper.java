// Stand-in for the host platform's service dispatcher: calls a service registered under cloud/app/service.
package kd.bos.servicehelper;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Map;

import kd.bos.dataentity.TypesContainer;
import kd.bos.dataentity.resource.ClasspathJson;

public class DispatchServiceHelper {

    /** Creates the class registered under cloud/app/service and calls its public method of that name and arg count. */
    public static Object invokeBizService(String cloudId, String appId, String serviceName, String methodName, Object... args) {
        Object service = createService(cloudId, appId, serviceName);
        return invoke(method(service.getClass(), methodName, args.length), service, args);
    }

    /** A new object of the class that the classpath files registry/*.json register under cloud/app/service. */
    public static Object createService(String cloudId, String appId, String serviceName) {
        for (Object item : ClasspathJson.registry("services")) {
            Map<?, ?> s = (Map<?, ?>) item;
            if (cloudId.equals(s.get("cloud")) && appId.equals(s.get("app")) && serviceName.equals(s.get("service"))) {
                return TypesContainer.createInstance((String) s.get("class"));
            }
        }
        throw new IllegalArgumentException("no service " + cloudId + "/" + appId + "/" + serviceName);
    }

    /** The method of a class (or a superclass) with that name and parameter count. */
    public static Method method(Class<?> cls, String name, int count) {
        for (Class<?> c = cls; c != null; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                if (m.getName().equals(name) && m.getParameterCount() == count && !m.isBridge()) {
                    m.setAccessible(true);
                    return m;
                }
            }
        }
        throw new IllegalArgumentException("no method " + cls.getName() + "." + name + " with " + count + " arguments");
    }

    private static Object invoke(Method m, Object target, Object... args) {
        try {
            return m.invoke(target, args);
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause();
            if (cause instanceof RuntimeException) {
                throw (RuntimeException) cause;
            }
            if (cause instanceof Error) {
                throw (Error) cause;
            }
            throw new IllegalStateException(cause);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }
}
