/*
 * Hooks the game's top-level window by replacing its window procedure, so IME messages pass
 * through Java before the original procedure sees them. Committed text from WM_IME_COMPOSITION is
 * read through IMM and queued for pollResult. Composition and candidate windows are moved to an
 * anchor supplied by TextFieldTracker. A daemon thread hides visible IME helper windows matched by
 * class or process name. init must run first, because it sets gameHwnd and prevWndProc, which the
 * callback and the hide scans depend on. The window thread and the hide thread share static
 * fields, and only hooked, hideRequested and lastPositionTime are volatile.
 */
package org.dravenia.ChineseInputFix.ime.win;

import com.sun.jna.Native;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.IntByReference;
import com.sun.jna.win32.StdCallLibrary;

import java.util.concurrent.ConcurrentLinkedQueue;

import org.dravenia.ChineseInputFix.TextFieldTracker;
import org.dravenia.ChineseInputFix.util.Log;

/**
 * 通过子类化游戏主窗口并处理 WM_IME_* 消息，读取中文输入的结果串，
 * 定位 IME 组合/候选窗，并隐藏系统 IME 外围窗。
 *
 *  - 客户区尺寸缓存，在 WM_SIZE 及定位时刷新；
 *  - IME 窗口定位节流（REPOSITION_COOLDOWN_MS）；
 *  - log 行节流。
 *
 * 所有字段/方法均为 static。
 */
public class ImeCapture {

    /** 子类化后的新窗口过程 */
    private static class GameWndProc implements StdCallLibrary.StdCallCallback {
        /**
         * Runs on the game window's thread for every message in three stages. First it records
         * side effects and sets the needReposition and isImeMsg flags. Then it forwards to the
         * previous procedure. Last it refreshes the snapshot and repositions. Each stage swallows
         * its own exceptions, so a failure here never stops forwarding, and the original
         * procedure's return value is passed back.
         */
        public long callback(long hWndL, int uMsg, long wParamL, long lParamL) {
            // JNA calls below take a Pointer, so the raw handle value is wrapped once here.
            Pointer hWnd = Pointer.createConstant(hWndL);
            boolean needReposition = false;
            boolean isImeMsg = false;

            try {
                switch (uMsg) {
                    case Win32.WM_IME_STARTCOMPOSITION: {
                        isImeMsg = true;
                        logThrottled(uMsg, "[SysIME] STARTCOMPOSITION");
                        ImeSnapshot.onStartComposition();
                        // A fresh scan is requested so the anchor used by the reposition at the
                        // end of this call can reflect the focused field.
                        TextFieldTracker.requestForceScan();
                        needReposition = true;
                        hideSystemImeWindowsThrottled();
                        break;
                    }
                    case Win32.WM_IME_ENDCOMPOSITION:
                        isImeMsg = true;
                        ImeSnapshot.onEndComposition();
                        break;
                    case Win32.WM_IME_COMPOSITION: {
                        isImeMsg = true;
                        long flags = lParamL;
                        // lParam carries GCS flags, and the result and composition bits can both
                        // be set in one message, so each is checked on its own.
                        if ((flags & Win32.GCS_RESULTSTR) != 0) {
                            String s = readResultString(hWnd);
                            // Null or empty results are dropped, so pollResult callers never
                            // receive an empty string.
                            if (s != null && !s.isEmpty()) {
                                resultQueue.offer(s);
                            }
                        }
                        if ((flags & Win32.GCS_COMPSTR) != 0) {
                            // 组合串变化时刷新快照
                            ImeSnapshot.refreshAll(hWnd);
                        }
                        break;
                    }
                    case Win32.WM_IME_NOTIFY: {
                        isImeMsg = true;
                        // The notification code is taken from the low 32 bits of wParam.
                        int code = (int) (wParamL & 0xFFFF_FFFFL);
                        switch (code) {
                            case Win32.IMN_OPENCANDIDATE:
                            case Win32.IMN_CHANGECANDIDATE:
                            case 7: // IMN_SETSENTENCEMODE
                                needReposition = true;
                                ImeSnapshot.refreshAll(hWnd);
                                // 请求隐藏系统候选/状态窗
                                hideSystemImeWindowsThrottled();
                                break;
                            default:
                                break;
                        }
                        break;
                    }
                    case Win32.WM_SIZE: {
                        // WM_SIZE packs the width in the low word and the height in the high word,
                        // e.g. lParam 0x02D00500 gives 1280x720.
                        cachedClientW = (int) (lParamL & 0xFFFFL);
                        cachedClientH = (int) ((lParamL >> 16) & 0xFFFFL);
                        TextFieldTracker.setClientSize(cachedClientW, cachedClientH);
                        break;
                    }
                    case Win32.WM_LBUTTONDOWN: {
                        int winX = (int) (lParamL & 0xFFFFL);
                        int winY = (int) ((lParamL >> 16) & 0xFFFFL);
                        // Mouse coordinates are signed 16-bit values, so anything above 32767
                        // wraps negative, e.g. 65535 becomes -1 for a point just left of or above
                        // the client origin.
                        if (winX > 32767) winX -= 65536;
                        if (winY > 32767) winY -= 65536;
                        try {
                            TextFieldTracker.setLastClick(winX, winY);
                            TextFieldTracker.requestForceScan();
                        } catch (Throwable ignored) {}
                        break;
                    }
                    case Win32.WM_INPUTLANGCHANGE:
                        needReposition = true;
                        break;
                    default:
                        break;
                }
            } catch (Throwable ignored) {}

            // 先转发原窗口过程，再刷新快照，再定位
            Pointer ret;
            try {
                // Every message is forwarded, whether handled above or not; if the call throws, 0
                // is returned to the caller.
                ret = Win32.User32.CallWindowProcW(
                        Pointer.createConstant(prevWndProc), hWnd, uMsg,
                        Pointer.createConstant(wParamL), Pointer.createConstant(lParamL));
            } catch (Throwable t) {
                ret = Pointer.createConstant(0);
            }

            // 原窗口过程处理后再次刷新快照
            if (isImeMsg && ImeSnapshot.isActive()) {
                try { ImeSnapshot.refreshAll(hWnd); } catch (Throwable ignored) {}
            }

            // Repositioning comes last so it sees the scan and snapshot updates made above;
            // positionImeWindows applies its own cooldown.
            if (needReposition) {
                try {
                    positionImeWindows(hWnd);
                } catch (Throwable ignored) {}
            }

            // A null return from the original procedure is reported as 0.
            return ret == null ? 0L : Pointer.nativeValue(ret);
        }
    }

