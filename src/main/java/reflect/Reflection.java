package reflect;

import java.lang.reflect.InvocationTargetException;

public final class Reflection {

    /**
     * Calls the named public method of target; null types stand for no parameters. Reflection's
     * exceptions go to the caller.
     */
    public static Object invoke(Object target, String name, Class[] types, Object[] args)
            throws NoSuchMethodException, IllegalAccessException, InvocationTargetException {
        return target.getClass().getMethod(name, types == null ? new Class[0] : types).invoke(target, args);
    }
}
