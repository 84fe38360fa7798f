/*
 * Pastes whatever the caller already put on the system clipboard into the focused control by
 * synthesizing Ctrl+V with java.awt.Robot. pasteAsync first calls isAvailable, which builds one
 * shared Robot, then presses the keys on a new thread. If there is no Robot, or the keystrokes
 * throw, a campaign UI message asks for a manual Ctrl+V.
 */
package org.dravenia.ChineseInputFix.ime;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.campaign.CampaignUIAPI;

import java.awt.Robot;
import java.awt.event.KeyEvent;

import org.dravenia.ChineseInputFix.util.Log;

/**
 * 用 java.awt.Robot 向系统模拟一次 Ctrl+V，把系统剪贴板的内容粘贴进“当前聚焦”的控件。
 *
 * 本类只负责“敲键”，剪贴板内容由调用方事先设置。
 * 任何失败都不抛，回退显示提示，让用户手动 Ctrl+V。
 * Robot 惰性创建并缓存。
 */
public class RobotPaste {

    private static Robot robot;
    /**
     * Set by the first isAvailable call whether construction succeeds or not, so a failed Robot is
     * never retried.
     */
    private static boolean tried = false;

    /**
     * 惰性懒加载。失败一次就记住，不反复尝试。
     */
    public static synchronized boolean isAvailable() {
        if (!tried) {
            tried = true;
            try {
                robot = new Robot();
                Log.info("Robot 初始化成功（Ctrl+V 注入可用）");
            } catch (Throwable t) {
                Log.error("Robot 初始化失败（自动上屏不可用，回退手动 Ctrl+V）", t);
            }
        }
        return robot != null;
    }

    /**
     * 异步触发一次 Ctrl+V。不阻塞调用线程（advance 循环里调也安全）。
     *
     * @param fallbackText 取不到 Robot 时给用户的提示文字里带出的汉字
     */
    public static void pasteAsync(final String fallbackText) {
        if (!isAvailable()) {
            showMessage("已复制 [" + fallbackText + "]，请手动 Ctrl+V");
            return;
        }
        // A fresh thread per paste keeps the two 40 ms delays off the caller's thread.
        new Thread(new Runnable() {
            public void run() {
                try {
                    pasteClipboard();
                } catch (Throwable t) {
                    Log.error("Robot 上屏失败", t);
                    showMessage("自动上屏失败，[" + fallbackText + "] 已在剪贴板，请手动 Ctrl+V");
                }
            }
        }, "CIF-Robot").start();
    }

    private static void pasteClipboard() throws Throwable {
        robot.delay(40);
        robot.keyPress(KeyEvent.VK_CONTROL);
        robot.keyPress(KeyEvent.VK_V);
        robot.delay(40);
        robot.keyRelease(KeyEvent.VK_V);
        robot.keyRelease(KeyEvent.VK_CONTROL);
    }

    private static void showMessage(String msg) {
        try {
            // Outside a campaign there is no sector UI, so the message is dropped; exceptions are
            // swallowed so the fallback itself never throws.
            CampaignUIAPI ui = Global.getSector() != null
                    ? Global.getSector().getCampaignUI() : null;
            if (ui != null) {
                ui.addMessage(msg);
            }
        } catch (Throwable ignored) {
        }
    }
}
