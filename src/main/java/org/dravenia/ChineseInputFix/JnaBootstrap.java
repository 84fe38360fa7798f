/*
 * Makes com.sun.jna classes loadable from the system class loader. It locates lib/jna-5.14.0.jar
 * relative to the mod's jars directory and loads JnaLoader through a separate URLClassLoader that
 * sees both the mod code and that jar. It then reads back the outcome from system properties,
 * because the trampoline's JnaLoader is a distinct class whose statics this class cannot reach.
 */
package org.dravenia.ChineseInputFix;

import java.net.URL;
import java.net.URLClassLoader;

import org.dravenia.ChineseInputFix.util.Log;

/**
 * JNA 引导器。
 * 若系统类加载器中找不到 JNA，则用跳板类加载器加载 JnaLoader，
 * 由其静态块把 lib/jna-5.14.0.jar 注入系统类路径，结果通过系统属性返回。
 */
public class JnaBootstrap {
    private static boolean done = false;

    public static synchronized void ensureJnaOnClasspath() {
        if (done) return;
        // Set before any work is done, so even a failed attempt is never repeated by later calls.
        done = true;
        try {
            ClassLoader sysCl = ClassLoader.getSystemClassLoader();
            // 已在system classloader中？直接返回
            try {
                Class.forName("com.sun.jna.Native", false, sysCl);
                return;
            } catch (ClassNotFoundException ignored) {
            }

            // 从Mod代码源URL推算目录URL
            URL codeUrl = JnaBootstrap.class.getProtectionDomain()
                    .getCodeSource().getLocation();
            String codeUrlStr = codeUrl.toString();
            // 去掉 jar: 前缀与 !/ 之后的部分
            String fileUrlStr = codeUrlStr;
            // Example: jar:file:/m/jars/a.jar!/x becomes file:/m/jars/a.jar, and a plain
            // file:/m/jars/a.jar passes through unchanged.
            int jarBang = fileUrlStr.indexOf("!/");
            if (jarBang >= 0) fileUrlStr = fileUrlStr.substring(0, jarBang);
            if (fileUrlStr.startsWith("jar:")) fileUrlStr = fileUrlStr.substring(4);
            // 向上到Mod根目录
            int jarsIdx = fileUrlStr.lastIndexOf("/jars/");
            // Falls back to a build directory, then to the code source's own directory. The +1
            // below keeps the trailing slash, so file:/m/jars/a.jar yields the base file:/m/ and
            // JNA is expected at file:/m/lib/jna-5.14.0.jar.
            if (jarsIdx < 0) {
                jarsIdx = fileUrlStr.lastIndexOf("/build/");
                if (jarsIdx < 0) jarsIdx = fileUrlStr.lastIndexOf('/');
            }
            if (jarsIdx < 0) {
                Log.error("[JnaBootstrap] 无法解析mod目录路径");
                return;
            }
            String baseUrl = fileUrlStr.substring(0, jarsIdx + 1);
            String jnaUrlStr = baseUrl + "lib/jna-5.14.0.jar";
            URL jnaUrl = new URL(jnaUrlStr);

            // 跳板类路径：代码源经过转换时用转换后的URL，否则用原代码源，再加上JNA
            URL[] urls;
            // The converted URL is used only when a jar: prefix or a !/ suffix was stripped.
            if (!codeUrlStr.equals(fileUrlStr))
                urls = new URL[]{new URL(fileUrlStr), jnaUrl};
            else
                urls = new URL[]{codeUrl, jnaUrl};

            // The parent is the system loader, so this loader defines JnaLoader itself from the
            // mod URL unless the system loader can already supply it.
            URLClassLoader trampoline = new URLClassLoader(urls, sysCl);

            System.setProperty("cif.jna.jar.url", jnaUrlStr);
            // pending marks the result as unset until JnaLoader's static block overwrites it; both
            // properties are JVM-wide, so they cross the class loader boundary.
            System.setProperty("cif.jna.result", "pending");
            // initialize=true runs JnaLoader's static block immediately, so the result property is
            // final by the time this call returns.
            Class.forName("org.dravenia.ChineseInputFix.JnaLoader", true, trampoline);

            String result = System.getProperty("cif.jna.result", "unknown");
            if (result != null && result.startsWith("ok")) {
                // For ok:V, the text V after the three-character prefix is logged; a bare ok logs
                // unknown.
                String version = result.length() > 3 ? result.substring(3) : "unknown";
                Log.info("[JnaBootstrap] JNA动态注入成功，版本=" + version);
            } else {
                Log.error("[JnaBootstrap] JNA注入失败: " + result);
            }
        } catch (Throwable t) {
            Log.error("[JnaBootstrap] JNA引导失败，中文输入将不可用", t);
        }
    }
}