    /**
     * Filled on the window thread and drained by pollResult from any thread, so it uses a
     * lock-free concurrent queue.
     */
    private static final ConcurrentLinkedQueue<String> resultQueue = new ConcurrentLinkedQueue<>();
    private static Pointer gameHwnd;
    /**
     * Held in a static field so the JNA callback object stays reachable while native code still
     * calls it.
     */
    private static GameWndProc newWndProc;
    /**
     * Raw address of the original window procedure; it stays 0 unless subclassing succeeded.
     */
    private static long prevWndProc;
    private static volatile boolean hooked = false;

    /** 缓存的游戏窗口客户区尺寸，WM_SIZE 及定位时刷新 */
    private static int cachedClientW = -1;
    /**
     * Both values are -1 until init or a WM_SIZE supplies a real size.
     */
    private static int cachedClientH = -1;

    /** IME 窗口定位冷却 */
    private static volatile long lastPositionTime = 0;
    /**
     * Minimum gap between two IME repositioning passes.
     */
    private static final long REPOSITION_COOLDOWN_MS = 500;

    /** log 节流：上次打印时间 + 上次打印的 msg ID */
    private static long lastMsgLogTime = 0;
    /**
     * -1 matches no real message ID, so the first log call is never suppressed.
     */
    private static int  lastMsgLogged = -1;

    public static boolean isHooked()        { return hooked; }
    public static Pointer getGameHwnd()     { return gameHwnd; }
    /**
     * Returns null when nothing is queued; otherwise one committed string per call, in commit
     * order.
     */
    public static String pollResult()       { return resultQueue.poll(); }

