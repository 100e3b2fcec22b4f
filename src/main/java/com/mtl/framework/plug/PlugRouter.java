/*
 * Routes calls named by strings to annotated plug methods by reflection. register keys plugs by
 * name, so a later plug with the same name replaces the earlier one in its old position. invoke
 * resolves the target plug and function, then calls the first method whose parameters fit the
 * arguments. The sync entry returns the result or null; the async one answers through an
 * OptCallBack.
 */
package com.mtl.framework.plug;

import com.mtl.framework.callback.OptCallBack;
import com.mtl.framework.log.MLog;
import com.mtl.framework.plug.annotation.APlug;
import com.mtl.framework.plug.annotation.APlugFunc;

import java.lang.reflect.Array;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Holds the registered plugs and calls their @APlugFunc functions by name. When args[0] names a
 * registered plug, args[1] is its function; otherwise args[0] is a function looked up across all
 * plugs. The remaining args are the function's parameters.
 */
public class PlugRouter {

    private static final PlugRouter ROUTER = new PlugRouter();

    private final Map<String, Plug> mPlugs = new LinkedHashMap<>();

    public static PlugRouter getRouter() {
        return ROUTER;
    }

    public synchronized void register(Plug plug) {
        mPlugs.put(plug.getPlugName(), plug);
    }

    public synchronized Collection<Plug> getPlugs() {
        // Returns a copy, so callers can iterate without the lock while plugs are being
        // registered.
        return new ArrayList<>(mPlugs.values());
    }

    /**
     * The plugs of one category, lowest priority first.
     */
    public synchronized Set<Plug> getPlugsByCategory(String category) {
        List<Plug> plugs = new ArrayList<>();
        for (Plug plug : mPlugs.values()) {
            APlug aPlug = plug.getClass().getAnnotation(APlug.class);
            if (aPlug != null && aPlug.category().equals(category)) {
                plugs.add(plug);
            }
        }
        // List.sort is stable, so plugs of equal priority keep their registration order, and the
        // LinkedHashSet preserves the sorted order.
        plugs.sort(Comparator.comparingInt(plug -> plug.getClass().getAnnotation(APlug.class).priority()));
        return new LinkedHashSet<>(plugs);
    }

    /**
     * Returns the function's result, or null when no plug offers it or it throws.
     */
    public Object executeSDKFuncSync(Object... args) {
        try {
            // With no callback and async false, an OptCallBack parameter is never filled, so only
            // functions taking exactly the given args can match.
            return invoke(null, false, args);
        } catch (Throwable e) {
            MLog.e("PlugRouter | executeSDKFuncSync " + Arrays.toString(args), e);
            return null;
        }
    }

    /**
     * A function whose first parameter is an OptCallBack gets the callback and answers through
     * it; any other function's return value goes to onComplete. Failures go to onError.
     */
    public void executeSDKFuncAsync(OptCallBack callBack, Object... args) {
        try {
            invoke(callBack, true, args);
        } catch (Throwable e) {
            MLog.e("PlugRouter | executeSDKFuncAsync " + Arrays.toString(args), e);
            if (callBack != null) {
                callBack.onError(e);
            }
        }
    }

    private Object invoke(OptCallBack callBack, boolean async, Object[] args) throws Throwable {
        Plug named;
        synchronized (this) {
            // For ("LocalizationPlugin", "getErrorCodeString", s) with that plug registered, its
            // getErrorCodeString(s) is called. With no such plug, every plug is searched for a
            // function named LocalizationPlugin taking ("getErrorCodeString", s).
            named = args.length > 1 && args[0] instanceof String ? mPlugs.get(args[0]) : null;
        }
        int skip = named == null ? 1 : 2;
        // Empty args fail here with an index exception, which the callers turn into null or
        // onError.
        String func = String.valueOf(args[skip - 1]);
        Object[] params = Arrays.copyOfRange(args, skip, args.length);
        Object[] withCallBack = new Object[params.length + 1];
        withCallBack[0] = callBack;
        System.arraycopy(params, 0, withCallBack, 1, params.length);
        for (Plug plug : named == null ? getPlugs() : Arrays.asList(named)) {
            for (Method method : plug.getClass().getMethods()) {
                APlugFunc aPlugFunc = method.getAnnotation(APlugFunc.class);
                // An @APlugFunc without a value matches by the method's own name. The first
                // fitting method found wins, and the order from getMethods is unspecified.
                if (aPlugFunc == null || !func.equals(aPlugFunc.value().isEmpty() ? method.getName() : aPlugFunc.value())) {
                    continue;
                }
                Class<?>[] types = method.getParameterTypes();
                // The callback is passed only in async calls, and only when the first parameter is
                // declared exactly as OptCallBack.
                boolean takesCallBack = async && types.length > 0 && types[0] == OptCallBack.class;
                Object[] values = takesCallBack ? withCallBack : params;
                if (!fits(types, values)) {
                    continue;
                }
                Object result;
                try {
                    result = method.invoke(plug, values);
                } catch (InvocationTargetException e) {
                    // Unwraps the reflection wrapper, so callers log and report the plug's own
                    // exception.
                    throw e.getCause();
                }
                // When a function does not take the callback, its return value is forwarded to
                // onComplete on the calling thread.
                if (async && !takesCallBack && callBack != null) {
                    callBack.onComplete(result);
                }
                return result;
            }
        }
        throw new NoSuchMethodException("no plug function " + Arrays.toString(args));
    }

    private static boolean fits(Class<?>[] types, Object[] values) {
        if (types.length != values.length) {
            return false;
        }
        for (int i = 0; i < types.length; i++) {
            // A primitive type is mapped to its box by reading the default element of a
            // one-element array: int gives Integer. The box must match exactly, so an Integer
            // argument does not fit a long parameter.
            Class<?> type = types[i].isPrimitive() ? Array.get(Array.newInstance(types[i], 1), 0).getClass() : types[i];
            // A null argument fits any reference parameter but no primitive one.
            if (values[i] == null ? types[i].isPrimitive() : !type.isInstance(values[i])) {
                return false;
            }
        }
        return true;
    }
}
