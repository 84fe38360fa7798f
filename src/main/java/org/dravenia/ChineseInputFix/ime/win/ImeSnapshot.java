/*
 * Holds one process-wide, immutable snapshot of Win32 IME state and replaces it whole on each
 * update. The state covers composition text, the current candidate page and the highlighted index.
 * Composition start and end events publish empty snapshots with active set or cleared. refreshAll
 * queries a focused window instead: it reads the composition through IMM, then through a child
 * window of class IME, and reads candidates only when text was found or the previous snapshot was
 * active. Every path ends in publish, which stamps the time and swaps the volatile reference, so
 * peek callers always get one complete object.
 */
package org.dravenia.ChineseInputFix.ime.win;

import com.sun.jna.Memory;
import com.sun.jna.Pointer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Win32 IME 狀態快照：目前「正在輸入的拼音」(composition) 與候選字清單。
 * 每次更新都建立新的不可變物件，呼叫端透過 peek() 取得。
 */
public final class ImeSnapshot {
    /** IME 是否處於輸入中（由開始/結束輸入事件與 refreshAll 設定）。 */
    public final boolean active;
    /** 即時輸入：目前拼音字串（空字串表示無拼音訊號）。 */
    public final String composition;
    /** 候選字清單（空 list 表示無候選窗）。 */
    public final List<String> candidates;
    /** 目前高亮序號（0-based）；無選取/無候選時為 -1。 */
    public final int selection;
    /** 快照建立時間戳（毫秒）。 */
    public final long updateTime;

    /**
     * Only publish and the initial field create instances, so every snapshot except the initial
     * one carries a timestamp taken at publish time.
     */
    private ImeSnapshot(String composition, List<String> candidates,
                        int selection, boolean active, long updateTime) {
        this.composition = composition;
        this.candidates = candidates;
        this.selection = selection;
        this.active = active;
        this.updateTime = updateTime;
    }

    /** 候選清單單頁最多讀取筆數。 */
    public static final int PAGE_SIZE = 9;

    /**
     * Volatile so a snapshot written by publish on one thread is seen by peek on another. Because
     * the fields are final, swapping the reference replaces all values at once. The initial
     * instance is inactive, with empty data, selection -1 and updateTime 0.
     */
    private static volatile ImeSnapshot current =
            new ImeSnapshot("", Collections.<String>emptyList(), -1, false, 0L);

    /** 取 ImeSnapshot 唯讀快照（呼叫端拿到的物件不會被改變）。 */
    public static ImeSnapshot peek() {
        return current;
    }

    public static boolean isActive() {
        return current.active;
    }

    // ─── IME 通知事件 → 更新快照 ─────────────────────────────

    public static void onStartComposition() {
        // 開始輸入：置 active 並清掉舊資料。
        publish("", Collections.<String>emptyList(), -1, true);
    }

    public static void onEndComposition() {
        // 結束輸入：清空 composition 與候選並取消 active。
        publish("", Collections.<String>emptyList(), -1, false);
    }

    private static void publish(String comp, List<String> cands, int sel, boolean active) {
        // Never changes the old snapshot, so a reader still holding it keeps seeing the previous
        // values.
        current = new ImeSnapshot(comp, cands, sel, active, System.currentTimeMillis());
    }

    // ─── 對 hWnd 重抓所有資料 ───────────────────────────

    /**
     * 對 focus 的 hWnd 抓一輪：composition + 候選清單，並標記為 active。
     * hWnd 為 null → 不變動。
     */
    public static void refreshAll(Pointer hWnd) {
        if (hWnd == null) { return; }
        // Nothing is returned from the probe, and reading continues regardless.
        TsfCandidateReader.probe(hWnd);
        String comp = readComposition(hWnd);
        List<String> cands = Collections.<String>emptyList();
        int sel = -1;
        // Candidates are read only when composition text was found or the previous snapshot was
        // active; otherwise an empty list and -1 are published. Either way the new snapshot is
        // marked active, even when nothing was read.
        if (!comp.isEmpty() || current.active) {
            // One-element array serves as an out parameter, so the reader can return both the page
            // and the highlighted index.
            int[] selOut = new int[1];
            cands = readCandidates(hWnd, selOut);
            sel = selOut[0];
        }
        publish(comp, cands, sel, true);
    }

