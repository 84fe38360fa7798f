/*
 * Finds text-entry UI objects in the running game and keeps the caches needed to place an IME
 * candidate window near them. A scan walks the UI reachable from the campaign UI and from the
 * AppDriver's current state twice: first through known getter and child-list methods, then through
 * raw reflective field values. Both walks share an identity-based visited set and append to
 * cachedFields. After the walks, each field's text is compared with its last snapshot to remember
 * the most recently edited field, and window-space bounds plus the focused field are precomputed.
 * getBestImeAnchor reads only those caches and the click stored by setLastClick, so it does no
 * reflection itself; setClientSize must supply a positive client height before GL bounds can be
 * flipped to window Y.
 */
package org.dravenia.ChineseInputFix;

import com.fs.starfarer.api.GameState;
import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.ui.TextFieldAPI;
import com.fs.starfarer.api.ui.UIPanelAPI;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.dravenia.ChineseInputFix.util.Log;
import org.dravenia.ChineseInputFix.util.ReflectionUtils;

/**
 * 文本字段追踪器
 * 负责在 UI 中扫描所有可能的文本字段、缓存引用，并在检测到文本变化时记录最近变化的字段。
 */
public class TextFieldTracker {

    // —— 扫描参数 ——
    private static final int MAX_DEPTH = 12;          // UI 树扫描最大深度
    /**
     * refreshIfNeeded skips a scan when less than 150 ms have passed since the last throttled
     * scan; refreshQuiet bypasses this.
     */
    private static final long CACHE_INTERVAL_MS = 150L; // 扫描节流间隔

    // —— 扫描状态 ——
    private static final List<Object> cachedFields = new ArrayList<>();
    /**
     * Identity-based, so two distinct objects that are equals() are both visited, and
     * equals/hashCode of UI objects are never called. Cleared at the start of each scan and again
     * between the getter walk and the field walk.
     */
    private static final Set<Object> visited = Collections.newSetFromMap(new IdentityHashMap<>());
    /**
     * Zero makes the next refreshIfNeeded scan immediately; only refreshIfNeeded ever sets it to a
     * real time.
     */
    private static long lastScanTime = 0;

    // 字段追踪：
    //   - textSnapshots：每字段最近一次已知 text，用于检测变化
    //   - lastChangedField：最近发生 text 变化的字段
    private static final Map<Object, String> textSnapshots =
        new IdentityHashMap<>();
    /**
     * Set by trackChanges; getBestImeAnchor trusts it only within 5 s of lastChangeTime.
     */
    private static Object lastChangedField = null;
    private static long lastChangeTime = 0;
    /**
     * -1 means no click recorded yet; getBestImeAnchor treats any negative coordinate as no click.
     * These are compared directly with cachedWinBounds, so they must be in the same
     * top-left-origin window client space.
     */
    private static volatile int lastClickX = -1, lastClickY = -1;
    private static volatile long lastClickTime = 0;

    /** 记录最近一次点击位置与时间 */
    public static void setLastClick(int x, int y) {
        // Three separate volatile stores, so a concurrent reader can briefly see a new X with an
        // old Y or time.
        lastClickX = x;
        lastClickY = y;
        lastClickTime = System.currentTimeMillis();
    }

    public static int getLastClickX() { return lastClickX; }
    public static int getLastClickY() { return lastClickY; }

    // 缓存窗口客户区尺寸
    private static volatile int cachedClientW = -1, cachedClientH = -1;

    /**
     * Only the height is read in this class; until a positive height is set, bounds stay in GL
     * coordinates unchanged.
     */
    public static void setClientSize(int w, int h) {
        cachedClientW = w;
        cachedClientH = h;
    }

    /** OpenGL gl 坐标 Y 转 Win32 client Y。cachedClientH 缺失时退化为原值。 */
    private static float glToWinY(float glY) {
        if (cachedClientH <= 0) return glY;
        // Example: client height 900 and glY 100 give window Y 800.
        return cachedClientH - glY;
    }

    /**
     * gl 坐标 bounds → Win32 client bounds（仅翻转 Y；X/W/H 保留）。
     * gl bounds 左下角 y为 bottom；winTop = clientH - (bottom + height)。
     * cachedClientH 缺失时原样返回。
     */
    private static float[] toWinBounds(float[] glB) {
        if (glB == null || cachedClientH <= 0) return glB;
        float winLeft = glB[0];
        // Example: client height 900, GL bottom 100 and height 30 give winTop 900 − 130 = 770, so
        // the box spans window Y 770 to 800. A new array is returned and the input is left
        // untouched.
        float winTop  = cachedClientH - (glB[1] + glB[3]);
        return new float[]{winLeft, winTop, glB[2], glB[3]};
    }

