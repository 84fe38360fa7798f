/*
 * Draws the IME composition string and numbered candidate list as a small box near the tracked
 * text field, and keeps TextFieldTracker refreshed from the combat advance loop. renderCandidate
 * does the work: it reads an ImeSnapshot, gets an anchor from TextFieldTracker, converts window
 * pixels to UI coordinates and draws the box with raw GL plus cached labels. It is reached from
 * three paths: the combat UI callback, the campaign above-UI-and-tooltips callback, and on the
 * title screen a full-screen custom panel whose plugin renders it. Label caches and title-panel
 * state live in instance fields shared by these paths.
 */
package org.dravenia.ChineseInputFix.ime.win;

import com.fs.starfarer.api.GameState;
import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.campaign.CustomUIPanelPlugin;
import com.fs.starfarer.api.campaign.listeners.CampaignUIRenderingListener;
import com.fs.starfarer.api.combat.CombatEngineAPI;
import com.fs.starfarer.api.combat.EveryFrameCombatPlugin;
import com.fs.starfarer.api.combat.ViewportAPI;
import com.fs.starfarer.api.input.InputEventAPI;
import com.fs.starfarer.api.ui.CustomPanelAPI;
import com.fs.starfarer.api.ui.Fonts;
import com.fs.starfarer.api.ui.LabelAPI;
import com.fs.starfarer.api.ui.PositionAPI;
import com.fs.starfarer.api.ui.UIPanelAPI;

import java.awt.Color;
import java.util.List;

import org.dravenia.ChineseInputFix.TextFieldTracker;
import org.dravenia.ChineseInputFix.patch.ImeFocusGate;
import org.dravenia.ChineseInputFix.util.Log;
import org.dravenia.ChineseInputFix.util.ReflectionUtils;
import org.lwjgl.opengl.GL11;

/**
 * 候选栏叠加层：在标题屏、战斗和大地图 UI 上绘制拼音串与候选词列表，
 * 并定期刷新文本框追踪。
 */
public class GameUiCandidateOverlay implements EveryFrameCombatPlugin, CampaignUIRenderingListener {

    /** 上次刷新文本框追踪的时间。 */
    private long lastScanTime = 0L;

    /**
     * Static, so all instances share one throttle window for render error logging.
     */
    private static long lastRenderErrorLogTime = 0L;

    /**
     * Each label is paired with the text it was built from, so a new label is created only when
     * that text changes.
     */
    private LabelAPI pinyinLabel;
    private String pinyinText = null;
    private LabelAPI candLabel;
    private String candText = null;

    /**
     * titleScreenPanel is the host the panel was added to; a different host resets titlePanel and
     * titlePanelAdded.
     */
    private CustomPanelAPI titlePanel;
    private UIPanelAPI titleScreenPanel;
    private boolean titlePanelAdded = false;
    /**
     * Latched on the first mount exception; after that the title screen always uses direct GL
     * drawing.
     */
    private boolean titlePanelFailed = false;
    private long lastPanelRaiseTime = 0L;

    /** 挂在标题屏面板上的插件，渲染时绘制候选栏。 */
    private class CandidatePanelPlugin implements CustomUIPanelPlugin {
        @Override
        public void positionChanged(PositionAPI position) {
        }

        @Override
        public void renderBelow(float alphaMult) {
        }

        @Override
        public void render(float alphaMult) {
            try {
                // On the title screen this is the only draw path while the panel is mounted,
                // because renderInUICoords then skips its own call.
                renderCandidate();
            } catch (Throwable t) {
                logRenderError(t);
            }
        }

        @Override
        public void advance(float amount) {
        }

        @Override
        public void processInput(List<InputEventAPI> events) {
        }

        @Override
        public void buttonPressed(Object buttonId) {
        }
    }

    @Override
    public void init(CombatEngineAPI engine) {
    }

    @Override
    public void processInputPreCoreControls(float amount, List<InputEventAPI> events) {
    }