    /** 先走 IMM 讀拼音，讀不到再找 IME 子視窗；都失敗回空字串。 */
    private static String readComposition(Pointer hWnd) {
        String s = readCompositionViaImm(hWnd);
        if (s == null || s.isEmpty()) { s = readCompositionViaChildWindow(hWnd); }
        return s == null ? "" : s;
    }

    /** 以 ImmGetCompositionStringW(GCS_COMPSTR) 讀目前拼音；失敗回 null。 */
    private static String readCompositionViaImm(Pointer hWnd) {
        Pointer himc = Win32.Imm32.ImmGetContext(hWnd);
        if (himc == null) { return null; }
        try {
            // The first call, with a null buffer and zero length, returns the composition size in
            // bytes, not characters.
            int bytes = Win32.Imm32.ImmGetCompositionStringW(himc, Win32.GCS_COMPSTR, (Pointer) null, 0);
            if (bytes <= 0) { return null; }
            // The byte count is halved for UTF-16 characters, plus one spare; for example, 6 bytes
            // gives a 4-char buffer, and the second call gets the real byte count as its length.
            char[] buf = new char[bytes / 2 + 1];
            int read = Win32.Imm32.ImmGetCompositionStringW(himc, Win32.GCS_COMPSTR, buf, bytes);
            if (read <= 0) { return null; }
            // read is again in bytes, so 6 bytes read yields a 3-char string.
            return new String(buf, 0, read / 2);
        } catch (Throwable t) {
            return null;
        } finally {
            // Runs on the early-return and exception paths too, so every context obtained above is
            // released.
            Win32.Imm32.ImmReleaseContext(hWnd, himc);
        }
    }

    private static String readCompositionViaChildWindow(Pointer hWnd) {
        // 枚舉 host 的 child window，找到 class 名稱為 "IME" 的視窗，
        // 對它送 WM_GETTEXT(13) 拿拼音。失敗/找不到 → 呼叫端以空字串處理。
        final Pointer[] found = new Pointer[1];
        try {
            // The callback runs synchronously inside EnumChildWindows, so found is filled before
            // the call returns; the array lets the anonymous class write to it.
            Win32.User32.EnumChildWindows(hWnd, new Win32.EnumWindowsProc() {
                @Override public boolean callback(Pointer child, Pointer lParam) {
                    try {
                        char[] buf = new char[64];
                        int len = Win32.User32.GetClassNameW(child, buf, buf.length);
                        // A window whose class name cannot be read is skipped, but enumeration
                        // goes on.
                        if (len <= 0) return true;
                        String cls = new String(buf, 0, len);
                        // Exact match here, unlike the candidate fallback, which accepts any class
                        // name containing IME.
                        if ("IME".equals(cls)) {
                            found[0] = child;
                            return false;   // 找到就停枚舉
                        }
                        return true;
                    } catch (Throwable t) { return true; }
                }
            }, null);
        } catch (Throwable t) { return null; }

        if (found[0] == null) { return null; }
        try {
            char[] buf = new char[256];
            // WM_GETTEXT returns the number of characters copied, excluding the terminator,
            // truncated to fit the 256-char buffer.
            long copied = Win32.User32.SendMessageW(found[0], Win32.WM_GETTEXT, buf.length, buf);
            if (copied <= 0L) { return null; }
            return new String(buf, 0, (int) copied);
        } catch (Throwable t) {
            return null;
        }
    }

    // ─── 候選字清單（IME 候選窗頁面內容） ──────────────────────
    private static List<String> readCandidates(Pointer hWnd, int[] selOut) {
        // Reset first so callers see -1 whenever no reader sets a valid index.
        selOut[0] = -1;
        List<String> page = readCandidatesFromHimc(hWnd, selOut);   // 標準 HIMC list
        if (!page.isEmpty()) { return page; }
        // fallback：枚舉 class 名稱含 "IME" 的子 window，再對它們開 HIMC。
        return readCandidatesFromChildWindows(hWnd, selOut);
    }

