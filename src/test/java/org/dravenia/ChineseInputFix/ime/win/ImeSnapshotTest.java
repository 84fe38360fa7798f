/*
 * The start and the end of a composition each publish a new snapshot, empty, with active set and
 * cleared, and leave the snapshots already handed out as they were.
 */
package org.dravenia.ChineseInputFix.ime.win;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class ImeSnapshotTest {

    @Test
    void compositionStartAndEndPublishFreshSnapshots() {
        ImeSnapshot before = ImeSnapshot.peek();
        ImeSnapshot.onStartComposition();
        ImeSnapshot started = ImeSnapshot.peek();
        assertNotSame(before, started);
        assertTrue(started.active);
        assertTrue(ImeSnapshot.isActive());
        assertEquals("", started.composition);
        assertTrue(started.candidates.isEmpty());
        assertEquals(-1, started.selection);

        ImeSnapshot.onEndComposition();
        ImeSnapshot ended = ImeSnapshot.peek();
        assertNotSame(started, ended);
        assertFalse(ended.active);
        assertFalse(ImeSnapshot.isActive());
        assertTrue(started.active);
    }
}
