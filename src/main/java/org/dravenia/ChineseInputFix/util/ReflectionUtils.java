/*
 * Lets callers reach methods and fields they cannot name at compile time. invoke and invokeStatic
 * pick a method by name and argument count through findMethod, get picks a field through
 * findField, and getAllFieldValues and hasMethodOfName walk the class hierarchy directly. Every
 * Method, Field and Array operation goes through a MethodHandle bound once in the static
 * initializer. Lookups are memoised in static HashMaps shared by all callers, keyed by class and
 * then by name, and found members are made accessible once.
 */
package org.dravenia.ChineseInputFix.util;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Reflection helpers: method invocation, field reads and array access, all done through
 * {@code MethodHandle}s on the JDK reflection classes. Method and field lookups are cached per class.
 * Every operation returns null / 0 / empty instead of throwing.
 */
public class ReflectionUtils {

    private static final Class<?> methodClass;
    private static final Class<?> fieldClass;

    private static final MethodHandle invokeMethodHandle;
    private static final MethodHandle setMethodAccessibleHandle;
    private static final MethodHandle getMethodNameHandle;
    private static final MethodHandle getMethodParametersHandle;

    private static final MethodHandle setFieldAccessibleHandle;
    private static final MethodHandle getFieldHandle;
    private static final MethodHandle getFieldNameHandle;

    private static final MethodHandle getArrayLengthHandle;
    private static final MethodHandle getArrayElementHandle;

    /**
     * Keys are "name:paramCount" for methods (e.g. "close:0") and the plain name for fields.
     * computeIfAbsent never stores a null result, so a failed lookup is repeated on every call
     * instead of being cached.
     */
    private static final Map<Class<?>, Map<String, Object>> methodCache = new HashMap<>();
    private static final Map<Class<?>, Map<String, Object>> fieldCache = new HashMap<>();
    private static final Map<Class<?>, Set<String>> methodNameCache = new HashMap<>();

    static {
        try {
            // JDK core classes are resolved through the bootstrap loader (Class.class's loader).
            ClassLoader jdkLoader = Class.class.getClassLoader();
            methodClass = Class.forName("java.lang.reflect.Method", false, jdkLoader);
            fieldClass = Class.forName("java.lang.reflect.Field", false, jdkLoader);

            // Method handles
            invokeMethodHandle = MethodHandles.lookup().findVirtual(methodClass, "invoke",
                    MethodType.methodType(Object.class, Object.class, Object[].class));
            // Each virtual handle takes the reflective object as an extra first argument.
            // invokeMethodHandle.invoke(method, obj, args) therefore acts as method.invoke(obj,
            // args).
            setMethodAccessibleHandle = MethodHandles.lookup().findVirtual(methodClass, "setAccessible",
                    MethodType.methodType(void.class, boolean.class));
            getMethodNameHandle = MethodHandles.lookup().findVirtual(methodClass, "getName",
                    MethodType.methodType(String.class));
            getMethodParametersHandle = MethodHandles.lookup().findVirtual(methodClass, "getParameterTypes",
                    MethodType.methodType(Class[].class));

            // Field handles
            setFieldAccessibleHandle = MethodHandles.lookup().findVirtual(fieldClass, "setAccessible",
                    MethodType.methodType(void.class, boolean.class));
            getFieldHandle = MethodHandles.lookup().findVirtual(fieldClass, "get",
                    MethodType.methodType(Object.class, Object.class));
            getFieldNameHandle = MethodHandles.lookup().findVirtual(fieldClass, "getName",
                    MethodType.methodType(String.class));

            // java.lang.reflect.Array handles
            Class<?> arrayClass = Class.forName("java.lang.reflect.Array", false, jdkLoader);
            getArrayLengthHandle = MethodHandles.lookup().findStatic(arrayClass, "getLength",
                    MethodType.methodType(int.class, Object.class));
            getArrayElementHandle = MethodHandles.lookup().findStatic(arrayClass, "get",
                    MethodType.methodType(Object.class, Object.class, int.class));

            Log.info("ReflectionUtils 初始化成功");
        } catch (Throwable e) {
            // Any lookup failure aborts class initialisation. The first use of ReflectionUtils
            // then fails with ExceptionInInitializerError and later uses with
            // NoClassDefFoundError.
            throw new RuntimeException("ReflectionUtils 初始化失败", e);
        }
    }

