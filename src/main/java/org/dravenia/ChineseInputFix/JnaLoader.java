/*
 * Appends the JNA jar URL to the internal search path of an existing class loader and reports the
 * outcome in the cif.jna.result property. All of the work runs once, in the static initializer,
 * when JnaBootstrap initializes this class through its trampoline loader. doInject first obtains
 * an Unsafe instance and its field-reading methods, then walks the loaders from the system loader
 * upward, appending the URL to collections inside each loader's ucp object. After the first
 * success it confirms the result by calling Native.getNativeVersion.
 */
package org.dravenia.ChineseInputFix;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URL;

/**
 * JNA注入器类（通过 Class.forName 由 JnaBootstrap 调用）。
 * 在 static 块执行注入，通过系统属性返回结果。
 */
public class JnaLoader {

    static {
        // doInject catches every Throwable and always returns a string starting with ok: or
        // error:, so this property is always written.
        String result = doInject();
        System.setProperty("cif.jna.result", result);
    }

    private static String doInject() {
        try {
            String jnaUrlStr = System.getProperty("cif.jna.jar.url", "");
            if (jnaUrlStr.isEmpty()) return "error:cif.jna.jar.url not set";
            URL jnaJarUrl = new URL(jnaUrlStr);

            // 获取 Unsafe
            String uerr = initUnsafe();
            // initUnsafe must succeed first, because tryInjectToClassLoader uses the static fields
            // it fills without checking them.
            if (uerr != null) return "error:" + uerr;

            // 从系统类加载器起逐级向上尝试注入（最多 5 层）
            ClassLoader cl = ClassLoader.getSystemClassLoader();
            int depth = 0;
            // Tries the system loader and then its parents, at most five loaders (depth 0 to 4). A
            // null parent ends the walk early, and the first loader that accepts the URL ends it
            // with a result.
            for (; cl != null && depth < 5; cl = cl.getParent(), depth++) {
                if (tryInjectToClassLoader(cl, jnaJarUrl)) {
                    Thread.sleep(50);
                    try {
                        // 设置 JNA 临时目录并禁用系统 JNA 库
                        System.setProperty("jna.tmpdir", System.getProperty("java.io.tmpdir"));
                        System.setProperty("jna.nosys", "true");
                        Class<?> nativeClass = Class.forName("com.sun.jna.Native", false,
                                ClassLoader.getSystemClassLoader());
                        // getNativeVersion is private in JNA 5.14.0, so getMethod cannot see it.
                        Method getNativeVersion = nativeClass.getDeclaredMethod("getNativeVersion");
                        getNativeVersion.setAccessible(true);
                        Object version = getNativeVersion.invoke(null);
                        return "ok:" + version;
                    } catch (Throwable verifyFail) {
                        // 经系统类加载器验证失败时，改用当前类加载器验证
                        Class<?> nativeClass = Class.forName("com.sun.jna.Native");
                        Method getNativeVersion = nativeClass.getDeclaredMethod("getNativeVersion");
                        getNativeVersion.setAccessible(true);
                        Object version = getNativeVersion.invoke(null);
                        // 将线程上下文类加载器设为本类的加载器
                        Thread.currentThread().setContextClassLoader(JnaLoader.class.getClassLoader());
                        return "ok:" + version;
                    }
                }
            }

            // Reached when no loader in the walk had a ucp object holding one of the named
            // collections.
            return "error:inject failed";
        } catch (Throwable t) {
            return "error:" + t.toString();
        }
    }