    /**
     * 通过反射读取 UI 组件位置属性并转为 float。
     */
    private static float safeGetPosFloat(Object pos, String methodName, float defaultValue) {
        try {
            Object result = ReflectionUtils.invoke(pos, methodName);
            // A null or non-numeric result, as well as any exception, falls back to the caller's
            // default.
            if (!(result instanceof Number)) return defaultValue;
            return ((Number) result).floatValue();
        } catch (Throwable t) {
            return defaultValue;
        }
    }

    /** 字段的绝对 (x, y, w, h)，沿 getParent() 链累加相对坐标。
     *  返回 OpenGL gl 坐标系（左下角为原点）。需窗口 Y 轴用 {@link #getAbsoluteBoundsWin}。 */
    public static float[] getAbsoluteBounds(Object f) {
        try {
            Object pos = ReflectionUtils.invoke(f, "getPosition");
            if (pos == null) return null;
            // The field's own values default to −1 so that an unreadable value fails the check
            // below, while parent offsets default to 0 so an unreadable parent adds nothing.
            float x = safeGetPosFloat(pos, "getX", -1f);
            float y = safeGetPosFloat(pos, "getY", -1f);
            float w = safeGetPosFloat(pos, "getWidth", -1f);
            float h = safeGetPosFloat(pos, "getHeight", -1f);
            // Negative origins and zero or negative sizes reject the field; an origin of exactly 0
            // is accepted.
            if (x < 0 || y < 0 || w <= 0 || h <= 0) return null;
            Object parent = ReflectionUtils.invoke(f, "getParent");
            int depth = 0;
            // Adds each ancestor's X/Y, treating positions as parent-relative, for at most 20
            // ancestors. Example: a field at (10, 5) inside a panel at (100, 200) inside a root at
            // (0, 0) yields (110, 205).
            while (parent != null && depth++ < 20) {
                Object ppos = ReflectionUtils.invoke(parent, "getPosition");
                if (ppos != null) {
                    float px = safeGetPosFloat(ppos, "getX", 0f);
                    float py = safeGetPosFloat(ppos, "getY", 0f);
                    x += px;
                    y += py;
                }
                Object next = ReflectionUtils.invoke(parent, "getParent");
                // A parent that reports itself as its own parent would otherwise add its offset up
                // to 20 times.
                if (next == parent) break;
                parent = next;
            }
            return new float[]{x, y, w, h};
        } catch (Throwable t) {
            // Any reflection failure yields null, which updateWndProcCaches treats as no fresh
            // bounds.
            return null;
        }
    }

    /** 字段的绝对 bounds（Win32 client 坐标），用于点击命中判断。 */
    public static float[] getAbsoluteBoundsWin(Object f) {
        return toWinBounds(getAbsoluteBounds(f));
    }

    /** 缓存字段的 bounds（Win32 client 坐标）。 */
    private static final Map<Object, float[]> cachedWinBounds =
        new ConcurrentHashMap<>();
    /**
     * First field in cachedFields order that reported focus during the last scan; null when none
     * did.
     */
    private static volatile Object cachedFocusedField = null;

    /** 最近一次点击是否落在任一缓存字段框内 */
    private static boolean anyClickHitsField() {
        // Ignores how old the click is; with overlapping boxes any one hit suffices.
        for (Map.Entry<Object, float[]> e : cachedWinBounds.entrySet()) {
            float[] b = e.getValue();
            if (b == null) continue;
            if (lastClickX >= b[0] && lastClickX <= b[0] + b[2] &&
                lastClickY >= b[1] && lastClickY <= b[1] + b[3]) {
                return true;
            }
        }
        return false;
    }

    /** 锚点选择顺序：
     *  1. 1s 内点击命中 cachedWinBounds → 被点击字段
     *  2. 30s 内有点击但未命中任何字段 → 点击坐标兜底
     *  3. cachedFocusedField（焦点字段）
     *  4. lastChangedField（5s 内 text 变化的字段）
     *  5. 30s 内点击命中的字段
     *  6. lastAnchorField（10s 内复用）
     *  7. 30s 内有点击 → 点击坐标兜底
     *  返回 {x, y, left, top, right, bottom}；兜底时矩形部分为 -1。
     */
    /** 上一次实际成功选中的字段；冷却期内供下次调用复用，避免扫描间隙抖动 */
    private static volatile Object lastAnchorField = null;
    private static volatile long lastAnchorUseTime = 0;