    /**
     * Invokes an instance method found by name and argument count.
     *
     * @param obj target object; null returns null
     * @param methodName method name; null returns null
     * @param args arguments
     * @return the method's result, or null if not found or the call failed
     */
    public static Object invoke(Object obj, String methodName, Object... args) {
        if (obj == null || methodName == null)
            return null;

        try {
            Class<?> clazz = obj.getClass();
            // Only the name and argument count select the method, never the argument types. A type
            // mismatch surfaces when invoking and becomes null; a null args array throws here and
            // also yields null.
            Object method = findMethod(clazz, methodName, args.length);
            if (method == null)
                return null;

            // Exceptions thrown by the target method are caught below, so a method returning null
            // and a failed call look the same to the caller.
            return invokeMethodHandle.invoke(method, obj, args);
        } catch (Throwable e) {
            return null;
        }
    }

    /**
     * Invokes a static method found by name and argument count.
     *
     * @param className fully qualified class name
     * @param methodName method name
     * @param args arguments
     * @return the method's result, or null if not found or the call failed
     */
    public static Object invokeStatic(String className, String methodName, Object... args) {
        if (className == null || methodName == null)
            return null;

        try {
            // Uses the class loader of ReflectionUtils and initialises the class. An unknown name
            // throws and yields null.
            Class<?> clazz = Class.forName(className);
            Object method = findMethod(clazz, methodName, args.length);
            if (method == null)
                return null;

            // With a null receiver, an instance method chosen here makes Method.invoke throw, and
            // the result is null.
            return invokeMethodHandle.invoke(method, null, args);
        } catch (Throwable e) {
            return null;
        }
    }

    /**
     * Collects the non-null values of all declared fields of the object's class and its superclasses
     * (excluding {@code Object}).
     *
     * @param obj object to read
     * @return the non-null field values; empty if obj is null
     */
    public static List<Object> getAllFieldValues(Object obj) {
        List<Object> values = new ArrayList<>();
        if (obj == null)
            return values;

        try {
            // A HashSet, so the returned values come in no particular order.
            Set<Object> fields = new HashSet<>();
            // Walks from the runtime class up to, but not including, Object. A class whose fields
            // cannot be listed is skipped.
            for (Class<?> currentClass = obj.getClass(); currentClass != null
                    && currentClass != Object.class; currentClass = currentClass.getSuperclass()) {
                try {
                    Object[] declaredFields = currentClass.getDeclaredFields();
                    fields.addAll(Arrays.asList(declaredFields));
                } catch (Throwable e) {
                }
            }

            for (Object field : fields) {
                try {
                    // Static fields are read too; for them the receiver is ignored. A field that
                    // cannot be made accessible or read is skipped.
                    setFieldAccessibleHandle.invoke(field, true);
                    Object v = getFieldHandle.invoke(field, obj);
                    if (v != null) {
                        values.add(v);
                    }
                } catch (Throwable e) {
                }
            }
        } catch (Throwable e) {
        }

        return values;
    }

    /**
     * Reads a field by name.
     *
     * @param obj target object
     * @param fieldName field name
     * @return the field value, or null if not found or unreadable
     */
    public static Object get(Object obj, String fieldName) {
        if (obj == null || fieldName == null)
            return null;

        try {
            Class<?> clazz = obj.getClass();
            Object field = findField(clazz, fieldName);
            if (field == null)
                return null;

            return getFieldHandle.invoke(field, obj);
        } catch (Throwable e) {
            return null;
        }
    }

    /**
     * Checks whether the object's class or a superclass (excluding {@code Object}) declares a method
     * with the given name.
     *
     * @param name method name
     * @param obj object to check
     * @return true if such a method exists
     */
    public static boolean hasMethodOfName(String name, Object obj) {
        if (obj == null || name == null) return false;
        Class<?> clazz = obj.getClass();
        // Method names are cached per class.
        return methodNameCache.computeIfAbsent(clazz, k -> {
            Set<String> set = new HashSet<>();
            for (Class<?> currentClass = k; currentClass != null
                    && currentClass != Object.class; currentClass = currentClass.getSuperclass()) {
                Object[] methods;
                try {
                    methods = currentClass.getDeclaredMethods();
                } catch (Throwable e) {
                    continue;
                }
                for (Object method : methods) {
                    try {
                        String methodName = (String) getMethodNameHandle.invoke(method);
                        set.add(methodName);
                    } catch (Throwable e) {
                    }
                }
            }
            return set;
        }).contains(name);
    }

