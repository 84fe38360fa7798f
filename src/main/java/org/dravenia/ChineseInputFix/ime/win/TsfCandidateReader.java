/*
 * Offers a no-op probe hook that refreshAll calls before reading IME state.
 */
package org.dravenia.ChineseInputFix.ime.win;

import com.sun.jna.Pointer;

/**
 * TSF 候選讀取的掛點（目前為空實作）。
 */
public final class TsfCandidateReader {
    private TsfCandidateReader() {}

    /** best-effort 探測；目前不做任何事。 */
    public static void probe(Pointer hWnd) {
    }
}