    /**
     * Returns {anchorX, anchorY, left, top, right, bottom} in window client coordinates, or null
     * when no field is chosen and the last click is 30 s old or older. It picks the first match
     * among: a click under 1 s old, a click in no box, the focused field, a recent edit, an older
     * click in a box, reuse of the last anchor, and finally the raw click. Every field source
     * requires the field to have cached bounds.
     */
    public static int[] getBestImeAnchor() {
        long now = System.currentTimeMillis();
        // A click exactly on the left or top edge of the window (coordinate 0) still counts as a
        // click.
        boolean hasClick = lastClickX >= 0 && lastClickY >= 0;
        boolean recentClick = hasClick && (now - lastClickTime < 1000L);
        boolean anyClick = hasClick && (now - lastClickTime < 30_000L);
        Object target = null;
        float[] targetBounds = null;
        // 命中尝试——严格判定（< 1s 内点击）
        if (recentClick) {
            // The first box containing the click wins; the iteration order of the
            // ConcurrentHashMap decides between overlapping boxes.
            for (Map.Entry<Object, float[]> e : cachedWinBounds.entrySet()) {
                float[] b = e.getValue();
                if (b == null) continue;
                if (lastClickX >= b[0] && lastClickX <= b[0] + b[2] &&
                    lastClickY >= b[1] && lastClickY <= b[1] + b[3]) {
                    target = e.getKey();
                    targetBounds = b;
                    break;
                }
            }
        }
        // 30s 内有点击但未命中任何字段 → 直接用点击坐标兜底
        if (target == null && anyClick && !anyClickHitsField()) {
            lastAnchorField = null;
            logAnchorSource("兜底点击(点击未命中字段框 焦点=" + (cachedFocusedField != null) + ")");
            return new int[]{lastClickX, lastClickY + 20, -1, -1, -1, -1};
        }
        // 焦点字段
        if (target == null) {
            Object focused = cachedFocusedField;
            if (focused != null) {
                // A focused field whose bounds could never be read is skipped and falls through to
                // the next source.
                float[] b = cachedWinBounds.get(focused);
                if (b != null) { target = focused; targetBounds = b; }
            }
        }
        // 最近有 text 变化的字段
        if (target == null && lastChangedField != null && now - lastChangeTime < 5_000L) {
            float[] b = cachedWinBounds.get(lastChangedField);
            if (b != null) { target = lastChangedField; targetBounds = b; }
        }
        // 全局命中扫描——点击在 30s 内
        if (target == null && anyClick) {
            for (Map.Entry<Object, float[]> e : cachedWinBounds.entrySet()) {
                float[] b = e.getValue();
                if (b == null) continue;
                if (lastClickX >= b[0] && lastClickX <= b[0] + b[2] &&
                    lastClickY >= b[1] && lastClickY <= b[1] + b[3]) {
                    target = e.getKey();
                    targetBounds = b;
                    break;
                }
            }
        }
        // lastAnchorField 复用（10s 内）
        if (target == null && lastAnchorField != null && now - lastAnchorUseTime < 10_000L) {
            float[] b = cachedWinBounds.get(lastAnchorField);
            if (b != null) { target = lastAnchorField; targetBounds = b; }
        }
        // Example: bounds (50, 770, 200, 30) give {50, 802, 50, 770, 250, 800}, an anchor 2 px
        // below the box's bottom edge. The int casts truncate fractional coordinates toward zero.
        if (target != null && targetBounds != null) {
            lastAnchorField = target;
            lastAnchorUseTime = now;
            logAnchorSource("字段 框=(" + (int)targetBounds[0] + "," + (int)targetBounds[1]
                + "," + (int)targetBounds[2] + "," + (int)targetBounds[3] + ")");
            // 锚点位于字段框左下方，附带字段矩形
            return new int[]{(int) targetBounds[0], (int)(targetBounds[1]+targetBounds[3])+2,
                (int) targetBounds[0], (int) targetBounds[1],
                (int)(targetBounds[0]+targetBounds[2]), (int)(targetBounds[1]+targetBounds[3])};
        }
        // Cleared so that a field which just failed to resolve is not revived by a later reuse
        // check.
        lastAnchorField = null;
        // 30s 内有点击 → 点击坐标兜底；否则无锚点
        if (anyClick) {
            logAnchorSource("兜底点击(缓存字段数=" + cachedWinBounds.size()
                + " 焦点=" + (cachedFocusedField != null) + ")");
            // The anchor sits 20 px below the click point; the −1 entries tell the caller that no
            // field rectangle exists.
            return new int[]{lastClickX, lastClickY + 20, -1, -1, -1, -1};
        }
        return null;
    }

