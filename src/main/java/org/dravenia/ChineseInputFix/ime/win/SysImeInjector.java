/*
 * Copies text to the clipboard, then asks RobotPaste to paste it from a new background thread,
 * logging instead when Robot is unavailable.
 */
package org.dravenia.ChineseInputFix.ime.win;

import org.dravenia.ChineseInputFix.ime.RobotPaste;
import org.dravenia.ChineseInputFix.util.ClipboardUtil;
import org.dravenia.ChineseInputFix.util.Log;

/**
 * SysImeInjector — 把已選文字貼進目前焦點控件。
 * 先存到系統剪貼簿，再用 RobotPaste 模擬貼上。
 */
public class SysImeInjector {

    /**
     * 把文字存到系統剪貼簿，並用 Robot 模擬貼上到目前焦點控件。
     * 即使 Robot 不可用，文字也已在剪貼簿，使用者可手動 Ctrl+V。
     * Robot 貼上在獨立 background thread 跑（不阻塞呼叫端）。
     */
    public static void injectViaClipboard(final String text) {
        // Null or empty text does nothing and leaves the clipboard untouched.
        if (text == null || text.isEmpty()) { return; }
        try {
            ClipboardUtil.setClipboardText(text);
        } catch (Throwable t) {
            // When the clipboard write fails, no paste thread is started.
            Log.error("[SysIME] 设置剪贴板失败", t);
            return;
        }
        new Thread("CIF-Inject") {
            @Override public void run() {
                // Short delay before pasting; an interrupt ends the thread without pasting, while
                // the text stays on the clipboard.
                try { Thread.sleep(80); } catch (InterruptedException e) { return; }
                try {
                    if (RobotPaste.isAvailable()) {
                        RobotPaste.pasteAsync(text);
                    } else {
                        Log.info("[SysIME] Robot不可用，文本已存剪贴板: ["
                                + text + "]，请手动Ctrl+V");
                    }
                } catch (Throwable t) {
                    Log.error("[SysIME] Robot粘贴异常", t);
                }
            }
        }.start();
    }
}
