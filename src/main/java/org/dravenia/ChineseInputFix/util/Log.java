/*
 * Routes logging through one named log4j logger and puts the same tag in front of every message.
 * The private constructor leaves only static use.
 */
package org.dravenia.ChineseInputFix.util;

import org.apache.log4j.Logger;

/**
 * 简单的 log4j 包装，使用命名 logger「ChineseInputFix」，消息统一加 "[CIF] " 前缀。
 */
public class Log {

    private static final Logger LOG = Logger.getLogger("ChineseInputFix");

    /** INFO 级别日志。 */
    public static void info(Object message) {
        LOG.info("[CIF] " + message);
    }

    /** ERROR 级别日志。 */
    public static void error(Object message) {
        LOG.error("[CIF] " + message);
    }

    /** ERROR 级别日志 + Throwable 堆栈。 */
    public static void error(Object message, Throwable t) {
        LOG.error("[CIF] " + message, t);
    }

    private Log() {}
}