    @Override
    public void advance(float amount, List<InputEventAPI> events) {
        // tick runs in both advance and renderInUICoords, so it runs even on frames where one of
        // them is not called.
        ImeFocusGate.tick();
        try {
            long now = System.currentTimeMillis();
            // A forced refresh clears the flag and restarts the one-second timer, so no periodic
            // refresh follows right after it in the same frame.
            if (TextFieldTracker.forceScanRequested) {
                TextFieldTracker.forceScanRequested = false;
                TextFieldTracker.refreshQuiet();
                lastScanTime = now;
                return;
            }
            // Without a forced request the tracker is refreshed at most once per second.
            if (now - lastScanTime > 1000L) {
                lastScanTime = now;
                TextFieldTracker.refreshQuiet();
            }
        } catch (Throwable t) {
        }
    }

    @Override
    public void renderInWorldCoords(ViewportAPI viewport) {
    }

    @Override
    public void renderInUICoords(ViewportAPI viewport) {
        ImeFocusGate.tick();
        try {
            GameState state = Global.getCurrentState();
            if (state == GameState.TITLE) {
                // If ensureTitlePanel returns true, the panel plugin draws the box; drawing here
                // as well would draw it twice.
                if (!ensureTitlePanel()) {
                    renderCandidate();
                }
                return;
            }
            // Only the title screen and combat are handled here; campaign drawing goes through
            // renderInUICoordsAboveUIAndTooltips.
            if (state != GameState.COMBAT) {
                return;
            }
            renderCandidate();
        } catch (Throwable t) {
            logRenderError(t);
        }
    }

    @Override
    public void renderInUICoordsBelowUI(ViewportAPI viewport) {
    }

    @Override
    public void renderInUICoordsAboveUIBelowTooltips(ViewportAPI viewport) {
    }

    @Override
    public void renderInUICoordsAboveUIAndTooltips(ViewportAPI viewport) {
        try {
            renderCandidate();
        } catch (Throwable t) {
            logRenderError(t);
        }
    }

    /** 记录渲染异常，5 秒内最多记一次。 */
    private static void logRenderError(Throwable t) {
        long now = System.currentTimeMillis();
        // Errors within 5000 ms of the last logged one are dropped, so a failure repeated every
        // frame logs at most once per five seconds.
        if (now - lastRenderErrorLogTime < 5000L) {
            return;
        }
        lastRenderErrorLogTime = now;
        Log.error("[SysIME] 候选栏渲染异常", t);
    }