    private static boolean tryInjectToClassLoader(ClassLoader cl, URL url) throws Exception {
        // 沿类层次查找 ucp 字段
        Field ucpField = null;
        Class<?> clazz = cl.getClass();
        // Checks the loader's class and each superclass, stopping at the first one that declares
        // ucp; loaders without such a field return false.
        while (clazz != null && ucpField == null) {
            try {
                ucpField = clazz.getDeclaredField("ucp");
            } catch (NoSuchFieldException e) {
                clazz = clazz.getSuperclass();
            }
        }
        if (ucpField == null) return false;

        // 用 Unsafe 读取 ucp 字段，绕过访问检查
        long ucpOffset = (long) unsafeObjectFieldOffset.invoke(unsafe, ucpField);
        Object ucp = unsafeGetObject.invoke(unsafe, cl, ucpOffset);
        if (ucp == null) return false;

        // 把 JAR URL 直接加入 ucp 中已知的集合字段
        boolean added = false;
        // Each of these fields that exists and holds a Collection receives the URL. Fields missing
        // from this runtime's ucp class are skipped through the catch, so one match is enough.
        String[] fields = {"path", "urls", "unopenedUrls", "pendingURLs"};
        for (String fieldName : fields) {
            try {
                Field f = findField(ucp.getClass(), fieldName);
                if (f != null) {
                    long offset = (long) unsafeObjectFieldOffset.invoke(unsafe, f);
                    Object obj = unsafeGetObject.invoke(unsafe, ucp, offset);
                    if (obj instanceof java.util.Collection) {
                        @SuppressWarnings("unchecked")
                        java.util.Collection<Object> coll = (java.util.Collection<Object>) obj;
                        // The check and the add happen under the collection's own lock. A URL
                        // already present is not added twice, but it still counts as success.
                        synchronized (coll) {
                            if (!coll.contains(url)) {
                                coll.add(url);
                            }
                            added = true;
                        }
                    }
                }
            } catch (Throwable ignored) {
            }
        }
        return added;
    }

    private static Field findField(Class<?> clazz, String name) {
        Class<?> c = clazz;
        while (c != null && c != Object.class) {
            try {
                return c.getDeclaredField(name);
            } catch (NoSuchFieldException e) {
                c = c.getSuperclass();
            }
        }
        return null;
    }

    // ==================== Unsafe 初始化 ====================

    private static Object unsafe;
    /**
     * These fields, together with unsafe, are filled by initUnsafe and reused for every loader
     * tried; they stay null until it runs.
     */
    private static Method unsafeObjectFieldOffset;
    private static Method unsafeGetObject;

    private static String initUnsafe() throws Exception {
        Class<?> unsafeClass;
        try {
            // sun.misc.Unsafe is tried first; jdk.internal.misc.Unsafe is used only when that
            // class is absent.
            unsafeClass = Class.forName("sun.misc.Unsafe");
        } catch (ClassNotFoundException e) {
            unsafeClass = Class.forName("jdk.internal.misc.Unsafe");
        }

        // 从 Unsafe 类直接读 theUnsafe 静态字段
        Field theUnsafe = null;
        Class<?> uc = unsafeClass;
        while (uc != null && uc != Object.class && theUnsafe == null) {
            try {
                theUnsafe = uc.getDeclaredField("theUnsafe");
            } catch (NoSuchFieldException e) {
                uc = uc.getSuperclass();
            }
        }
        if (theUnsafe == null) return "Unsafe.theUnsafe not found";
        theUnsafe.setAccessible(true);
        unsafe = theUnsafe.get(null);
        if (unsafe == null) return "Unsafe instance null";

        unsafeObjectFieldOffset = getMethod(unsafeClass, "objectFieldOffset", Field.class);
        unsafeGetObject = getMethod(unsafeClass, "getObject", Object.class, long.class);
        // 某些JDK版本需要getReference而不是getObject
        if (unsafeGetObject == null)
            unsafeGetObject = getMethod(unsafeClass, "getReference", Object.class, long.class);

        // Both checks come after both lookups; the getObject message also covers a missing
        // getReference.
        if (unsafeObjectFieldOffset == null) return "objectFieldOffset not found";
        if (unsafeGetObject == null) return "getObject not found";
        return null;
    }

    /**
     * Searches declared methods, so non-public ones are found too, from the given class up to but
     * excluding Object. Returns null instead of throwing when no class matches.
     */
    private static Method getMethod(Class<?> clazz, String name, Class<?>... paramTypes) {
        Class<?> c = clazz;
        while (c != null && c != Object.class) {
            try {
                return c.getDeclaredMethod(name, paramTypes);
            } catch (NoSuchMethodException e) {
                c = c.getSuperclass();
            }
        }
        return null;
    }
}
