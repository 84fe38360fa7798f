/*
 * Runs every frame, paused or not, for as long as the game session lasts. It is also registered as
 * a campaign input listener, but all of its work happens in advance.
 */
package org.dravenia.ChineseInputFix;

import com.fs.starfarer.api.EveryFrameScript;
import com.fs.starfarer.api.campaign.listeners.CampaignInputListener;
import com.fs.starfarer.api.input.InputEventAPI;

import java.util.List;

import org.dravenia.ChineseInputFix.patch.ImeFocusGate;

/**
 * 输入协调器：
 * 每帧先执行 ImeFocusGate.tick()，
 * 再在收到强制扫描请求时或每秒一次调用 TextFieldTracker.refreshQuiet()。
 */
public class InputCoordinator implements EveryFrameScript, CampaignInputListener {

    /**
     * Starts at 0, so the first frame always passes the one-second check and scans at once.
     */
    private long lastScanTime = 0;

    // ==================== EveryFrameScript ====================

    @Override
    public void advance(float amount) {
        // IME 焦点守护
        ImeFocusGate.tick();

        long now = System.currentTimeMillis();

        // The request is cleared before scanning and the frame then returns, so a forced scan and
        // a timed scan never both run in one frame. If the forced refresh throws, lastScanTime
        // keeps its old value and a timed scan may follow on the next frame.
        if (TextFieldTracker.forceScanRequested) {
            TextFieldTracker.forceScanRequested = false;
            try {
                TextFieldTracker.refreshQuiet();
                lastScanTime = now;
            } catch (Throwable t) {
                // 静默容错
            }
            return;
        }

        // 每秒完整扫描一次
        if (now - lastScanTime > 1000) {
            lastScanTime = now;
            try {
                TextFieldTracker.refreshQuiet();
            } catch (Throwable t) {
                // 静默容错
            }
        }
    }

    @Override
    public boolean isDone() {
        return false;
    }

    @Override
    public boolean runWhilePaused() {
        return true;
    }

    // ==================== CampaignInputListener ====================

    @Override
    public int getListenerInputPriority() {
        return -999;
    }

    // 以下方法为空实现，扫描工作在 advance() 中完成。

    @Override
    public void processCampaignInputPreCore(List<InputEventAPI> events) {
    }

    @Override
    public void processCampaignInputPreFleetControl(List<InputEventAPI> events) {
    }

    @Override
    public void processCampaignInputPostCore(List<InputEventAPI> events) {
    }
}