    /** 供 TextFieldTracker 使用的客户区尺寸缓存 */
    public static int getClientWidth()  { return cachedClientW; }
    public static int getClientHeight() { return cachedClientH; }

    /**
     * synchronized together with the hooked check turns repeat calls into no-ops after success.
     * Every failure path returns without setting hooked, so a later call tries again.
     */
    public static synchronized void init() {
        if (hooked) return;
        try {
            Log.info("[SysIME] JVM 位数: " + System.getProperty("sun.arch.data.model") + "，查找游戏窗口...");
            gameHwnd = findGameWindow();
            if (gameHwnd == null) {
                Log.info("[SysIME] 未找到游戏窗口");
                return;
            }
            Log.info("[SysIME] 找到游戏窗口 HWND=" + gameHwnd);

            newWndProc = new GameWndProc();
            // The last error is cleared first so the value logged on failure belongs to this
            // SetWindowLongPtrW call.
            Native.setLastError(0);
            Pointer prev = Win32.User32.SetWindowLongPtrW(gameHwnd, Win32.GWLP_WNDPROC, newWndProc);
            // A previous procedure of 0 is treated as failure, and the callback reference is
            // dropped.
            prevWndProc = (prev == null) ? 0L : Pointer.nativeValue(prev);
            if (prevWndProc == 0L) {
                int err = Native.getLastError();
                Log.error("[SysIME] 子类化失败 lastError=" + err);
                newWndProc = null;
                return;
            }

            // 初始化客户区尺寸缓存 + 同步到 TextFieldTracker
            Win32.RECT rc = new Win32.RECT();
            // The size is read once here because WM_SIZE may not arrive until the window is
            // resized.
            if (Win32.User32.GetClientRect(gameHwnd, rc)) {
                cachedClientW = rc.right - rc.left;
                cachedClientH = rc.bottom - rc.top;
                TextFieldTracker.setClientSize(cachedClientW, cachedClientH);
            }

            // Set only after subclassing and sizing succeeded, which lets isHooked report a
            // working hook.
            hooked = true;
            Log.info("[SysIME] 窗口子类化成功 prev=0x" + Long.toHexString(prevWndProc)
                    + " client=" + cachedClientW + "x" + cachedClientH);
            // The hide thread starts only after a successful hook, because hideSystemImeWindows
            // needs gameHwnd.
            startHideThread();
        } catch (Throwable t) {
            Log.error("[SysIME] 初始化失败", t);
        }
    }

    /** 后台隐藏系统 IME 窗口的线程 */
    private static Thread hideThread;

    /**
     * Set from any thread and consumed by the hide thread on its next 150 ms poll.
     */
    private static volatile boolean hideRequested = false;

    private static synchronized void startHideThread() {
        // A new thread is created only when none exists or the previous one has died.
        if (hideThread != null && hideThread.isAlive()) return;
        hideThread = new Thread(new Runnable() {
            public void run() {
                while (true) {
                    try {
                        // Both paths go through hideSystemImeWindows and its 1000 ms throttle. A
                        // request that arrives within that interval of the last scan is cleared
                        // without a scan, and while the snapshot is active the periodic path
                        // rescans once the interval has passed.
                        if (hideRequested) {
                            hideRequested = false;
                            hideSystemImeWindows();
                        } else if (ImeSnapshot.isActive()
                                && System.currentTimeMillis() - lastHideScanTime >= HIDE_SCAN_INTERVAL_MS) {
                            hideSystemImeWindows();
                        }
                    } catch (Throwable ignored) {}
                    // An interrupt ends the loop and lets the thread exit.
                    try { Thread.sleep(150); } catch (InterruptedException e) { return; }
                }
            }
        }, "CIF-HideIme");
        // Daemon, so this endless loop never keeps the JVM alive on shutdown.
        hideThread.setDaemon(true);
        hideThread.start();
    }