    // 诊断：记录锚点来源标识，相同标识 2s 内节流
    private static String lastAnchorSourceSig = null;
    private static long lastAnchorSourceLogTime = 0;

    /**
     * A repeat of the same signature within 2 s returns before the stored values are touched, so
     * the timestamp marks the first of a run of identical signatures rather than the latest.
     */
    private static void logAnchorSource(String sig) {
        long now = System.currentTimeMillis();
        // 签名相同且间隔 <2s 时跳过
        if (sig.equals(lastAnchorSourceSig) && (now - lastAnchorSourceLogTime) < 2000L) return;
        lastAnchorSourceSig = sig;
        lastAnchorSourceLogTime = now;
    }

    /** 外部请求强制扫描的标志 */
    public static volatile boolean forceScanRequested = false;

    /** 字段遍历最大深度 */
    private static final int FIELD_CRAWL_MAX_DEPTH = 15;

    public static void requestForceScan() { forceScanRequested = true; }

    /** 不节流，立即重新扫描。 */
    public static void refreshQuiet() {
        // scan itself never updates lastScanTime, so leaving it at zero also makes the next
        // refreshIfNeeded scan at once.
        lastScanTime = 0;
        scan();
    }

    /** 文本变化检测：遍历所有字段比对缓存快照，变化的字段标记为 lastChangedField。 */
    private static void trackChanges() {
        // Fields seen for the first time only get a snapshot, because prev is null, so a newly
        // discovered field never counts as changed. A field whose text cannot be read as a String
        // keeps its old snapshot.
        for (Object f : cachedFields) {
            Object cur;
            if (f instanceof TextFieldAPI) {
                try { cur = ((TextFieldAPI) f).getText(); } catch (Throwable t) { continue; }
            } else {
                cur = ReflectionUtils.invoke(f, "getText");
            }
            if (!(cur instanceof String)) continue;
            String prev = textSnapshots.put(f, (String) cur);
            if (prev != null && !prev.equals(cur)) {
                lastChangedField = f;
                lastChangeTime = System.currentTimeMillis();
            }
        }
    }

    private static void refreshIfNeeded() {
        long now = System.currentTimeMillis();
        if (now - lastScanTime < CACHE_INTERVAL_MS) return;
        lastScanTime = now;
        scan();
    }

    private static void scan() {
        // Clearing first means a failed state lookup leaves an empty list. That early return also
        // skips trackChanges and the cache update, so the previous bounds and focus stay in
        // effect.
        cachedFields.clear();
        visited.clear();

        GameState state;
        try { state = Global.getCurrentState(); } catch (Throwable t) { return; }

        try {
            // Other game states skip the getter walk, but the field walk below still runs.
            if (state == GameState.CAMPAIGN) scanCampaignUI();
            else if (state == GameState.TITLE) scanTitleUI();
        } catch (Throwable t) {
            Log.error("getter 遍历异常", t);
        }

        // 扩展搜索 — 字段遍历
        try {
            // Re-clearing lets the field walk descend through objects the getter walk already
            // visited; cachedFields.contains keeps fields found by both walks from being listed
            // twice.
            visited.clear();
            fieldCrawlRoots();
        } catch (Throwable t) {
            Log.error("字段遍历异常", t);
        }
        // Both steps must follow the two walks so they see the complete field list of this scan.
        trackChanges();
        // 预缓存 bounds + 焦点字段，供锚点计算时免反射读取
        updateWndProcCaches();
    }