    /**
     * Returns the length of an array.
     *
     * @param array the array
     * @return its length, or 0 if null, not an array, or on failure
     */
    public static int getArrayLength(Object array) {
        if (array == null) return 0;
        try {
            // A non-array makes Array.getLength throw, so getArrayLength("abc") returns 0.
            return (int) getArrayLengthHandle.invoke(array);
        } catch (Throwable e) {
            return 0;
        }
    }

    /**
     * Returns an array element.
     *
     * @param array the array
     * @param index element index
     * @return the element, or null if array is null, the index is invalid, or on failure
     */
    public static Object getArrayElement(Object array, int index) {
        if (array == null)
            return null;
        try {
            // An index outside 0..length-1 throws and gives null, as does a null element.
            // Primitive elements come back boxed, e.g. element 0 of an int[] is an Integer.
            return getArrayElementHandle.invoke(array, index);
        } catch (Throwable e) {
            return null;
        }
    }

    private static Object findMethod(Class<?> clazz, String methodName, int paramCount) {
        Map<String, Object> cache = methodCache.computeIfAbsent(clazz, k -> new HashMap<>());
        String key = methodName + ":" + paramCount;

        return cache.computeIfAbsent(key, k -> {
            try {
                // Public (including inherited) and declared methods, without duplicates.
                Set<Object> methods = new HashSet<>();
                try {
                    // getMethods gives public methods, including inherited ones;
                    // getDeclaredMethods adds this class's own non-public ones. Non-public methods
                    // of superclasses are found by neither.
                    methods.addAll(Arrays.asList(clazz.getMethods()));
                } catch (Throwable e) {
                }
                try {
                    methods.addAll(Arrays.asList(clazz.getDeclaredMethods()));
                } catch (Throwable e) {
                }

                // Set order is unspecified. Among overloads with the same name and parameter count
                // the one returned is arbitrary, and that choice is then cached for the class.
                for (Object method : methods) {
                    try {
                        String name = (String) getMethodNameHandle.invoke(method);
                        if (!name.equals(methodName))
                            continue;

                        Class<?>[] params = (Class<?>[]) getMethodParametersHandle.invoke(method);
                        if (params.length != paramCount)
                            continue;

                        try {
                            // A failed setAccessible is ignored and the method is still returned.
                            // If it is then inaccessible, the later invoke throws and the caller
                            // gets null.
                            setMethodAccessibleHandle.invoke(method, true);
                        } catch (Throwable ignored) {
                        }
                        return method;
                    } catch (Throwable e) {
                    }
                }
                return null;
            } catch (Throwable e) {
                return null;
            }
        });
    }

    private static Object findField(Class<?> clazz, String fieldName) {
        Map<String, Object> cache = fieldCache.computeIfAbsent(clazz, k -> new HashMap<>());

        return cache.computeIfAbsent(fieldName, k -> {
            try {
                // 1. Public fields, including inherited ones
                try {
                    // Public fields are searched first. A public inherited field therefore wins
                    // over a same-named non-public field declared by the class itself.
                    Object[] fields = clazz.getFields();
                    for (Object field : fields) {
                        try {
                            String name = (String) getFieldNameHandle.invoke(field);
                            if (name.equals(fieldName)) {
                                return field;
                            }
                        } catch (Throwable e) {
                        }
                    }
                } catch (Throwable e) {
                }

                // 2. Fields declared by the class itself, made accessible
                try {
                    // Only fields declared by the runtime class are reached here. A non-public
                    // field of a superclass is not found, and get returns null for it.
                    Object[] fields = clazz.getDeclaredFields();
                    for (Object field : fields) {
                        try {
                            String name = (String) getFieldNameHandle.invoke(field);
                            if (name.equals(fieldName)) {
                                // If setAccessible throws, the catch skips this field. Field names
                                // are unique within a class, so the lookup then yields null.
                                setFieldAccessibleHandle.invoke(field, true);
                                return field;
                            }
                        } catch (Throwable e) {
                        }
                    }
                } catch (Throwable e) {
                }

                return null;
            } catch (Throwable e) {
                return null;
            }
        });
    }
}