    /** 从任意线程触发一次系统 IME 窗抑制扫描 */
    public static void hideSystemImeWindowsThrottled() {
        // Only sets a flag, so it is cheap to call from the window procedure; the hide thread does
        // the scan.
        hideRequested = true;
    }

    /**
     * Enumerates top-level windows and keeps the first one that is visible, belongs to this
     * process and has a title containing "starsector" in any case. The callback always returns
     * true, so enumeration runs to the end. Returns null when nothing matches.
     */
    private static Pointer findGameWindow() {
        int myPid = Win32.Kernel32.GetCurrentProcessId();
        final Pointer[] found = new Pointer[1];
        try {
            Win32.User32.EnumWindows(new Win32.EnumWindowsProc() {
                public boolean callback(Pointer hWnd, Pointer lParam) {
                    try {
                        if (!Win32.User32.IsWindowVisible(hWnd)) return true;
                        IntByReference pidRef = new IntByReference();
                        Win32.User32.GetWindowThreadProcessId(hWnd, pidRef);
                        if (pidRef.getValue() != myPid) return true;
                        int len = Win32.User32.GetWindowTextLengthW(hWnd);
                        if (len <= 0) return true;
                        // One extra char holds the terminator, while the string is built from
                        // exactly len chars.
                        char[] buf = new char[len + 1];
                        Win32.User32.GetWindowTextW(hWnd, buf, buf.length);
                        String title = new String(buf, 0, len);
                        if (found[0] == null && title.toLowerCase().contains("starsector")) {
                            found[0] = hWnd;
                        }
                    } catch (Throwable ignored) {}
                    return true;
                }
            }, null);
        } catch (Throwable t) {
            Log.error("[SysIME] EnumWindows 异常", t);
        }
        return found[0];
    }

    /**
     * Uses the two-call IMM pattern: a null buffer with length 0 returns the size in bytes, and
     * the second call fills the buffer. Byte counts are halved to UTF-16 chars, e.g. 4 bytes give
     * 2 chars. The context is released in finally on every path.
     */
    private static String readResultString(Pointer hwnd) {
        Pointer himc = Win32.Imm32.ImmGetContext(hwnd);
        if (himc == null) return null;
        try {
            int bytes = Win32.Imm32.ImmGetCompositionStringW(himc, Win32.GCS_RESULTSTR, (Pointer) null, 0);
            if (bytes <= 0) return null;
            char[] buf = new char[bytes / 2];
            int read = Win32.Imm32.ImmGetCompositionStringW(himc, Win32.GCS_RESULTSTR, buf, bytes);
            if (read <= 0) return null;
            return new String(buf, 0, read / 2);
        } finally {
            Win32.Imm32.ImmReleaseContext(hwnd, himc);
        }
    }

    /** log 节流 */
    private static void logThrottled(int msg, String text) {
        // A repeat of the same msg ID within 2000 ms returns early; otherwise msg and time are
        // recorded as the new reference.
        long now = System.currentTimeMillis();
        // Different IDs always pass, so alternating messages are never suppressed by each other.
        if (msg == lastMsgLogged && now - lastMsgLogTime < 2000) return;
        lastMsgLogged = msg;
        lastMsgLogTime = now;
    }

    /** IME 窗口类名特征 */
    private static final String[] IME_CLASS_KEYWORDS = {
        "MSCTFIME", "ChsIME", "IME", "Candidate",
        "CiceroUIWndFrame", "Sogou", "QQ", "CoreWindow", "TextInput"
    };

    /** 进程名特征：由这些进程创建的窗可视为系统 IME 外围窗 */
    private static final String[] IME_PROCESS_KEYWORDS = {
        "ctfmon", "textinputhost", "chsime", "sogou", "qqpinyin"
    };

    /** 输入激活时按固定间隔执行一次扫描 */
    private static long lastHideScanTime = 0;
    /**
     * Shared throttle gap for both the requested and the periodic hide scans.
     */
    private static final long HIDE_SCAN_INTERVAL_MS = 1000;