    /** 扫描时调用：把 getBestImeAnchor 需要的 bounds + 焦点字段缓存起来，
     *  并清理已不存在的字段。 */
    private static void updateWndProcCaches() {
        try {
            Set<Object> currentFields = Collections.newSetFromMap(new IdentityHashMap<>());
            Object focused = null;
            for (Object f : cachedFields) {
                currentFields.add(f);
                try {
                    float[] winB = getAbsoluteBoundsWin(f);
                    if (winB != null) cachedWinBounds.put(f, winB);
                    // Only the first focused field in list order is kept; later ones are not
                    // queried.
                    if (focused == null) {
                        boolean hasFocus = false;
                        if (f instanceof TextFieldAPI) {
                            try { hasFocus = ((TextFieldAPI) f).hasFocus(); } catch (Throwable ignore) {}
                        } else {
                            Object r = ReflectionUtils.invoke(f, "hasFocus");
                            if (r instanceof Boolean) hasFocus = (Boolean) r;
                        }
                        if (hasFocus) focused = f;
                    }
                } catch (Throwable ignore) {}
            }
            cachedFocusedField = focused;
            // 清理已失效字段
            cachedWinBounds.keySet().retainAll(currentFields);
            textSnapshots.keySet().retainAll(currentFields);
        } catch (Throwable t) { /* 防御 */ }
    }

    // ────────────────────────────────────────────────────────────────
    // getter 遍历（覆盖标准 UI 容器；扩展在 fieldCrawlRoots 做字段遍历）
    // ────────────────────────────────────────────────────────────────

    private static void scanCampaignUI() {
        // Walks the campaign UI itself, then whatever the named entry methods return, but only
        // non-null results whose class lies in a whitelisted package. The shared visited set makes
        // overlapping results cheap.
        if (Global.getSector() == null || Global.getSector().getCampaignUI() == null) return;
        Object campaignUI = Global.getSector().getCampaignUI();
        searchObject(campaignUI, 0);

        String[] entryMethods = {
            "getCurrentDialog", "getInteractionDialog", "getCurrentInteractionDialog",
            "getCore", "getCurrentPanel", "getCurrentCore",
            "getRootPanel", "getScreenPanel"
        };
        for (String methodName : entryMethods) {
            Object result = ReflectionUtils.invoke(campaignUI, methodName);
            if (result != null && isValidUIObject(result)) searchObject(result, 0);
        }

        // 同时从 AppDriver 的当前状态开始搜索
        Object driver = ReflectionUtils.invokeStatic("com.fs.state.AppDriver", "getInstance");
        if (driver != null) {
            Object state = ReflectionUtils.invoke(driver, "getCurrentState");
            if (state == null) state = ReflectionUtils.get(driver, "currentState");
            if (state != null) searchObject(state, 0);
        }
    }

    private static void scanTitleUI() {
        // Without a driver or a current state there is no root to walk on the title screen.
        Object driver = ReflectionUtils.invokeStatic("com.fs.state.AppDriver", "getInstance");
        if (driver == null) return;
        Object state = ReflectionUtils.invoke(driver, "getCurrentState");
        if (state == null) state = ReflectionUtils.get(driver, "currentState");
        if (state == null) return;

        searchObject(state, 0);

        String[] accessors = {
            "getScreenPanel", "getPanel", "getMainMenu", "getCurrentPanel",
            "getDialog", "getCurrentDialog", "getMenuPanel"
        };
        for (String accessor : accessors) {
            Object result = ReflectionUtils.invoke(state, accessor);
            if (result != null && isValidUIObject(result)) searchObject(result, 0);
        }

        // Field reads complement the accessors for panels that are reachable only through fields.
        String[] fields = {
            "screenPanel", "panel", "mainMenuPanel", "menuPanel", "currentPanel"
        };
        for (String field : fields) {
            Object result = ReflectionUtils.get(state, field);
            if (result != null && isValidUIObject(result)) searchObject(result, 0);
        }
    }

    /**
     * Package-prefix whitelist applied to every child before descending, so an object outside
     * these packages is never entered even when a valid parent holds it.
     */
    private static boolean isValidUIObject(Object obj) {
        if (obj == null) return false;
        if (obj instanceof Number || obj instanceof Boolean || obj instanceof Character) return false;
        if (obj instanceof String) return false;
        String className = obj.getClass().getName();
        return className.startsWith("com.fs.starfarer.ui") ||
               className.startsWith("com.fs.starfarer.campaign") ||
               className.startsWith("com.fs.starfarer.api.ui") ||
               className.startsWith("com.fs.starfarer.api.impl.campaign") ||
               className.startsWith("com.fs.starfarer.title") ||
               className.startsWith("com.fs.starfarer.coreui") ||
               className.startsWith("com.fs.state");
    }