    /**
     * 讀 HIMC 候選清單的目前頁（最多 PAGE_SIZE 筆）；任何失敗回空 list。
     */
    private static List<String> readCandidatesFromHimc(Pointer hWnd, int[] selOut) {
        Pointer himc = Win32.Imm32.ImmGetContext(hWnd);
        if (himc == null) { return Collections.emptyList(); }
        try {
            // Sizing call for candidate list 0 with no buffer; a result below the 24-byte header
            // means there is no usable list.
            int need = Win32.Imm32.ImmGetCandidateListW(himc, 0, null, 0);
            if (need < 24) { return Collections.emptyList(); }   // 24 = CANDIDATELIST header size
            Memory mem = new Memory(need);
            int got = Win32.Imm32.ImmGetCandidateListW(himc, 0, mem, need);
            if (got < 24) { return Collections.emptyList(); }

            // Header fields are DWORDs at byte offsets 8 to 20, after dwSize and dwStyle.
            int dwCount     = mem.getInt(8);
            int dwSelection = mem.getInt(12);
            int dwPageStart = mem.getInt(16);
            int dwPageSize  = mem.getInt(20);

            if (dwCount <= 0) { return Collections.emptyList(); }

            int start = 0, selRel = dwSelection;
            // The IME's page is used only if it is non-empty, starts inside the list and contains
            // the selection; otherwise reading starts at 0 and dwSelection is kept as-is.
            boolean pageValid = dwPageSize > 0 && dwPageStart >= 0 && dwPageStart < dwCount
                    && dwSelection >= dwPageStart && dwSelection < dwPageStart + dwPageSize;
            if (pageValid) { start = dwPageStart; selRel = dwSelection - dwPageStart; }

            // Capped by the IME page size and by PAGE_SIZE. Example: dwCount 20, dwPageStart 9,
            // dwPageSize 9 and dwSelection 11 give start 9, selRel 2, end min(20,18)=18, so
            // entries 9–17 are read. With an invalid page and dwCount 5, end is min(5,9)=5.
            int end = Math.min(dwCount, start + (pageValid ? dwPageSize : PAGE_SIZE));
            end = Math.min(end, start + PAGE_SIZE);

            List<String> page = new ArrayList<String>();
            for (int i = start; i < end; i++) {
                // The offset table begins right after the header, with one 4-byte entry per
                // candidate; masking reads each entry as unsigned.
                long off = mem.getInt(24 + i * 4) & 0xFFFFFFFFL;
                // Offsets of zero or at or past the allocated size are skipped rather than read.
                if (off <= 0 || off >= need) { continue; }
                String s = mem.getWideString(off);
                if (s != null && !s.isEmpty()) { page.add(s); }
            }
            if (page.isEmpty()) { return Collections.emptyList(); }
            // selRel is kept only when it indexes into the collected page; otherwise selOut stays
            // -1.
            if (selRel >= 0 && selRel < page.size()) { selOut[0] = selRel; }
            return page;
        } catch (Throwable t) {
            return Collections.emptyList();
        } finally {
            Win32.Imm32.ImmReleaseContext(hWnd, himc);
        }
    }

    /** fallback：枚舉 hWnd 的子 window，對每個 class 名稱含 "IME" 的視窗開 HIMC 讀候選清單。 */
    private static List<String> readCandidatesFromChildWindows(Pointer hWnd, int[] selOut) {
        final List<Pointer> children = new ArrayList<Pointer>();
        try {
            Win32.User32.EnumChildWindows(hWnd, new Win32.EnumWindowsProc() {
                @Override public boolean callback(Pointer child, Pointer lParam) {
                    try {
                        char[] buf = new char[64];
                        int len = Win32.User32.GetClassNameW(child, buf, buf.length);
                        String cls = len > 0 ? new String(buf, 0, len) : "";
                        // Unlike the composition lookup, every class containing IME is collected,
                        // and enumeration never stops early.
                        if (cls.contains("IME")) { children.add(child); }
                        return true;
                    } catch (Throwable t) { return true; }
                }
            }, null);
        } catch (Throwable t) { return Collections.emptyList(); }

        // Children are tried in enumeration order and the first non-empty page wins; each attempt
        // may set selOut.
        for (Pointer child : children) {
            List<String> page = readCandidatesFromHimc(child, selOut);
            if (!page.isEmpty()) { return page; }
        }
        return Collections.emptyList();
    }

}