    /**
     * Scans only while the game window is in the foreground and at most once per
     * HIDE_SCAN_INTERVAL_MS, then hands every top-level and child window to processImeWindow.
     */
    private static void hideSystemImeWindows() {
        if (gameHwnd == null) return;
        // 前台不是游戏窗口时跳过
        Pointer fg = Win32.User32.GetForegroundWindow();
        if (fg == null || Pointer.nativeValue(fg) != Pointer.nativeValue(gameHwnd)) return;

        // 节流：最多每 HIDE_SCAN_INTERVAL_MS 扫描一次
        long scanNow = System.currentTimeMillis();
        if (scanNow - lastHideScanTime < HIDE_SCAN_INTERVAL_MS) return;
        // The timestamp is stored before enumerating, so the throttle also counts scans that are
        // still running.
        lastHideScanTime = scanNow;

        final int myPid = Win32.Kernel32.GetCurrentProcessId();
        // 匹配到的外围窗统一隐藏（不恢复）
        final int[] candRect = new int[4];  // left, top, right, bottom（游戏客户区坐标）
        final int[] compRect = new int[4];
        // Single-element arrays let the anonymous callback write results back to this method.
        final boolean[] hasCand = new boolean[1];
        final boolean[] hasComp = new boolean[1];
        Win32.EnumWindowsProc cb = new Win32.EnumWindowsProc() {
            public boolean callback(Pointer hWnd, Pointer lParam) {
                processImeWindow(hWnd, myPid, candRect, compRect, hasCand, hasComp);
                return true;
            }
        };
        // 枚举顶层窗 + 游戏子窗
        Win32.User32.EnumWindows(cb, null);
        // Child windows of the game are scanned too, since EnumWindows lists only top-level
        // windows.
        Win32.User32.EnumChildWindows(gameHwnd, cb, null);
    }

    /**
     * A visible window other than the game window matches if it belongs to the game's process and
     * its class contains an IME class keyword, or its owning process name contains a process
     * keyword. Matched windows are hidden.
     * Their rectangles are converted to game client coordinates: windows wider than 250 px
     * overwrite candRect, so the last one wins, and only the first narrower one fills compRect.
     */
    private static void processImeWindow(Pointer hWnd, int myPid,
                                         int[] candRect, int[] compRect,
                                         boolean[] hasCand, boolean[] hasComp) {
        try {
            if (!Win32.User32.IsWindowVisible(hWnd)) return;
            // 不动游戏主窗自身
            if (hWnd.equals(gameHwnd)) return;
            char[] clsBuf = new char[128];
            int clsLen = Win32.User32.GetClassNameW(hWnd, clsBuf, clsBuf.length);
            String cls = clsLen > 0 ? new String(clsBuf, 0, clsLen) : "";
            IntByReference pidRef = new IntByReference();
            Win32.User32.GetWindowThreadProcessId(hWnd, pidRef);
            int pid = pidRef.getValue();
            // Windows of the game's own process skip the process lookup and can match only by
            // class; windows of other processes match only by process name.
            String proc = (pid == myPid) ? "" : processNameOf(pid);
            boolean match = (pid == myPid && matchesImeClass(cls)) || matchesImeProcess(proc);
            if (match) {
                // 宽度超过此阈值的窗视为候选窗，否则视为组合串窗
                final int CAND_MIN_W = 250;
                Win32.RECT rc = new Win32.RECT();
                if (Win32.User32.GetWindowRect(hWnd, rc)) {
                    Win32.POINT pt = new Win32.POINT();
                    pt.x = rc.left; pt.y = rc.top;
                    // Only the top-left corner is converted, e.g. screen (500,300) with the client
                    // origin at screen (100,50) gives (400,250); width and height are unchanged.
                    Win32.User32.ScreenToClient(gameHwnd, pt);
                    int left = pt.x, top = pt.y;
                    int w = rc.right - rc.left;
                    int h = rc.bottom - rc.top;
                    // 统一隐藏（不恢复）
                    Win32.User32.ShowWindow(hWnd, Win32.SW_HIDE);
                    if (w > CAND_MIN_W) {
                        candRect[0] = left; candRect[1] = top;
                        candRect[2] = left + w; candRect[3] = top + h;
                        hasCand[0] = true;
                    } else if (!hasComp[0]) {
                        compRect[0] = left; compRect[1] = top;
                        compRect[2] = left + w; compRect[3] = top + h;
                        hasComp[0] = true;
                    }
                } else {
                    Win32.User32.ShowWindow(hWnd, Win32.SW_HIDE);
                }
            }
        } catch (Throwable ignored) {}
    }