    private void renderCandidate() {
        ImeSnapshot snapshot = ImeSnapshot.peek();
        if (!snapshot.active) {
            return;
        }
        // An active IME with nothing typed and no candidates draws nothing.
        if (snapshot.composition.isEmpty() && snapshot.candidates.isEmpty()) {
            return;
        }
        ImeCapture.hideSystemImeWindowsThrottled();

        int cw = ImeCapture.getClientWidth();
        int ch = ImeCapture.getClientHeight();
        // A zero client size would make the scale factors below divide by zero.
        if (cw <= 0 || ch <= 0) {
            return;
        }

        float screenW = Global.getSettings().getScreenWidth();
        float screenH = Global.getSettings().getScreenHeight();
        if (screenW <= 0 || screenH <= 0) {
            return;
        }

        int[] anchor = TextFieldTracker.getBestImeAnchor();
        if (anchor == null) {
            return;
        }
        int textX = anchor[0];
        int textY = anchor[1];
        // anchor[0] and anchor[1] are the text position in window pixels with y downward;
        // anchor[3] is the field's top edge, negative when unknown.
        int fieldTop = anchor[3];

        // 窗口坐标换算成 UI 坐标（y 轴向上）
        float sx = screenW / cw;
        float sy = screenH / ch;
        // With a 1280x720 client on a 1920x1080 UI, sx = sy = 1.5; an anchor at (100, 200) gives
        // fontX = 150 and fontYInv = (720 - 200) * 1.5 = 780.
        float fontX = textX * sx;
        float fontYInv = (ch - textY) * sy;

        String pinyin = snapshot.composition;

        StringBuilder candBuf = new StringBuilder();
        for (int i = 0; i < snapshot.candidates.size(); i++) {
            if (i > 0) {
                candBuf.append(' ');
            }
            // Candidates are numbered from 1, for example "1.你 2.尼"; the highlight code below
            // rebuilds this same format to measure widths.
            candBuf.append(i + 1).append('.').append(snapshot.candidates.get(i));
        }
        String cand = candBuf.toString();

        if (pinyin.isEmpty() && cand.isEmpty()) {
            return;
        }

        // 文本不变时复用已有的 Label
        if (pinyin.isEmpty()) {
            pinyinLabel = null;
            pinyinText = null;
        } else if (!pinyin.equals(pinyinText)) {
            pinyinText = pinyin;
            pinyinLabel = Global.getSettings().createLabel(pinyin, Fonts.DEFAULT_SMALL);
            pinyinLabel.setColor(new Color(0.72f, 0.78f, 0.88f));
        }
        if (cand.isEmpty()) {
            candLabel = null;
            candText = null;
        } else if (!cand.equals(candText)) {
            candText = cand;
            candLabel = Global.getSettings().createLabel(cand, Fonts.DEFAULT_SMALL);
            candLabel.setColor(Color.WHITE);
        }

        final float pad = 4f;
        final float gap = 2f;
        float boxW;
        float boxH;
        float pinyinW = pinyinLabel != null ? pinyinLabel.computeTextWidth(pinyin) : 0f;
        float pinyinH = pinyinLabel != null ? pinyinLabel.computeTextHeight(pinyin) : 0f;
        float candW = candLabel != null ? candLabel.computeTextWidth(cand) : 0f;
        float candH = candLabel != null ? candLabel.computeTextHeight(cand) : 0f;
        // The width comes from the wider row, the height from both rows plus the gap only when
        // both exist, plus pad on every side.
        boxW = Math.max(pinyinW, candW) + pad * 2f;
        boxH = pinyinH + candH + (pinyinLabel != null && candLabel != null ? gap : 0f) + pad * 2f;

        // 优先放在锚点下方；空间不足时换到另一侧，并夹在屏幕内
        float boxX = fontX;
        // With fontYInv = 780 and boxH = 40 the box's bottom sits at 739, just under the anchor in
        // y-up coordinates; the checks below then pull it back inside the screen edges.
        float boxY = fontYInv - boxH - 1f;
        if (boxX + boxW > screenW - 2f) {
            boxX = screenW - boxW - 2f;
        }
        if (boxX < 2f) {
            boxX = 2f;
        }
        if (boxY < 4f) {
            // When the box would fall off the bottom it moves above the field, 2 units over the
            // field's top edge when known, otherwise 20 units above the anchor, then is clamped
            // under the top edge.
            if (fieldTop >= 0) {
                boxY = (ch - fieldTop) * sy + gap;
            } else {
                boxY = fontYInv + 20f;
            }
            if (boxY + boxH > screenH - 4f) {
                boxY = screenH - boxH - 4f;
            }
        }

        // 当前选中候选的高亮区域
        boolean hasSelHighlight = candLabel != null && snapshot.selection >= 0 && snapshot.selection < snapshot.candidates.size();
        float selLeft = 0f;
        float selWidth = 0f;
        if (hasSelHighlight) {
            int idx = snapshot.selection;
            StringBuilder prefix = new StringBuilder();
            // The prefix carries the same numbering and trailing spaces as the drawn text, so its
            // width gives the selected item's left edge; for candidates 你, 尼 with selection 1 the
            // prefix is "1.你 " and the chosen text "2.尼".
            for (int i = 0; i < idx; i++) {
                prefix.append(i + 1).append('.').append(snapshot.candidates.get(i)).append(' ');
            }
            String chosenText = (idx + 1) + "." + snapshot.candidates.get(idx);
            selLeft = boxX + pad + candLabel.computeTextWidth(prefix.toString());
            selWidth = candLabel.computeTextWidth(chosenText);
        }

        // 背景、高亮和边框；绘制后恢复 GL 状态
        GL11.glPushAttrib(GL11.GL_ALL_ATTRIB_BITS);
        // Texturing is off for the flat rectangles and blending is on for their alpha; popping the
        // attributes restores this before the labels render.
        try {
            GL11.glDisable(GL11.GL_TEXTURE_2D);
            GL11.glEnable(GL11.GL_BLEND);
            GL11.glBlendFunc(GL11.GL_SRC_ALPHA, GL11.GL_ONE_MINUS_SRC_ALPHA);
            GL11.glColor4f(0.07f, 0.09f, 0.13f, 0.85f);
            GL11.glRectf(boxX, boxY, boxX + boxW, boxY + boxH);
            if (hasSelHighlight) {
                GL11.glColor4f(0.25f, 0.45f, 0.85f, 0.95f);
                // The highlight spans the bottom row, where the candidate label is placed below.
                GL11.glRectf(selLeft - 1f, boxY + pad, selLeft + selWidth + 1f, boxY + pad + candH);
            }
            GL11.glColor4f(0.55f, 0.7f, 0.95f, 0.9f);
            GL11.glBegin(GL11.GL_LINE_STRIP);
            GL11.glVertex2f(boxX, boxY);
            GL11.glVertex2f(boxX + boxW, boxY);
            GL11.glVertex2f(boxX + boxW, boxY + boxH);
            GL11.glVertex2f(boxX, boxY + boxH);
            GL11.glVertex2f(boxX, boxY);
            GL11.glEnd();
        } finally {
            GL11.glPopAttrib();
        }

        float pinX = boxX + pad;
        float pinY = boxY + pad;
        if (candLabel != null) {
            candLabel.getPosition().setLocation(pinX, pinY);
            candLabel.render(1f);
        }
        if (pinyinLabel != null) {
            // With y increasing upward, the pinyin row sits above the candidate row, or at the
            // bottom when there are no candidates.
            float py = candLabel != null ? pinY + candH + gap : pinY;
            pinyinLabel.getPosition().setLocation(pinX, py);
            pinyinLabel.render(1f);
        }
    }

