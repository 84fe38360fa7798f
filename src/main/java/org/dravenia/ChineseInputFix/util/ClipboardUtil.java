/*
 * Writes a string to the system clipboard as a StringSelection with no ownership callback. It logs
 * a shortened preview on success and the error with its stack on failure.
 */
package org.dravenia.ChineseInputFix.util;

import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.StringSelection;

/**
 * 向系统剪贴板写入文本的小工具，通过 {@link java.awt.Toolkit} 访问剪贴板。
 */
public class ClipboardUtil {

    /**
     * 向系统剪贴板写入文本。成功时记录 INFO 日志并返回 true；
     * text 为 null 或写入失败时返回 false（失败时记录 ERROR 日志）。
     */
    public static boolean setClipboardText(String text) {
        if (text == null) return false;
        try {
            Clipboard cb = Toolkit.getDefaultToolkit().getSystemClipboard();
            cb.setContents(new StringSelection(text), null);
            Log.info("剪贴板已写入: " + abbrev(text));
            return true;
        } catch (Throwable t) {
            Log.error("剪贴板写入失败", t);
            return false;
        }
    }

    /** 日志输出用：长字符串缩略，避免刷屏。 */
    private static String abbrev(String s) {
        // Example: a 45-character string is logged as its first 30 characters plus "...".
        return s.length() <= 30 ? s : s.substring(0, 30) + "...";
    }
}