    /**
     * Case-sensitive substring match, so a short keyword such as "IME" matches any class name
     * containing it.
     */
    private static boolean matchesImeClass(String cls) {
        if (cls == null || cls.isEmpty()) return false;
        for (String kw : IME_CLASS_KEYWORDS) {
            if (cls.contains(kw)) return true;
        }
        return false;
    }

    private static boolean matchesImeProcess(String proc) {
        if (proc == null || proc.isEmpty()) return false;
        // Lowercased here so the lowercase keywords match names like "ChsIME.exe".
        String lower = proc.toLowerCase();
        for (String kw : IME_PROCESS_KEYWORDS) {
            if (lower.contains(kw)) return true;
        }
        return false;
    }

    /** 按 PID 查进程名，先用 PROCESS_QUERY_LIMITED_INFORMATION，失败再用 PROCESS_QUERY_INFORMATION */
    private static String processNameOf(int pid) {
        Pointer h = null;
        try {
            // Tries the limited-information access right first and falls back to the broader one,
            // as the comment above says; if both fail, the name is "".
            h = Win32.Kernel32.OpenProcess(Win32.PROCESS_QUERY_LIMITED_INFORMATION, false, pid);
            if (h == null) h = Win32.Kernel32.OpenProcess(Win32.PROCESS_QUERY_INFORMATION, false, pid);
            if (h == null) return "";
            char[] buf = new char[260];
            IntByReference size = new IntByReference(buf.length);
            if (!Win32.Kernel32.QueryFullProcessImageNameW(h, 0, buf, size)) return "";
            // On success the size holds the number of chars written, excluding the terminator.
            String full = new String(buf, 0, size.getValue());
            // Both separators are handled, e.g. "C:\Windows\System32\ctfmon.exe" yields
            // "ctfmon.exe"; a name without a separator is returned whole.
            int idx = Math.max(full.lastIndexOf('\\'), full.lastIndexOf('/'));
            return idx >= 0 ? full.substring(idx + 1) : full;
        } catch (Throwable t) {
            return "";
        } finally {
            if (h != null) {
                try { Win32.Kernel32.CloseHandle(h); } catch (Throwable ignored) {}
            }
        }
    }