    /**
     * 在标题屏面板上挂一个全屏自定义面板来绘制候选栏，并定期移除再添加以保持在最上层。
     * 返回 false 表示无法挂载，调用方回退直接 GL 绘制。
     */
    private boolean ensureTitlePanel() {
        if (titlePanelFailed) {
            return false;
        }
        try {
            UIPanelAPI screenPanel = findTitleScreenPanel();
            if (screenPanel == null) {
                return false;
            }
            // A new screen panel means the old custom panel belongs to the previous host, so it is
            // rebuilt and added again.
            if (screenPanel != titleScreenPanel) {
                titleScreenPanel = screenPanel;
                titlePanel = null;
                titlePanelAdded = false;
            }
            long now = System.currentTimeMillis();
            if (titlePanel == null) {
                titlePanel = Global.getSettings().createCustom(
                        Global.getSettings().getScreenWidth(),
                        Global.getSettings().getScreenHeight(),
                        new CandidatePanelPlugin());
            }
            if (!titlePanelAdded) {
                screenPanel.addComponent(titlePanel).inBL(0f, 0f);
                titlePanelAdded = true;
                lastPanelRaiseTime = now;
            } else if (now - lastPanelRaiseTime > 250L) {
                lastPanelRaiseTime = now;
                screenPanel.removeComponent(titlePanel);
                screenPanel.addComponent(titlePanel).inBL(0f, 0f);
            }
            return true;
        } catch (Throwable t) {
            titlePanelFailed = true;
            Log.error("[SysIME] 标题屏候选栏面板挂载失败，回退直接 GL", t);
            return false;
        }
    }

    /**
     * 通过反射取 AppDriver.getInstance().getCurrentState() 的屏幕面板，
     * 取不到或不是 UIPanelAPI 时返回 null。
     */
    private static UIPanelAPI findTitleScreenPanel() {
        try {
            Object driver = ReflectionUtils.invokeStatic("com.fs.state.AppDriver", "getInstance");
            if (driver == null) {
                return null;
            }
            Object state = ReflectionUtils.invoke(driver, "getCurrentState");
            if (state == null) {
                return null;
            }
            Object panel = ReflectionUtils.invoke(state, "getScreenPanel");
            if (panel == null) {
                // If the getScreenPanel call gives null, the screenPanel field is read instead;
                // any other type, or an exception, yields null.
                panel = ReflectionUtils.get(state, "screenPanel");
            }
            return panel instanceof UIPanelAPI ? (UIPanelAPI) panel : null;
        } catch (Throwable t) {
            return null;
        }
    }
}
