// Stand-in for the host platform (kd.bos): a plain replacement that lets the plug-ins run, not the platform.
package kd.bos.servicehelper;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Calls a remote service: the replacement class kd.&lt;cloud&gt;.&lt;app&gt;.service.&lt;service&gt; in stubs/, its public
 * method of that name taking as many arguments as are given.
 */
public class DispatchServiceHelper {

    public static Object invokeBizService(String cloud, String app, String service, String method, Object... args) {
        String className = "kd." + cloud + "." + app + ".service." + service;
        try {
            Class<?> cls = Class.forName(className);
            for (Method m : cls.getMethods()) {
                if (m.getName().equals(method) && m.getParameterCount() == args.length) {
                    return m.invoke(cls.getDeclaredConstructor().newInstance(), args);
                }
            }
            throw new IllegalStateException("service method not found: " + className + "." + method);
        } catch (InvocationTargetException e) {
            Throwable t = e.getTargetException();
            throw t instanceof RuntimeException ? (RuntimeException) t : new IllegalStateException(t);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("service not available: " + className, e);
        }
    }
}