    /**
     * Skips the pass if less than REPOSITION_COOLDOWN_MS has passed since the last completed
     * positioning. lastPositionTime is set only after both IMM set calls, so an early return for a
     * missing anchor or context starts no cooldown.
     */
    private static void positionImeWindows(Pointer hWnd) {
        long now = System.currentTimeMillis();
        if (now - lastPositionTime < REPOSITION_COOLDOWN_MS) return;
        try {
            // 每次刷新客户区尺寸缓存
            Win32.RECT rc = new Win32.RECT();
            if (Win32.User32.GetClientRect(hWnd, rc)) {
                cachedClientW = rc.right - rc.left;
                cachedClientH = rc.bottom - rc.top;
                TextFieldTracker.setClientSize(cachedClientW, cachedClientH);
            }

            // Layout is {anchorX, anchorY, left, top, right, bottom}; a negative left means no
            // input field rectangle, and the branch below then falls back to a plain point.
            int[] anchor = TextFieldTracker.getBestImeAnchor();
            if (anchor == null) return;

            int anchorX = anchor[0];
            int anchorY = anchor[1];
            int winLeft = anchor[2];
            int winTop = anchor[3];
            int winRight = anchor[4];
            int winBottom = anchor[5];

            Pointer himc = Win32.Imm32.ImmGetContext(hWnd);
            if (himc == null) return;
            try {
                // 组合串窗：CFS_POINT (2)，位置为 anchor
                boolean compOk;
                Win32.COMPOSITIONFORM compForm = new Win32.COMPOSITIONFORM();
                compForm.dwStyle = Win32.CFS_POINT;
                compForm.ptCurrentPos.x = anchorX;
                compForm.ptCurrentPos.y = anchorY;
                compOk = Win32.Imm32.ImmSetCompositionWindow(himc, compForm);

                // 候选窗：有输入框时用 CFS_EXCLUDE (128) 排除输入框区域（外扩 2px），否则 CFS_POINT (2)
                boolean candOk;
                // The excluded field area is widened by 2 px on each side, e.g. field 100..300 by
                // 40..60 becomes 98..302 by 38..62.
                if (winLeft >= 0) {
                    Win32.CANDIDATEFORM candForm = new Win32.CANDIDATEFORM();
                    candForm.dwIndex = 0;
                    candForm.dwStyle = Win32.CFS_EXCLUDE;
                    candForm.ptCurrentPos.x = anchorX;
                    candForm.ptCurrentPos.y = anchorY;
                    candForm.rcArea.left = winLeft - 2;
                    candForm.rcArea.top = winTop - 2;
                    candForm.rcArea.right = winRight + 2;
                    candForm.rcArea.bottom = winBottom + 2;
                    candOk = Win32.Imm32.ImmSetCandidateWindow(himc, candForm);
                } else {
                    Win32.CANDIDATEFORM candForm = new Win32.CANDIDATEFORM();
                    candForm.dwIndex = 0;
                    candForm.dwStyle = Win32.CFS_POINT;
                    candForm.ptCurrentPos.x = anchorX;
                    candForm.ptCurrentPos.y = anchorY;
                    candOk = Win32.Imm32.ImmSetCandidateWindow(himc, candForm);
                }

                lastPositionTime = System.currentTimeMillis();

                String compPos = "(-1,-1)";
                String candPos = "(-1,-1)";
                // The positions are read back only for the log line; a failed read leaves
                // "(-1,-1)".
                try {
                    Win32.COMPOSITIONFORM compRead = new Win32.COMPOSITIONFORM();
                    if (Win32.Imm32.ImmGetCompositionWindow(himc, compRead)) {
                        compPos = "(" + compRead.ptCurrentPos.x + "," + compRead.ptCurrentPos.y + ")";
                    }
                    Win32.CANDIDATEFORM candRead = new Win32.CANDIDATEFORM();
                    if (Win32.Imm32.ImmGetCandidateWindow(himc, 0, candRead)) {
                        candPos = "(" + candRead.ptCurrentPos.x + "," + candRead.ptCurrentPos.y + ")";
                    }
                } catch (Throwable ignored) {}
                int clickX = TextFieldTracker.getLastClickX();
                int clickY = TextFieldTracker.getLastClickY();
                // The log ID is derived from the anchor, e.g. (10,20) gives 10000+310+20 = 10330,
                // so a moved anchor usually gets a new ID and is not suppressed.
                logThrottled(10000 + anchor[0] * 31 + anchor[1],
                        "[SysIME] IME定位: 锚=(" + anchorX + "," + anchorY + ")"
                        + (winLeft >= 0 ? " 框=(" + winLeft + "," + winTop + "," + (winRight-winLeft) + "," + (winBottom-winTop) + ")" : " 兜底=点击位置")
                        + " 点击=(" + clickX + "," + clickY + ")"
                        + " 客户区=" + cachedClientW + "x" + cachedClientH
                        + " 组合窗=" + compPos + " 候选窗=" + candPos
                        + " 组合→" + (compOk ? "OK" : "FAIL") + " 候选→" + (candOk ? "OK" : "FAIL"));
            } finally {
                // Released in finally so the context from ImmGetContext is returned even when a
                // set or get call throws.
                Win32.Imm32.ImmReleaseContext(hWnd, himc);
            }
        } catch (Throwable t) {
            // Any failure is logged here and not passed on, so the window procedure that called
            // this keeps running.
            Log.error("[SysIME] IME定位异常", t);
        }
    }
}
