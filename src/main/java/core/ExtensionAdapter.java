/*
 * Calls methods on any object by name through reflection, so extension objects need no
 * compile-time type.
 */
package core;

import java.lang.reflect.Method;

public class ExtensionAdapter {
    protected final Object target;

    public ExtensionAdapter(Object target) { this.target = target; }
    public Object invoke(String method, Object... args) throws Exception { return call(target, method, args); }

    static Object call(Object o, String name, Object... args) throws Exception {
        for (Method m : o.getClass().getMethods())
            if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                m.setAccessible(true);
                return m.invoke(o, args);
            }
        throw new NoSuchMethodException(name);
    }
}