    /**
     * 判断是否为文本字段：TextFieldAPI 实例，
     * 或 UI 包内（排除两个特定类）且 getText() 返回字符串的对象。
     */
    private static boolean isTextFieldLike(Object obj) {
        // API text fields are accepted whatever their package. Other objects must be in a UI
        // package and return a String from getText, which is actually called here on each
        // candidate.
        if (obj instanceof TextFieldAPI) return true;
        String className = obj.getClass().getName();
        // 排除这两个特定类
        if (className.equals("com.fs.starfarer.ui.newui")
            || className.equals("com.fs.starfarer.ui.d")) {
            return false;
        }
        boolean uiPackage = className.startsWith("com.fs.starfarer.ui")
            || className.startsWith("com.fs.starfarer.coreui")
            || className.startsWith("com.fs.starfarer.api.ui");
        if (!uiPackage) return false;
        return ReflectionUtils.invoke(obj, "getText") instanceof String;
    }

    /** DFS：符合 isTextFieldLike 的对象直接缓存并继续遍历 */
    private static void searchObject(Object obj, int depth) {
        // Roots start at depth 0, so depths 0 through 12 are walked.
        if (obj == null || depth > MAX_DEPTH) return;
        if (visited.contains(obj)) return;
        if (obj instanceof Number || obj instanceof Boolean || obj instanceof Character) return;
        if (obj instanceof String) return;
        Class<?> clazz = obj.getClass();
        if (clazz.isArray() && clazz.getComponentType().isPrimitive()) return;
        // Marked only after the cheap type filters, so values skipped by them never enter the set.
        visited.add(obj);

        if (isTextFieldLike(obj)) {
            // List lookup is linear, so large field counts make discovery quadratic.
            if (!cachedFields.contains(obj)) {
                cachedFields.add(obj);
                recordFound(obj);
            }
        }

        // Child lists come from getChildrenCopy; the same getter in uiGetters below is then
        // stopped by the visited check.
        if (obj instanceof UIPanelAPI || ReflectionUtils.hasMethodOfName("getChildrenCopy", obj)) {
            Object children = ReflectionUtils.invoke(obj, "getChildrenCopy");
            if (children instanceof List) {
                for (Object child : (List<?>) children) {
                    if (isValidUIObject(child)) searchObject(child, depth + 1);
                }
            }
        }

        // Arrays, collections and maps walk their elements and return, so the getter probes below
        // apply only to plain objects.
        if (clazz.isArray()) {
            int len = ReflectionUtils.getArrayLength(obj);
            for (int i = 0; i < len; i++) {
                Object item = ReflectionUtils.getArrayElement(obj, i);
                if (isValidUIObject(item)) searchObject(item, depth + 1);
            }
            return;
        }

        if (obj instanceof Collection) {
            for (Object item : (Collection<?>) obj) {
                if (isValidUIObject(item)) searchObject(item, depth + 1);
            }
            return;
        }

        if (obj instanceof Map) {
            for (Object item : ((Map<?, ?>) obj).values()) {
                if (isValidUIObject(item)) searchObject(item, depth + 1);
            }
            return;
        }

        String[] uiGetters = {"getChildren", "getChildrenCopy", "getInteractionDialog",
            "getCurrentDialog", "getCore", "getCurrentTab"};
        for (String getter : uiGetters) {
            Object child = ReflectionUtils.invoke(obj, getter);
            // A getter returning the object itself is skipped rather than relying on the visited
            // check.
            if (child != null && child != obj && isValidUIObject(child)) searchObject(child, depth + 1);
        }
    }

    /** 找到 TextFieldAPI 时启用其 Ctrl+V 处理 */
    private static void recordFound(Object obj) {
        if (obj instanceof TextFieldAPI) {
            TextFieldAPI tf = (TextFieldAPI) obj;
            // The setter is called only when Ctrl+V handling is off, and a failing setter is
            // ignored.
            if (!tf.isHandleCtrlV()) {
                try { tf.setHandleCtrlV(true); } catch (Throwable ignore) {}
            }
        }
    }

    // ────────────────────────────────────────────────────────────────
    // 字段遍历（在 getter 遍历基础上扩展）
    // ────────────────────────────────────────────────────────────────

    /** 字段遍历的根：CampaignUI 与 AppDriver 的当前状态。
     *  通过反射读取对象全部字段，深入 getter 遍历够不到的私有结构。 */
    private static void fieldCrawlRoots() {
        // Uses the same two roots as the getter walk, but descends through reflected field values.
        if (Global.getSector() != null && Global.getSector().getCampaignUI() != null) {
            Object campaignUI = Global.getSector().getCampaignUI();
            searchByFields(campaignUI, 0);
        }
        Object driver = ReflectionUtils.invokeStatic("com.fs.state.AppDriver", "getInstance");
        if (driver != null) {
            Object state = ReflectionUtils.invoke(driver, "getCurrentState");
            if (state == null) state = ReflectionUtils.get(driver, "currentState");
            if (state != null) searchByFields(state, 0);
        }
    }

    private static void searchByFields(Object obj, int depth) {
        // Allows depths 0 through 15, deeper than the getter walk, because field chains add extra
        // levels.
        if (obj == null || depth > FIELD_CRAWL_MAX_DEPTH) return;
        if (visited.contains(obj)) return;
        if (obj instanceof Number || obj instanceof Boolean || obj instanceof Character) return;
        if (obj instanceof String) return;
        Class<?> clazz = obj.getClass();
        if (clazz.isArray() && clazz.getComponentType().isPrimitive()) return;
        // Enum constants are shared singletons and are not UI containers, so they are skipped.
        if (clazz.isEnum()) return;

        visited.add(obj);
        if (isTextFieldLike(obj) && !cachedFields.contains(obj)) {
            cachedFields.add(obj);
            recordFound(obj);
        }

        if (clazz.isArray()) {
            int len = ReflectionUtils.getArrayLength(obj);
            for (int i = 0; i < len; i++) {
                Object item = ReflectionUtils.getArrayElement(obj, i);
                // Container elements must pass the narrower package-prefix test of
                // isValidUIObject, not the keyword test used for direct field values.
                if (isValidUIObject(item)) searchByFields(item, depth + 1);
            }
            return;
        }
        if (obj instanceof Collection) {
            for (Object item : (Collection<?>) obj) {
                if (isValidUIObject(item)) searchByFields(item, depth + 1);
            }
            return;
        }
        if (obj instanceof Map) {
            for (Object item : ((Map<?, ?>) obj).values()) {
                if (isValidUIObject(item)) searchByFields(item, depth + 1);
            }
            return;
        }

        // 白名单：只探索 UI 相关对象
        if (!isFieldCrawlTarget(obj)) return;

        List<Object> fieldValues = ReflectionUtils.getAllFieldValues(obj);
        for (Object v : fieldValues) {
            // A field pointing back to its owner is skipped; other cycles are stopped by the
            // visited set.
            if (v == null || v == obj) continue;
            if (isFieldCrawlTarget(v)) {
                searchByFields(v, depth + 1);
            } else if (v instanceof Collection || v instanceof Map
                       || (v.getClass().isArray() && !v.getClass().getComponentType().isPrimitive())) {
                searchByFields(v, depth + 1);
            }
        }
    }

    /** 字段遍历目标判定：容器、非基本类型数组，以及 UI 相关类。 */
    private static boolean isFieldCrawlTarget(Object obj) {
        if (obj == null) return false;
        // Containers and non-primitive arrays are accepted whatever their contents; filtering
        // happens per element.
        if (obj instanceof Collection || obj instanceof Map) return true;
        Class<?> clazz = obj.getClass();
        if (clazz.isArray()) return !clazz.getComponentType().isPrimitive();
        if (obj instanceof Number || obj instanceof Boolean || obj instanceof Character) return false;
        if (obj instanceof String) return false;
        if (clazz.isEnum()) return false;

        // UI 包内的类，或类名含 UI 相关关键字
        String n = clazz.getName();
        // The keyword tests match substrings of the full class name, package included, so any
        // class whose qualified name contains "Panel", "UI" or "Input" anywhere qualifies, even
        // outside the listed packages.
        return n.startsWith("com.fs.starfarer.ui")
            || n.startsWith("com.fs.starfarer.coreui")
            || n.startsWith("com.fs.starfarer.api.ui")
            || n.startsWith("com.fs.starfarer.title")
            || n.startsWith("com.fs.state")
            || n.contains("CampaignUI")
            || n.contains("CampaignState")
            || n.contains("Dialog")
            || n.contains("Screen")
            || n.contains("Panel")
            || n.contains("UI")
            || n.contains("Overlay")
            || n.contains("Tooltip")
            || n.contains("Rename")
            || n.contains("Editor")
            || n.contains("Input");
    }
}
